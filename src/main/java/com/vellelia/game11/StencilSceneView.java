package com.vellelia.game11;

import app.graphics.RenderContext;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;

/**
 * 3D actor viewport rendered with a stencil write pass.
 *
 * Each StencilSceneView owns a perspective camera and a 3D actor loaded from
 * an asset path. Multiple views are updated per frame.
 *
 * Only one view loads its model at a time.
 * The loading spinner is drawn to the screen while resources
 * are pending.
 */
public class StencilSceneView
{
	/**
	 * Created on the first setViewport call; render and update do nothing useful until then, and
	 * positionCompact/positionWide need it set.
	 */
	private PerspectiveCamera camera;
	private BobbingActor model;
	private RenderContext scene;

	private int viewX;
	private int viewY;
	private int viewWidth;
	private int viewHeight;

	private String path;
	private int slot;
	/**
	 * 0 = idle, 1 = model created and waiting for assets, 2 = loaded and rendering.
	 */
	private int state;
	private float spinAngle;

	// -1 = unlocked, otherwise the slot of the view currently loading
	static int activeSlot = -1;
	private static final Object lock = new Object();

	public StencilSceneView()
	{
		state = 0;
		camera = null;
		model = null;
		scene = null;
		spinAngle = 0;
	}

	void startLoad()
	{
		// A path of one character or less counts as no source, and a view only starts once, from
		// state 0.
		if (path == null || path.length() <= 1 || state != 0)
			return;
		model = new BobbingActor();
		model.loadConfig(path);
		model.setPosition(0.0F, 0.0F, 0.0F);
		model.skinIndex = slot;
		model.setState(100);
		model.advanceAngle(0.0F);
		state = 1;
	}

	boolean isReady()
	{
		return state == 1;
	}

	/**
	 * Completes loading once the assets are available and switches the view
	 * to the rendering state.
	 */
	void finishLoad()
	{
		// Priming the model with a zero-time step before setting state 2 means the first rendered
		// frame already has a posed model.
		if (state != 1 || model == null)
			return;
		model.updateBounds();
		model.advanceAngle(0.0F);
		model.animateAndRender(0, 0.0F, camera);
		model.flushDecals(0.0F, scene);
		state = 2;
	}

	void render(float deltaTime)
	{
		if (camera == null)
			return;

		Gdx.gl.glViewport(viewX, viewY, viewWidth, viewHeight);

		// Opaque geometry goes first with depth writes and stencil enabled; blended decals follow
		// with depth writes off so they don't hide each other.
		if (state == 2)
		{
			Gdx.gl.glEnable(GL20.GL_CULL_FACE);
			Gdx.gl.glCullFace(GL20.GL_BACK);
			Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
			Gdx.gl.glDepthFunc(GL20.GL_LESS);
			Gdx.gl.glDepthMask(true);
			Gdx.gl.glEnable(GL20.GL_STENCIL_TEST);
			Gdx.gl.glStencilFunc(GL20.GL_ALWAYS, 1, 255);
			Gdx.gl.glStencilOp(GL20.GL_KEEP, GL20.GL_KEEP, GL20.GL_REPLACE);
			Gdx.gl.glDisable(GL20.GL_BLEND);
			((DecalManager) scene).renderOpaque(camera);
			Gdx.gl.glDisable(GL20.GL_STENCIL_TEST);
			Gdx.gl.glEnable(GL20.GL_BLEND);
			Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
			Gdx.gl.glDisable(GL20.GL_CULL_FACE);
			Gdx.gl.glDepthMask(false);
			((DecalManager) scene).renderBlended(camera);
			((DecalManager) scene).resetPool();
			((DecalManager) scene).flushBatch(camera);
			Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
			Gdx.gl.glDisable(GL20.GL_CULL_FACE);
			Gdx.gl.glDepthMask(true);
		}
		else
		{
			// loading: render spinner to screen framebuffer
			spinAngle -= 360.0F * deltaTime;
			App.spriteBatch.begin();
			App.spriteBatch.enableBlending();
			App.spriteBatch.setColor(1.0F, 1.0F, 1.0F, 0.25F);
			TextureRegion region = Assets.loadingRingRegion;
			// Ring height grows with progress, e.g. progress 0.5 gives size 300 and a y of 960 -
			// 150 - 70 = 740.
			float size = App.progress * 300.0F * 2.0F;

			RandomSource.drawRotatedScaled(region.getTexture(), 300.0F, 960.0F - App.progress * 300.0F - 70.0F,
					300.0F, 0.5F * size, 600.0F, size, 1.0F, 1.0F, spinAngle, region.getRegionX(),
					region.getRegionY(), region.getRegionWidth(), region.getRegionHeight(), false, false);
			App.spriteBatch.end();
		}

	}

	void setSource(String assetPath, int slotIndex)
	{
		path = assetPath;
		slot = slotIndex;
	}

	void setViewport(float x, float y, float width, float height)
	{
		// Camera settings come from the first call only; later calls just move the pixel viewport.
		if (camera == null)
		{
			camera = new PerspectiveCamera();
			camera.fieldOfView = 55.0F;
			camera.viewportWidth = width;
			camera.viewportHeight = height;
			camera.near = 0.1F;
			camera.far = 300.0F;
			// Scaled to (-0.105, 0.175, -0.315), the same position positionWide restores.
			camera.position.set(-0.15F, 0.25F, -0.45F).scl(0.7F);
			camera.lookAt(0.0F, 0.0F, 0.0F);
			camera.up.x = 0.0F;
			camera.up.y = 1.0F;
			camera.up.z = 0.0F;
			camera.update();
		}
		// Converted to pixels, e.g. scaleX 2 and x 100 give viewX 200.
		viewX = (int) (App.designToScreenX * x);
		viewY = (int) (App.designToScreenY * y);
		viewWidth = (int) (App.designToScreenX * width);
		viewHeight = (int) (App.designToScreenY * height);
		if (scene == null)
		{
			scene = new DecalManager();
		}
	}

	/**
	 * Update this view — called every frame for every instance.
	 * - If state == 2: animate the model (no lock needed)
	 * - If state == 1: finish loading once this view owns the lock and the assets are ready
	 * - If state == 0: acquire the lock if it is free, then start loading
	 */
	boolean update(float deltaTime)
	{
		if (model != null)
		{
			if (state == 2)
			{
				model.animateAndRender(0, deltaTime, camera);
				model.flushDecals(deltaTime, scene);
			}
			else if (state == 1)
			{
				synchronized (lock)
				{
					// Only the view holding the lock may finish, and only once the asset manager
					// reports all queued loads done; clearing activeSlot then lets the next view
					// start.
					if (activeSlot == slot && Assets.assetManager.update(1))
					{
						finishLoad();
						activeSlot = -1;
					}
				}
			}
		}

		// state == 0: try to acquire the lock and start loading
		if (state == 0)
		{
			synchronized (lock)
			{
				if (activeSlot == -1)
				{
					activeSlot = slot;
					startLoad();
					// A view with no source started nothing and hands the lock back.
					if (state == 0)
						activeSlot = -1;
				}
			}
		}

		return true;
	}

	void positionCompact()
	{
		// Half the initial offset (-0.15, 0.25, -0.45), so the camera sits closer.
		camera.position.x = -0.075F;
		camera.position.y = 0.125F;
		camera.position.z = -0.225F;
		camera.update();
		if (model != null)
		{
			model.startSpin();
		}
	}

	void positionWide()
	{
		camera.position.x = -0.105000004F;
		camera.position.y = 0.175F;
		camera.position.z = -0.315F;
		camera.update();
	}

	void release()
	{
		if (model != null)
		{
			model.applyPalette();
		}
	}
}
