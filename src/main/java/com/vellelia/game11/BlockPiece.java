/*
 * Animates a short-lived block piece that falls, spins and shrinks, with its state kept in
 * two-slot arrays indexed by FogSettings.parity and inverseParity. Each call to animateAndRender
 * advances elapsed time and fall speed. savePrevious then writes the next position into the
 * inverse slot, and the call shrinks the scale in stages, advances the spin angles and builds
 * transform, which updateParts copies into the visible parts. While the piece is in view and in
 * state 3 it sets decalsPending, which a later flushDecals hands to the render context as a
 * DecalManager.
 */
package com.vellelia.game11;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Matrix4;
import app.graphics.RenderContext;

public class BlockPiece extends SceneModelBase {
    float spinRateX;
    float spinRateY;
    float spinRateZ;
    float fallSpeed;
    float gravity;

    float elapsed;
    float speed;

    boolean inUse;

    public BlockPiece() {
        inUse = false;
    }

    @Override
    public void updateBounds() {
        super.updateBounds();
        // Instancing is enabled on the parts only when a GL context exists.
        if (Gdx.gl != null) {
            for (int i = 0; i < parts.length; i++) {
                parts[i].enableInstancing();
            }
        }
    }

    @Override
    public boolean flushDecals(float dt, RenderContext render) {
        // Returns true only when the piece was queued; clearing the flag means each queued frame
        // is added once.
        if (decalsPending) {
            ((DecalManager) render).addDecals(this);
            decalsPending = false;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean animateAndRender(int threadIndex, float dt, Camera cam) {
        if (!inUse) {
            return true;
        }

        elapsed += dt;

        // Low frame rates cut the piece's lifetime short
        int fps = Gdx.graphics.getFramesPerSecond();
        float stageDelay = 0f;
        // Cutoffs by frame rate: below 49 fps the piece lasts 0.55 s, at 49–53 fps 0.85 s, and at
        // 54–55 fps 1.0 s. For example, at 50 fps with elapsed 0.9 the second test returns false.
        // At 56–57 fps there is no cutoff, and above 57 fps each shrink stage starts 0.25 s later.
        if (fps < 49 && elapsed > 0.55f) {
            return false;
        }
        if (fps < 54 && elapsed > 0.85f) {
            return false;
        }
        if (fps < 56 && elapsed > 1.0f) {
            return false;
        }
        if (fps > 57) {
            stageDelay = 0.25f;
        }
        fallSpeed += gravity * dt;
        // fallSpeed must be updated first, because savePrevious adds fallSpeed * dt to the new y.
        savePrevious(dt);

        // The scale shrinks by a fixed factor per call, not per second; in the last stage a scale
        // of 1 drops under the 0.03 cutoff after 22 calls, since 0.85^22 ≈ 0.028.
        if (elapsed < 0.5f + stageDelay) {
            scale.scl(0.995f);
        } else if (elapsed < 1.25f + stageDelay) {
            scale.scl(0.95f);
        } else {
            scale.scl(0.85f);
        }
        if (scale.x < 0.03f || scale.y < 0.03f || scale.z < 0.03f) {
            return false;
        }

        // Angles, turns and rolls each go on from the inverse slot, last frame's value.
        angles[FogSettings.parity] = angles[FogSettings.inverseParity];
        angles[FogSettings.parity] += spinRateX * dt;
        turns[FogSettings.parity] = turns[FogSettings.inverseParity];
        turns[FogSettings.parity] += spinRateY * dt;
        rolls[FogSettings.parity] = rolls[FogSettings.inverseParity];
        rolls[FogSettings.parity] += spinRateZ * dt;
        // One wrap step keeps each angle inside (-360, 360) as long as a single call's change is
        // under 360 degrees.
        if (angles[FogSettings.parity] >= 360) {
            angles[FogSettings.parity] -= 360;
        } else if (angles[FogSettings.parity] <= -360) {
            angles[FogSettings.parity] += 360;
        }
        if (turns[FogSettings.parity] >= 360) {
            turns[FogSettings.parity] -= 360;
        } else if (turns[FogSettings.parity] <= -360) {
            turns[FogSettings.parity] += 360;
        }
        if (rolls[FogSettings.parity] >= 360) {
            rolls[FogSettings.parity] -= 360;
        } else if (rolls[FogSettings.parity] <= -360) {
            rolls[FogSettings.parity] += 360;
        }
        transform.idt();
        // Translation uses the inverse slot, which savePrevious has just filled with the new
        // position.
        transform.translate(positions[FogSettings.inverseParity]);
        transform.rotate(1, 0, 0, angles[FogSettings.parity]);
        transform.rotate(0, 1, 0, turns[FogSettings.parity]);
        transform.rotate(0, 0, 1, rolls[FogSettings.parity]);

        float x = scale.x;
        float y = scale.y;
        float z = scale.z;
        if (parts.length > 0) {
            x *= parts[0].scale.x;
            y *= parts[0].scale.y;
            z *= parts[0].scale.z;
        }
        transform.scale(x, y, z);
        updateParts(dt);

        // Decals are queued only in state 3, so the call that moves state from 2 to 3 queues none.
        if (cam.frustum.sphereInFrustumWithoutNearFar(positions[FogSettings.parity], radius) && state == 3) {
            decalsPending = true;
            int n = parts.length;
            int i = 0;

            for (; i < n; i++) {
                parts[i].updateLightDirection(cam);
            }
        }
        if (state == 2) {
            state = 3;
        }
        return true;
    }

    @Override
    public void savePrevious(float dt) {
        // Copies the current slot into the inverse slot, then moves the inverse position by
        // velocity * speed * dt plus fallSpeed * dt on y, with prevVelocities holding that step;
        // velocity (1,0,0), speed 2, fallSpeed -3 and dt 0.1 give (0.2, -0.3, 0).
        positions[FogSettings.inverseParity].x = positions[FogSettings.parity].x;
        positions[FogSettings.inverseParity].y = positions[FogSettings.parity].y;
        positions[FogSettings.inverseParity].z = positions[FogSettings.parity].z;
        velocities[FogSettings.inverseParity].x = velocities[FogSettings.parity].x;
        velocities[FogSettings.inverseParity].y = velocities[FogSettings.parity].y;
        velocities[FogSettings.inverseParity].z = velocities[FogSettings.parity].z;
        prevVelocities[FogSettings.inverseParity].x = velocities[FogSettings.parity].x;
        prevVelocities[FogSettings.inverseParity].y = velocities[FogSettings.parity].y;
        prevVelocities[FogSettings.inverseParity].z = velocities[FogSettings.parity].z;
        prevVelocities[FogSettings.inverseParity].scl(speed * dt);
        prevVelocities[FogSettings.inverseParity].y += fallSpeed * dt;
        positions[FogSettings.inverseParity].add(prevVelocities[FogSettings.inverseParity]);
    }

    @Override
    public void updateParts(float dt) {
        int n = parts.length;
        for (int i = 0; i < n; i++) {
            ShadedModelInstance part = parts[i];
            if (!part.visible) {
                continue;
            }
            float dx = positions[FogSettings.parity].x + part.translation.x + part.offset.x - App.perspCamera.position.x;
            float dy = positions[FogSettings.parity].y + part.translation.y + part.offset.y - App.perspCamera.position.y;
            float dz = positions[FogSettings.parity].z + part.translation.z + part.offset.z - App.perspCamera.position.z;
            // cameraDistSq receives the squared distance to the camera, with no square root.
            part.cameraDistSq = dx * dx + dy * dy + dz * dz;
            part.modelMatrix.idt();
            // Matrix4.mul stores identity times transform in modelMatrix, so each part gets a copy
            // of the piece transform.
            Matrix4.mul(part.modelMatrix.val, transform.val);
            // Matrix4.inv throws on a singular matrix; the exception is swallowed so the remaining
            // parts still update.
            try {
                part.inverseModelMatrix.set(part.modelMatrix);
                part.inverseModelMatrix.inv();
            } catch (Exception ignored) {
            }
        }
    }
}
