/*
 * Shows a translucent tube at the height of the player's segment object, m3DObjects at
 * playerSegmentBase, and can pulse it outward. animateAndRender waits for that object to reach
 * state 3, then shows the tube at alpha 0.25. startPulse jumps to state 4, which widens and fades
 * the tube until a 0.85 s countdown ends and it goes back to waiting in state 1.
 */
package com.vellelia.game11;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import app.graphics.RenderContext;

class TubeObject extends SceneModelBase {

    private boolean initialized = false;
    private float countdown = 0f;

    @Override
    public void updateBounds() {
        if (!initialized) {
            // Runs once: the tube starts hidden, with the segment's y copied into both position
            // slots.
            active = false;
            positions[0].y = positions[1].y = FogSettings.m3DObjects.get(FogSettings.playerSegmentBase).getPosition().y;
            super.updateBounds();
            initialized = true;
        }
    }

    @Override
    public boolean flushDecals(float dt, RenderContext render) {
        // GL_SRC_ALPHA with GL_ONE adds each visible part's colour weighted by its alpha; the
        // method returns true in both branches.
        if (active && decalsPending) {
            int i = 0;
            for (; i < parts.length; i++) {
                if (parts[i] == null || !parts[i].visible) {
                    continue;
                }
                ((DecalManager) render).addDecalWithBlend(parts[i], GL20.GL_SRC_ALPHA, GL20.GL_ONE);
            }
            decalsPending = false;
            return true;
        }
        return true;
    }

    @Override
    public boolean animateAndRender(int threadIndex, float dt, Camera cam) {
        savePrevious(dt);
        switch (state) {
            case 0:
            case 1:
                // The index is checked against the list size before the segment's state is read.
                if (FogSettings.playerSegmentBase < FogSettings.m3DObjects.size() && FogSettings.m3DObjects.get(FogSettings.playerSegmentBase).state >= 3) {
                    state = 2;
                }
                break;
            case 2:
                if (FogSettings.playerSegmentBase < FogSettings.m3DObjects.size()) {
                    positions[0].y = positions[1].y = FogSettings.m3DObjects.get(FogSettings.playerSegmentBase).getPosition().y;
                    scale.set(1f, 1f, 1f);
                    active = true;
                    parts[0].alpha = 0.25f;
                    state = 3;
                }
                break;
            case 4:
                // Over the 0.85 s pulse, x and z scale grow from 1 to 3.55 and alpha falls from
                // 0.25 to about 0.04, while y scale stays 1.
                scale.x += 3f * dt;
                scale.z += 3f * dt;
                parts[0].alpha -= 0.25f * dt;
                if (parts[0].alpha < 0f) {
                    parts[0].alpha = 0f;
                }
                countdown -= dt;
                if (countdown < 0) {
                    active = false;
                    state = 1;
                }
                break;
            default:
        }
        if (active) {
            transform.idt();
            transform.translate(positions[FogSettings.inverseParity]);
            transform.scale(scale.x, scale.y, scale.z);
            updateParts(dt);

            renderParts(cam);
        }
        return true;
    }

    public void startPulse() {
        positions[0].y = positions[1].y = FogSettings.m3DObjects.get(FogSettings.playerSegmentBase).getPosition().y;
        countdown = 0.85f;
        scale.set(1f, 1f, 1f);
        active = true;
        parts[0].alpha = 0.25f;
        state = 4;
    }
}
