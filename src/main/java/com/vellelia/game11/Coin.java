/*
 * Animates a pickup coin as a state machine. State 2 picks a random start angle, 3 spins the coin
 * in place, 4 flies it toward a screen point after pickUp, and 5 drops it tumbling after drop.
 * States 6 to 9 retire it to 10 and clear active. pickUp and drop only set targetPosition and the
 * state; animateAndRender does the motion, then builds transform from the inverse-slot position
 * and angle and updates and renders the parts while state is from 2 to 9.
 */
package com.vellelia.game11;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.MathUtils;

class Coin extends SceneModelBase {

    private boolean started = false;

    private float fallSpeed;
    private float driftSpeed;

    private Vector3 targetPosition;
    private Vector3 pointerPosition;

    @Override
    public void updateBounds() {
        // The started flag makes bound setup and instancing run once, however often updateBounds
        // is called.
        if (!started) {
            super.updateBounds();
            if (Gdx.gl != null) {
                for (int i = 0; i < parts.length; i++) {
                    parts[i].enableInstancing();
                }
            }
            started = true;
        }
    }

    public Coin() {
        fallSpeed = 0.1f;
        driftSpeed = 5f;
        targetPosition = new Vector3();
        pointerPosition = new Vector3();
    }

    @Override
    public boolean animateAndRender(int threadIndex, float dt, Camera cam) {
        savePrevious(dt);


        switch (state) {
            case 2:
                // nextInt(19) gives 0 to 18, so the start angle is a multiple of 10 from 0 to 180
                // degrees; it is written to both slots so no stale angle shows.
                angles[FogSettings.inverseParity] = angles[FogSettings.parity] = (float) RandomSource.random.nextInt(19) * 10;
                state = 3;
                break;
            case 3:
                // Idle spin of 90 degrees per second about Y, read from the parity slot and
                // written to the inverse slot.
                angles[FogSettings.inverseParity] = angles[FogSettings.parity] + 90f * dt;
                if (angles[FogSettings.inverseParity] >= 360) {
                    angles[FogSettings.inverseParity] -= 360;
                } else if (angles[FogSettings.inverseParity] <= -360) {
                    angles[FogSettings.inverseParity] += 360;
                }
                break;
            case 4:
                // Fast spin of 1080 degrees per second, added onto the inverse slot itself.
                angles[FogSettings.inverseParity] = angles[FogSettings.inverseParity] + 360f * 3f * dt;
                if (angles[FogSettings.inverseParity] >= 360) {
                    angles[FogSettings.inverseParity] -= 360;
                } else if (angles[FogSettings.inverseParity] <= -360) {
                    angles[FogSettings.inverseParity] += 360;
                }
                {
                    // targetPosition holds the whole offset to the pointer point, so moving 0.8 of
                    // it per second covers it in 1.25 s.
                    positions[FogSettings.inverseParity].x += targetPosition.x * 0.8f * dt;
                    positions[FogSettings.inverseParity].y += targetPosition.y * 0.8f * dt;
                    positions[FogSettings.inverseParity].z += targetPosition.z * 0.8f * dt;
                }
                // Flight ends through state 8 as soon as x drops below, or y or z rises above, the
                // pointer point's coordinates.
                if (positions[FogSettings.inverseParity].x < pointerPosition.x || positions[FogSettings.inverseParity].y > pointerPosition.y || positions[FogSettings.inverseParity].z > pointerPosition.z) {
                    state = 8;
                }
                break;
            case 5:
                turns[FogSettings.inverseParity] = turns[FogSettings.inverseParity] + 360f * 3f * dt;
                {
                    // Sideways drift scales drop's offset by driftSpeed 5: from x 2, z -1,
                    // targetPosition is (-2, 0, 1) and the coin moves (-10, 0, 5) per second.
                    positions[FogSettings.inverseParity].x += targetPosition.x * driftSpeed * dt;
                    // The y axis uses fallSpeed and -3 rather than targetPosition.y.
                    positions[FogSettings.inverseParity].y += fallSpeed * -3f * dt;
                    positions[FogSettings.inverseParity].z += targetPosition.z * driftSpeed * dt;
                }
                if (turns[FogSettings.inverseParity] >= 360) {
                    turns[FogSettings.inverseParity] -= 360;
                } else if (turns[FogSettings.inverseParity] <= -360) {
                    turns[FogSettings.inverseParity] += 360;
                }
                // fallSpeed starts at 0.1 and grows by one per second while in state 5.
                fallSpeed += 1f * dt;
                if (positions[FogSettings.inverseParity].y < -5) {
                    state = 8;
                }
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                // Retiring takes one call; state 10 falls outside the render range below, so
                // nothing is drawn after this.
                state = 10;
                active = false;
                break;
            default:
        }
        if (state >= 2 && state < 10) {
            transform.idt();
            transform.translate(positions[FogSettings.inverseParity].x, positions[FogSettings.inverseParity].y, positions[FogSettings.inverseParity].z);
            switch (state) {
                case 2:
                    break;
                case 3:
                    // fall through
                case 4:
                    transform.rotateRad(0, 1, 0, (angles[FogSettings.inverseParity]) * MathUtils.degreesToRadians);
                    break;
                case 5:
                    transform.rotateRad(1, 0, 0, turns[FogSettings.inverseParity] * MathUtils.degreesToRadians);
                    break;
            }
            transform.scale(scale.x, scale.y, scale.z);
            updateParts(dt);

            renderParts(cam);
        }
        return true;
    }

    public void drop() {
        // Negating the current x and z aims the drift at the axis x = 0, z = 0; y stays 0 because
        // state 5 handles the fall itself.
        targetPosition.x = -positions[FogSettings.parity].x;
        targetPosition.y = 0f;
        targetPosition.z = -positions[FogSettings.parity].z;
        state = 5;
        if (GameState.soundOn) {
        }
    }


    public void pickUp() {
        // The fixed point is in orthographic UI coordinates. project turns it into screen pixels,
        // and y is flipped because project counts from the bottom while getPickRay counts from the
        // top.
        pointerPosition.set(1150f, 1820f, 0);
        App.orthoCamera.project(pointerPosition);
        pointerPosition.y = Gdx.graphics.getHeight() - pointerPosition.y;
        Ray ray = App.perspCamera.getPickRay(pointerPosition.x, pointerPosition.y);
        Plane plane = new Plane();
        // The plane passes through (0, 0, 2) facing the perspective camera, and the ray's hit on
        // it is written back into pointerPosition as the world target.
        plane.set(0, 0, 2f, -App.perspCamera.direction.x, -App.perspCamera.direction.y, -App.perspCamera.direction.z);
        Intersector.intersectRayPlane(ray, plane, pointerPosition);
        // The offset is taken from the inverse-slot position, which is the slot state 4 moves.
        targetPosition.x = pointerPosition.x - positions[FogSettings.inverseParity].x;
        targetPosition.y = pointerPosition.y - positions[FogSettings.inverseParity].y;
        targetPosition.z = pointerPosition.z - positions[FogSettings.inverseParity].z;
        state = 4;
        if (GameState.soundOn) {
            if (Assets.coinFallSound != null) {
                Assets.coinFallSound.play(0.3f, 1f, 0);
            }
        }
        // The earned-coin counter is incremented five times for each pickup.
        FogSettings.m_earnedCoins.increment();
        FogSettings.m_earnedCoins.increment();
        FogSettings.m_earnedCoins.increment();
        FogSettings.m_earnedCoins.increment();
        FogSettings.m_earnedCoins.increment();
    }
}
