/*
 * Draws a trail whose front follows the actor at FogSettings.m3DObjects index 0 and whose tail
 * lags behind it. The first updateBounds copies the actor's scale and records a start z, and every
 * call copies its colors. animateAndRender moves states 0 to 2 straight to 3, and in state 3 it
 * sets the head position and stretches the model along z to the head-to-tail gap. flushDecals
 * queues the visible parts with alpha blending once for each pending flag.
 */
package com.vellelia.game11;

import app.graphics.RenderContext;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.MathUtils;

/**
 * A trail stretched behind the actor at FogSettings.m3DObjects index 0, copying that actor's scale and
 * colors.
 */
public class AfterburnerObject extends SceneModelBase {

	private boolean initialized = false;
	
	/**
	 * z of the trail's tail; startZ is where it began, and reset returns the tail there.
	 */
	private float tailZ = -1;
	private float startZ = -1;
	
	@Override
	public void updateBounds () {
		if (!initialized) {
			SceneModelBase actor = FogSettings.m3DObjects.get(0);
			parts[0].scale.set(actor.parts[0].scale);
			// Starts the trail behind the actor by a tenth of the actor's bounds width.
			float z = actor.getPosition().z-actor.bounds.getWidth()*0.1f;
			tailZ = z;
			startZ = z;
			active = false;
			super.updateBounds();
			initialized = true;
		}
		applyPalette();
	}

	@Override
	public boolean flushDecals (float dt, RenderContext context) {
		if (active) {
			// The parts are queued only while the flag is set, and clearing it stops repeats; the
			// result is true either way.
			if (decalsPending) {
				for (int i = 0; i < parts.length; i++) {
					if (parts[i] != null && parts[i].visible) {
						((DecalManager)context).addDecalWithBlend(parts[i], GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
					}
				}
				decalsPending = false;
				return true;
			}
		}
		return true;
	}

	@Override
	public boolean animateAndRender (int threadIndex, float dt, Camera camera) {
		savePrevious(dt);

		if (state == 0 || state == 1 || state == 2) {
			state = 3;
		} else if (state == 3) {
			BobbingActor actor = (BobbingActor)FogSettings.m3DObjects.get(0);
			// Stays hidden while the actor's state is below 4, unless the tail has already moved
			// past its start.
			if (actor.state < 4 && !(tailZ > startZ)) {
				active = false;
			} else {
				active = true;
				float h = bounds.getHeight();
				float z = actor.positions[FogSettings.inverseParity].z;
				// The head sits on the trailing side of the actor, whichever way it moves.
				if (actor.speed > 0) {
					z -= actor.bounds.getWidth()*0.1f;
				} else {
					z += actor.bounds.getWidth()*0.1f;
				}
				positions[FogSettings.inverseParity].y = actor.getPosition().y-0.0045f;
				positions[FogSettings.inverseParity].z = z;
				float diff;
				// Here the tail recedes 2.5 units per second, so 0.016 s moves it 0.04.
				if (actor.state == 3 && tailZ > startZ) {
					tailZ -= 2.5f * dt;
					diff = z - tailZ;
				} else {
					diff = z - tailZ;
					// The gap is clamped for later frames only: z 1.0 with tail 0.5 gives diff 0.5
					// and moves the tail to 0.75, but this frame still stretches by 0.5.
					if (diff > 0.25f) {
						tailZ = z - 0.25f;
					} else if (diff < -0.25f) {
						tailZ = z + 0.25f;
					}
				}
				scale.x = 0.35f;
				scale.y = 0;
				// Dividing by the bounds height scales the model's length to the gap.
				scale.z = diff / h;
				turns[FogSettings.inverseParity] = 0;
				// A zero gap hides the trail.
				if (MathUtils.isZero(scale.z)) {
					active = false;
				} else {
					active = true;
				}
			}
		}

		if (active) {
			// The transform is rebuilt every frame: translate to the head, then scale.
			transform.idt();
			transform.translate(positions[FogSettings.inverseParity]);
			transform.scale(scale.x, scale.y, scale.z);

			updateParts(dt);
			renderParts(camera);
		}

		return true;
	}
	
	@Override
	public void applyPalette () {
		SceneModelBase actor = FogSettings.m3DObjects.get(0);
		parts[0].ambientColor.set(actor.parts[0].ambientColor);
		parts[0].diffuseColor.set(actor.parts[0].diffuseColor);
		parts[0].specularColor.set(actor.parts[0].specularColor);
	}
	
	void reset () {
		state = 0;
		active = false;
		// scale.z is reset to 0.1 and the tail to startZ, but the start z recorded on first init
		// is kept.
		tailZ = startZ;
		scale.z = 0.1f;
	}
	
	/**
	 * parity is ignored; the value becomes the tail z directly.
	 */
	public void setOffset (int parity, float offset) {
		tailZ = offset;
	}
}
