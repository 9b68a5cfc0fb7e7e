/*
 * Runs the player ball, riding TubeSegment objects, as a state machine advanced once per frame.
 * The states cover a spawn-in growth, an idle bob on the current segment, a run forward and back
 * that breaks or bounces off segment faces through checkHit, a death countdown that spends a spare
 * ball, and a separate display mode from state 100. updateBounds must run before animateAndRender,
 * because it caches the picking-mesh vertices, creates the particle trail and builds the six spare
 * balls that the other methods index. Each frame savePrevious steps the position held at
 * FogSettings.inverseParity, the state switch adjusts it, and the transform is built from that
 * slot. animateAndRender also marks decals, which flushDecals later hands to the DecalManager.
 */
package com.vellelia.game11;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import app.graphics.HslColor;
import app.graphics.RenderContext;

/**
 * Player ball with its particle trail and spare balls.
 */
public class BobbingActor extends SceneModelBase {
    // Unused scratch objects, created once at class load.
    static {
        new Vector3();
        new Vector3();
        new Vector3();
        new Plane();
        new Ray();
    }

    /**
     * Set true by release and false by reset; nothing in this class reads it.
     */
    boolean dropping = false;
    /**
     * True after checkHit returns 2 during a forward run; from then on the far-face test is used
     * in either direction, until the ball rises more than 0.01 above its rest height.
     */
    boolean waiting = false;
    /**
     * Index of the spare chosen in state 7 to replace a lost ball, or -1 for none; while it is
     * set, state 1 skips rebuilding the spare stack.
     */
    int selectedIndex = -1;
    /**
     * Signed distance per second along the velocity: positive while running forward, negative
     * while returning toward home, zero at rest. savePrevious multiplies the step by it.
     */
    float speed = 0.0f;
    float timer = 0.0f;
    /**
     * Counts breaks while waiting and is passed to playBlockBreak; release-to-home and action 0
     * reset it.
     */
    int stepCount = 0;
    /**
     * Recorded in state 0; a run ends once the ball's z drops below home.z.
     */
    Vector3 home = new Vector3();
    ParticleEmitter particles = null;
    private SceneModelBase[] children = null;
    private boolean spinning = false;
    /**
     * Starts at -3 so the first frame's decrement already passes the -3 threshold that allows a
     * random spin.
     */
    private float spinTimer = -3.0f;
    private float spinSpeed = 0.0f;
    /**
     * Starts at 1.0 for the first squash and becomes 0.35 (or 0.5 in display mode) once a bound is
     * hit.
     */
    private float bobSpeed = 1.0f;
    private boolean bobUp = true;

    /**
     * Vertex cache reused across updateBounds calls; vertexSize is in floats, not bytes.
     */
    private float[] vertices;
    private int vertexSize;

    /**
     * Rebuilds per-model data: the vertex copy, the trail emitter settings and the six spares,
     * then reapplies the palette.
     */
    @Override
    public void updateBounds() {
        super.updateBounds();
        // The secondary mesh, when present, is preferred over the render model as the source of
        // picking vertices.
        Mesh pickingMesh = parts[0].secondaryMesh != null ?
                parts[0].secondaryMesh : parts[0].model;
        // Mesh.getVertexSize is in bytes; dividing by 4 gives floats per vertex, e.g. a 32-byte
        // vertex gives 8.
        vertexSize = pickingMesh.getVertexSize() / 4;
        final int numVertices = pickingMesh.getNumVertices();
        // Reallocates only when the cached array is too small; a larger array is kept, and
        // getVertices fills it from the start.
        if (vertices == null || vertices.length < vertexSize * numVertices) {
            vertices = null;
            vertices = new float[numVertices * vertexSize];
        }
        pickingMesh.getVertices(vertices);

        // Remembers whether the emitter is new, so start runs only on first creation, while the
        // settings below are reapplied on every call.
        boolean needsParticles = (particles == null);
        if (particles == null) {
            particles = new ParticleEmitter(2, parts.length, 5);
        }
        particles.remainingTime = -1000.0f;
        particles.duration = 1.35f;
        particles.complete = false;
        particles.setEmissionRate(150);
        particles.delayedStart = false;
        particles.motionType = 1;
        // The emitter starts at the ball's position; afterwards animateBody only keeps its y in
        // step.
        particles.position.x = getPosition().x;
        particles.position.y = getPosition().y;
        particles.position.z = getPosition().z;
        particles.initialDirection.set(0.25f, 0.25f, 0.25f);
        particles.velocity.set(0.0f, 0.0f, 0.0f);
        particles.clampedSpread = false;
        particles.spread.set(0.5f, 0.5f, 0.5f);
        particles.randomVelocity.set(1.0f, 1.0f, 1.0f);
        particles.speedMin = 0.65f;
        particles.speedRange = 0.05f;
        particles.scaleMin = 2.5f * App.gameScale;
        particles.scaleRange = 2.0f * App.gameScale;
        particles.endScale = App.gameScale * 20.0f;
        particles.gravityDirection.y = 0.0f;
        particles.gravityStart = 0.25f;
        particles.gravityEnd = 0.85f;
        if (needsParticles) {
            particles.start(0.0f, null);
        }

        // Six spare balls are rebuilt on every call as copies of this ball. The spare loops below
        // index up to GameState.spareCounter.getValue(), so that count must not exceed 6.
        children = new SceneModelBase[6];
        for (int idx=0;idx < 6;++idx) {
            children[idx] = new SceneModelBase();
            children[idx].copyFrom(this);
            children[idx].setState(0);
            // Both parity slots of each spare start equal, so a spare does not jump between slots
            // on its first frame.
            children[idx].positions[FogSettings.inverseParity]
                    .set(children[idx].positions[FogSettings.parity]);
        }
        // Runs last so that particles exists and receives the trail colours as well.
        applyPalette();
    }

    /**
     * Per-frame body motion for states 3 and 4: frees a chosen spare, settles the ball onto its
     * segment, stacks the spares below it, runs the random spin and drives the squash-and-stretch
     * bob.
     */
    private void animateBody(float delta) {
        // After a spare has replaced the ball, the first idle frame returns that spare to state 0
        // and clears the selection, so the next spawn rebuilds the full stack.
        if (selectedIndex >= 0) {
            children[selectedIndex].setState(0);
            selectedIndex = -1;
        }

        // Height work is skipped when playerSegmentBase is not a valid index into m3DObjects.
        if (FogSettings.playerSegmentBase < FogSettings.m3DObjects.size()) {
            Vector3 pos = ((TubeSegment) FogSettings.m3DObjects.get(FogSettings.playerSegmentBase))
                    .positions[FogSettings.parity];
            // Rest height is 0.05 above the segment: with the segment at y 1.0 the rest is 1.05. A
            // ball at 1.2 sinks 0.25 per second, 0.005 in a 0.02 s frame, and is clamped at 1.05;
            // a ball below rest snaps up to it.
            float restY = pos.y + 0.05f;
            if (positions[FogSettings.parity].y > restY) {
                positions[FogSettings.parity].y -= delta * 0.25f;
                if (positions[FogSettings.parity].y < restY) {
                    positions[FogSettings.parity].y = restY;
                }
            } else {
                positions[FogSettings.parity].y = restY;
            }
            // The transform later in animateAndRender is built from the inverseParity slot, so the
            // settled height is copied there for this frame.
            positions[FogSettings.inverseParity].y = positions[FogSettings.parity].y;
            particles.position.y = positions[FogSettings.parity].y;

            // Each active spare sits 0.065 lower than the previous one, and inactive spares leave
            // no gap. With the ball at 1.05, the first two active spares sit at 0.985 and 0.92.
            int offset = 1;
            for (int idx=0, sz=children.length;idx < sz;++idx) {
                if (children[idx] != null && children[idx].active == true) {
                    children[idx].positions[FogSettings.parity].y
                            = positions[FogSettings.parity].y - offset * 0.065f;
                    ++offset;
                }
            }
        }

        // Once the timer is below -3, each frame a draw from 0 to 99 must equal index to start a
        // spin of 1 s at 360 degrees per second, one full turn. On finishing, the angle is set to
        // spinSpeed and wrapped, so 360 ends at 0.
        spinTimer -= delta;
        if (spinTimer < -3.0f && RandomSource.random.nextInt(100) == index
                && spinning == false) {
            spinning = true;
            spinTimer = 1.0f;
            spinSpeed = 360.0f;
        }
        // Both angle slots are kept equal so rendering from either slot gives the same rotation.
        if (spinning) {
            angles[FogSettings.inverseParity] += spinSpeed*delta;
            angles[FogSettings.parity] = angles[FogSettings.inverseParity];
            if (spinTimer < 0.0f) {
                spinning = false;
                angles[FogSettings.inverseParity] = spinSpeed;
                if (angles[FogSettings.inverseParity] >= 360.0f) {
                    angles[FogSettings.inverseParity] -= 360.0f;
                }
                angles[FogSettings.parity] = angles[FogSettings.inverseParity];
            }
        }

        // y and x/z move in opposite directions between 0.43 and 0.57; at 0.35 per second each
        // half swing of 0.14 takes 0.4 s.
        if (bobUp) {
            scale.y -= bobSpeed * delta;
            scale.x += bobSpeed * delta;
            scale.z += bobSpeed * delta;
            if (scale.y < 0.43f) {
                bobUp = false;
                scale.y = 0.43f;
                scale.x = 0.57f;
                scale.z = 0.57f;
                bobSpeed = 0.35f;
            }
        } else {
            scale.y += bobSpeed * delta;
            scale.x -= bobSpeed * delta;
            scale.z -= bobSpeed * delta;
            if (scale.y > 0.57f) {
                bobUp = true;
                scale.y = 0.57f;
                scale.x = 0.43f;
                scale.z = 0.43f;
                bobSpeed = 0.35f;
            }
        }
    }

    /**
     * Consumes the decalsPending flag set by animateAndRender, so it must follow that call in a
     * frame. The context is cast to DecalManager, and spares are flushed only while state is 100
     * or lower, the same rule used for rendering them. It always returns true.
     */
    @Override
    public boolean flushDecals(float timePassed, RenderContext context) {
        if (decalsPending == true) {
            ((DecalManager) context).addDecals(this);
            decalsPending = false;
        }
        if (state <= 100) {
            for (int idx=0, sz=children.length;idx < sz;++idx) {
                if (children[idx] != null) {
                    children[idx].flushDecals(timePassed, context);
                }
            }
        }
        return true;
    }

    /**
     * Steps position, runs the state machine, rebuilds the transform, advances the trail and
     * spares, and flags decals when the ball is visible. It always returns true.
     */
    @Override
    public boolean animateAndRender(int threadIndex, float timePassed, Camera camera) {
        // Runs first, so the switch below works on the already-advanced inverseParity position;
        // with speed 0 the position is only copied.
        savePrevious(timePassed);

        switch (state)
        {
            // Records home and moves on to spawn on the next frame.
            case 0:
                home.set(getPosition());
                state = 1;
                break;

            // A fresh spawn starts at scale 0.1 and puts each counted spare in state 3, stacked
            // 0.065 apart, grey and tiny. A replacement spawn (a spare selected) starts at 0.4 and
            // leaves the spares as they are.
            case 1:
                state = 2;
                active = true;
                velocities[0].set(0.0f, 0.0f, 1.0f);
                velocities[1].set(0.0f, 0.0f, 1.0f);
                if (selectedIndex < 0) {
                    scale.set(0.1f, 0.1f, 0.1f);
                    for (int idx=0, sz=GameState.spareCounter.getValue();idx < sz;++idx) {
                        children[idx].setState(3);
                        children[idx].positions[0].y = positions[FogSettings.parity].y - (idx+1) * 0.065f;
                        children[idx].positions[1].y = children[idx].positions[0].y;
                        children[idx].scale.set(0.01f, 0.01f, 0.01f);
                        children[idx].parts[0].ambientColor.set(0.25f, 0.25f, 0.25f);
                        children[idx].parts[0].diffuseColor.set(0.55f, 0.55f, 0.55f);
                        children[idx].parts[0].specularColor.set(0.65f, 0.65f, 0.65f);
                    }
                } else {
                    scale.set(0.4f, 0.4f, 0.4f);
                }
                break;

            // Grows 2.05 per second: from 0.1 it reaches 0.5 in about 0.195 s, from 0.4 in about
            // 0.05 s. On reaching 0.5 it clamps, enters the idle state, plays the restart sound
            // and snaps spares to 0.35.
            case 2:
                float grow = 2.05f * timePassed;
                scale.add(grow, grow, grow);
                if (scale.x >= 0.5f) {
                    scale.set(0.5f, 0.5f, 0.5f);
                    state = 3;
                    if (GameState.soundOn == true && Assets.playerRestartSound != null) {
                        Assets.playerRestartSound.play(1.0f, 1.0f, 0.0f);
                    }
                    if (selectedIndex < 0) {
                        for (int idx=0, sz=GameState.spareCounter.getValue();idx < sz;++idx) {
                            children[idx].scale.set(0.35f, 0.35f, 0.35f);
                        }
                    }
                } else if (selectedIndex < 0) {
                    // Spares grow 1.435 per second meanwhile, about 0.29 by the time a fresh ball
                    // finishes, before the snap to 0.35.
                    for (int idx=0, sz=GameState.spareCounter.getValue();idx < sz;++idx) {
                        float childGrow = timePassed * 1.435f;
                        children[idx].scale.add(childGrow, childGrow, childGrow);
                    }
                }
                break;

            // Idle at home, bobbing until release moves to state 4.
            case 3:
                animateBody(timePassed);
                break;

            // Running: the body motion still runs, but the scale is pinned at 0.5, overriding the
            // bob.
            case 4:
                animateBody(timePassed);
                scale.x = 0.5f;
                scale.y = 0.5f;
                scale.z = 0.5f;

                if (FogSettings.playerSegmentBase < FogSettings.m3DObjects.size()) {
                    final TubeSegment segment = ((TubeSegment) FogSettings.m3DObjects.get(FogSettings.playerSegmentBase));
                    // Same rest height that animateBody uses; the waiting branch compares against
                    // it.
                    float restY = segment.positions[FogSettings.parity].y + 0.05f;
                    // Moving and not waiting: checkHit is called once the ball's leading edge
                    // reaches the near face of the segment, taken from its bounds.
                    if (waiting == false && speed > 0.0f) {
                        // Uses the negated minimum z of the bounds: with min.z -0.5 and the
                        // segment at z 10 the face is at 9.5, and it is reached once z + radius
                        // exceeds 9.5.
                        float faceDepth = -segment.parts[0].boundsLocal.min.z;
                        if (segment.getPosition().z - faceDepth < getPosition().z + radius) {
                            // 0 breaks and bounces back (scoreBreak 0), 4 plays a drop and bounces
                            // back, 2 starts waiting, and any other value starts the death
                            // countdown.
                            final int action = segment.checkHit(getPosition().z);
                            if (action == 0) {
                                stepCount = 0;
                                Assets.playBlockBreak(0);
                                // Turning back keeps the same magnitude with a negative sign, and
                                // the afterburner gets offset -1 at the current z.
                                speed = -2.9750001f;
                                ((AfterburnerObject) FogSettings.m3DObjects.get(1)).setOffset(-1, positions[FogSettings.parity].z);
                                FogSettings.scoreBreak(0);
                            } else if (action == 4) {
                                Assets.playDrop(1.25f, 0);
                                speed = -2.9750001f;
                                ((AfterburnerObject) FogSettings.m3DObjects.get(1)).setOffset(-1, positions[FogSettings.parity].z);
                            } else if (action == 2) {
                                waiting = true;
                            } else {
                                state = 6;
                                timer = 1.0f;
                            }
                        }
                    } else if (waiting == true) {
                        // Rising more than 0.01 above rest ends waiting; with rest 1.05 that is
                        // above 1.06.
                        if (positions[FogSettings.parity].y > restY + 0.01f) {
                            waiting = false;
                        } else {
                            // Uses the negated maximum z, and the tested side follows the sign of
                            // speed: the ball's front when moving forward, its back when
                            // returning.
                            float faceDepth = -segment.parts[0].boundsLocal.max.z;
                            if (speed > 0.0f && segment.getPosition().z + faceDepth < getPosition().z + radius
                                    || speed < 0.0f && segment.getPosition().z - faceDepth > getPosition().z - radius) {
                                final int action = segment.checkHit(getPosition().z);
                                // 1 breaks and goes back, 0 breaks and goes forward, 4 drops
                                // forward, 5 drops back, 2 clears waiting, and any other value is
                                // death with the dead sound. The pre-increment means the first
                                // break passes 1.
                                if (action == 1) {
                                    Assets.playBlockBreak(++stepCount);
                                    speed = -2.9750001f;
                                    ((AfterburnerObject) FogSettings.m3DObjects.get(1)).setOffset(-1, positions[FogSettings.parity].z);
                                    FogSettings.scoreBreak(1);
                                } else if (action == 0) {
                                    Assets.playBlockBreak(++stepCount);
                                    speed = 2.9750001f;
                                    ((AfterburnerObject) FogSettings.m3DObjects.get(1)).setOffset(1, positions[FogSettings.parity].z);
                                    FogSettings.scoreBreak(2);
                                } else if (action == 4) {
                                    Assets.playDrop(1.15f, 1);
                                    speed = 2.9750001f;
                                    ((AfterburnerObject) FogSettings.m3DObjects.get(1)).setOffset(1, positions[FogSettings.parity].z);
                                } else if (action == 5) {
                                    Assets.playDrop(1.0f, 2);
                                    speed = -2.9750001f;
                                    ((AfterburnerObject) FogSettings.m3DObjects.get(1)).setOffset(-1, positions[FogSettings.parity].z);
                                } else if (action == 2) {
                                    waiting = false;
                                } else {
                                    state = 6;
                                    timer = 1.0f;
                                    if (GameState.soundOn == true && Assets.playerDeadSound != null) {
                                        Assets.playerDeadSound.play(0.35f, 0.65f, 0.0f);
                                    }
                                }
                            }
                        }
                    }
                }
                // Checked every running frame after the collisions: behind home the ball stops, z
                // snaps to home in the slot savePrevious moved, and it returns to idle with the
                // break streak reset.
                if (getPosition().z < home.z) {
                    speed = 0.0f;
                    waiting = false;
                    positions[FogSettings.inverseParity].z = home.z;
                    stepCount = 0;
                    state = 3;
                    FogSettings.resetBreakStreak();
                }
                break;

            // Lasts one frame; App.requestRewarded and App.requestInterstitial are called only
            // when fewer than 2 spares remain.
            case 6:
                state = 7;
                if (GameState.spareCounter.getValue() < 2) {
                    App.requestRewarded(0);
                    App.requestInterstitial(5);
                }
                break;

            case 7:
                timer -= timePassed;
                // After the one-second timer no spare left leads to state 8. Otherwise a spare is
                // consumed and the ball reset.
                if (timer < 0.0f) {
                    // The counter is checked before decrementing, and reset sends the ball to
                    // state 0, which respawns it with the selected spare.
                    if (GameState.spareCounter.isBelowOne() == true) {
                        state = 8;
                    } else {
                        GameState.spareCounter.decrement();
                        reset();
                    }
                } else if (selectedIndex < 0) {
                    // Until the timer ends, active spares rise 0.1 per second, and the first to
                    // reach the ball's height is selected, which stops further rising. The top
                    // spare, 0.065 below, gets there in 0.65 s, inside the one-second timer.
                    float ballY = positions[FogSettings.parity].y;
                    for (int idx=0, sz=children.length;idx < sz;++idx) {
                        if (children[idx] != null && children[idx].active == true) {
                            children[idx].positions[FogSettings.parity]
                                    .y += 0.1f * timePassed;
                            if (children[idx].positions[FogSettings.parity].y >= ballY) {
                                children[idx].positions[FogSettings.parity].y = ballY;
                                selectedIndex = idx;
                                break;
                            }
                        }
                    }
                }
                break;

            // States 8 and 9 each last one frame and lead to 10, which no case handles, so the
            // switch then changes nothing.
            case 8:
                state = 9;
                break;

            case 9:
                state = 10;
                break;

            // Display mode: becomes active once, then runs 101 in the same frame.
            case 100:
                active = true;
                state = 101;
                // fall through
            case 101:
                // Same random one-turn spin as animateBody.
                spinTimer -= timePassed;
                if (spinTimer < -3.0f && RandomSource.random.nextInt(100) == index
                        && spinning == false) {
                    spinning = true;
                    spinTimer = 1.0f;
                    spinSpeed = 360.0f;
                }
                if (spinning) {
                    angles[FogSettings.inverseParity] += spinSpeed*timePassed;
                    angles[FogSettings.parity] = angles[FogSettings.inverseParity];
                    if (spinTimer < 0.0f) {
                        spinning = false;
                        angles[FogSettings.inverseParity] = spinSpeed;
                        if (angles[FogSettings.inverseParity] >= 360.0f) {
                            angles[FogSettings.inverseParity] -= 360.0f;
                        }
                        angles[FogSettings.parity] = angles[FogSettings.inverseParity];
                    }
                }

                // A larger bob between 0.9 and 1.1 at 0.5 per second, 0.4 s per half swing; each
                // bound also sets the inverseParity velocity y to +1 or -1.
                if (bobUp) {
                    scale.y -= bobSpeed*timePassed;
                    scale.x += bobSpeed*timePassed;
                    scale.z += bobSpeed*timePassed;
                    if (scale.y < 0.9f) {
                        bobUp = false;
                        velocities[FogSettings.inverseParity].y = 1;
                        scale.y = 0.9f;
                        scale.x = 1.1f;
                        scale.z = 1.1f;
                        bobSpeed = 0.5f;
                    }
                } else {
                    scale.y += bobSpeed*timePassed;
                    scale.x -= bobSpeed*timePassed;
                    scale.z -= bobSpeed*timePassed;
                    if (scale.y > 1.1f) {
                        bobUp = true;
                        velocities[FogSettings.inverseParity].y = -1;
                        scale.y = 1.1f;
                        scale.x = 0.9f;
                        scale.z = 0.9f;
                        bobSpeed = 0.5f;
                    }
                }
                break;
        }

        // Rebuilt each frame: translate to the inverseParity position, rotate about x, y and z by
        // the parity turn, angle and roll, then scale. So vertices are scaled first, then rotated,
        // then moved.
        this.transform.idt();
        this.transform.translate(positions[FogSettings.inverseParity]);
        this.transform.rotate(1, 0, 0, turns[FogSettings.parity]);
        this.transform.rotate(0, 1, 0, angles[FogSettings.parity]);
        this.transform.rotate(0, 0, 1, rolls[FogSettings.parity]);
        this.transform.scale(scale.x, scale.y, scale.z);
        updateParts(timePassed);
        // updateBounds clears delayedStart, so the trail advances each frame after setup.
        if (particles.delayedStart == false) {
            particles.update(timePassed);
        }

        // Spares animate only while state is 100 or lower, so display mode 101 shows the ball
        // alone.
        if (state <= 100) {
            for (int idx=0, sz=children.length;idx < sz;++idx) {
                if (children[idx] != null && children[idx].active == true) {
                    children[idx].animateAndRender(threadIndex, timePassed,camera);
                }
            }
        }

        // A sphere test at the parity position against the side planes only, ignoring near and
        // far; the lights of all parts are then aimed for this camera.
        if (active == true && App.perspCamera.frustum
                .sphereInFrustumWithoutNearFar(positions[FogSettings.parity], radius) == true) {
            // Marks the ball so flushDecals submits its decals.
            decalsPending = true;
            for (int idx=0, sz=parts.length;idx < sz;++idx) {
                parts[idx].updateLightDirection(camera);
            }
        }
        return true;
    }

    @Override
    public void savePrevious(float timePassed) {
        // The current slot is copied into the other slot, which then takes the step. Example:
        // velocity (0,0,1), speed 2.975 and 0.02 s move z by 0.0595.
        positions[FogSettings.inverseParity].x = positions[FogSettings.parity].x;
        positions[FogSettings.inverseParity].y = positions[FogSettings.parity].y;
        positions[FogSettings.inverseParity].z = positions[FogSettings.parity].z;

        velocities[FogSettings.inverseParity].x = velocities[FogSettings.parity].x;
        velocities[FogSettings.inverseParity].y = velocities[FogSettings.parity].y;
        velocities[FogSettings.inverseParity].z = velocities[FogSettings.parity].z;

        // prevVelocities at inverseParity ends up holding this frame's displacement rather than a
        // velocity.
        prevVelocities[FogSettings.inverseParity].x = velocities[FogSettings.parity].x;
        prevVelocities[FogSettings.inverseParity].y = velocities[FogSettings.parity].y;
        prevVelocities[FogSettings.inverseParity].z = velocities[FogSettings.parity].z;
        prevVelocities[FogSettings.inverseParity].scl(speed * timePassed);
        positions[FogSettings.inverseParity].add(prevVelocities[FogSettings.inverseParity]);
    }

    @Override
    public void applyPalette() {
        // Skin indices 8 to 11 take the lifted-colour branch. All others tint from the world
        // colours.
        boolean matching = ((skinIndex > 7 && skinIndex < 12) ? true : false);
        // Outside skins 8 to 11 the body uses the base colour with ambient at 60%, and the trail's
        // single colour starts at the main colour and fades to the base colour at alpha 0.
        if (matching != true) {
            parts[0].ambientColor.set(FogSettings.m_baseColor.r * 0.6f, FogSettings.m_baseColor.g * 0.6f, FogSettings.m_baseColor.b * 0.6f);
            parts[0].diffuseColor.set(FogSettings.m_baseColor.r, FogSettings.m_baseColor.g, FogSettings.m_baseColor.b);
            if (particles != null) {
                particles.colorCount = 1;
                particles.weights[0] = 1.0f;
                particles.startColors[0].set(FogSettings.m_mainColor.r, FogSettings.m_mainColor.g, FogSettings.m_mainColor.b, 0.90f);
                particles.colorRanges[0].set(FogSettings.m_mainColor.r*0.1f, FogSettings.m_mainColor.g*0.1f, FogSettings.m_mainColor.b*0.1f, 0.1f);
                particles.endColors[0].set(FogSettings.m_baseColor.r, FogSettings.m_baseColor.g, FogSettings.m_baseColor.b, 0.0f);
            }

            // A second part gets a contrasting colour. HslColor provides the hue, while lightness
            // and saturation are computed here from the channel max and min.
            if (parts.length > 1) {
                final HslColor color = new HslColor();
                final float r = FogSettings.m_baseColor.r;
                final float g = FogSettings.m_baseColor.g;
                final float b = FogSettings.m_baseColor.b;
                final float cmax = Math.max(Math.max(r, g), b);
                final float cmin = Math.min(Math.min(r, g), b);
                // Example: rgb (0.8, 0.4, 0.2) gives max 0.8, min 0.2, lightness 0.5, and since
                // that is not above 0.5 the saturation is 0.6 / 1.0 = 0.6.
                final float value = cmax + cmin;
                float lightness = value / 2.0f;
                float saturation = (cmax==cmin ? 0.0f : (cmax - cmin) / (lightness > 0.5f ? 2.0f - cmax - cmin : value));

                color.setRgb(FogSettings.m_baseColor.r, FogSettings.m_baseColor.g, FogSettings.m_baseColor.b);
                color.rgbToHsl();

                // Lightness below 0.5 maps into 0.5 to 0.75 and the rest into 0.25 to 0.5,
                // flipping light and dark: 0.2 becomes 0.6 and the example's 0.5 becomes 0.25.
                if (lightness < 0.5f) {
                    color.lightness = lightness * (0.5f) + 0.5f;
                } else if (lightness >= 0.5f) {
                    color.lightness = lightness * 0.5f;
                }

                // Saturation folds the same way: 0.3 becomes 0.65 and 0.6 becomes 0.3.
                if (saturation < 0.5f) {
                    color.hsl_sat = saturation * (0.5f) + 0.5f;
                } else if (saturation >= 0.5f) {
                    color.hsl_sat = saturation * 0.5f;
                }

                color.hslToRgb();

                // The part's ambient is 70% of the contrast colour.
                parts[1].ambientColor.set(color.red * 0.7f, color.green * 0.7f, color.blue * 0.7f);
                parts[1].diffuseColor.set(color.red, color.green, color.blue);
                // Adds the contrast colour as a second, equally weighted trail colour that fades
                // to alpha 0 without changing hue.
                if (particles != null) {
                    particles.colorCount = 2;
                    particles.weights[1] = 1.0f;
                    particles.startColors[1].set(color.red, color.green, color.blue, 0.90f);
                    particles.colorRanges[1].set(color.red * 0.1f, color.green * 0.1f, color.blue * 0.1f, 0.1f);
                    particles.endColors[1].set(particles.startColors[1].r, particles.startColors[1].g,
                            particles.startColors[1].b, 0.0f);
                }
            }
        } else if (matching == true) {
            // Skins 8 to 11 use the base colour lifted to bright and saturated for the body, and a
            // three-colour trail.
            final HslColor color = new HslColor();
            color.setRgb(FogSettings.m_baseColor.r, FogSettings.m_baseColor.g, FogSettings.m_baseColor.b);
            color.rgbToHsl();

            final float hslSaturation = color.hsl_sat;
            final float lightness = color.lightness;
            // Lift dark or dull colours into the bright, saturated range.
            if (lightness < 0.74f) {
                // Maps lightness 0 to 0.74 onto 0.74 to 1.0, since 0.74 × 0.35135132 is about
                // 0.26; for example 0.37 becomes 0.87. Values at or above 0.74 stay as they are.
                color.lightness = lightness * 0.35135132f + 0.74f;
            }

            if (hslSaturation < 0.68f) {
                // Maps saturation 0 to 0.68 onto 0.68 to 1.0, since 0.68 × 0.4705882 is 0.32; for
                // example 0.34 becomes 0.84.
                color.hsl_sat = hslSaturation * 0.4705882f + 0.68f;
            }

            color.hslToRgb();

            // The body's ambient is 70% of the lifted colour.
            parts[0].ambientColor.set(color.red * 0.7f, color.green * 0.7f, color.blue * 0.7f);
            parts[0].diffuseColor.set(color.red, color.green, color.blue);
            // Slot 0 starts as the main colour fading to the base colour. The skin branches below
            // may overwrite it and the other slots.
            if (particles != null) {
                particles.colorCount = 3;
                particles.weights[0] = 1.0f;
                particles.startColors[0].set(FogSettings.m_mainColor.r, FogSettings.m_mainColor.g, FogSettings.m_mainColor.b, 0.90f);
                particles.colorRanges[0].set(FogSettings.m_mainColor.r*0.1f, FogSettings.m_mainColor.g*0.1f, FogSettings.m_mainColor.b*0.1f, 0.1f);
                particles.endColors[0].set(FogSettings.m_baseColor.r, FogSettings.m_baseColor.g, FogSettings.m_baseColor.b, 0.0f);

                // Each branch sets fixed start colours, each with a range of a tenth of each
                // channel and an end colour equal to the start at alpha 0, so its particles fade
                // out without shifting hue.
                if (skinIndex == 1) {
                    particles.weights[1] = 0.1f;
                    particles.startColors[1].set(0.8509804f, 0.6431373f, 0.0f, 0.90f);
                    particles.colorRanges[1].set(0.08509804f, 0.08509804f, 0.0f, 0.1f);
                    particles.endColors[1].set(particles.startColors[1].r, particles.startColors[1].g,
                            particles.startColors[1].b, 0.0f);
                    particles.weights[2] = 0.05f;
                    particles.startColors[2].set(0.7490196f, 0.30980393f, 0.2784314f, 0.90f);
                    particles.colorRanges[2].set(0.07490196f, 0.030980393f, 0.027843138f, 0.1f);
                    particles.endColors[2].set(particles.startColors[2].r, particles.startColors[2].g,
                            particles.startColors[2].b, 0.0f);
                } else if (skinIndex == 8) {
                    // Skin 8 replaces all three trail colours, weighted 1, 0.1 and 0.05, so slot 0
                    // dominates.
                    particles.startColors[0].set(0.7529412f, 0.60784316f, 0.56078434f, 0.90f);
                    particles.colorRanges[0].set(0.07529412f, 0.060784318f, 0.056078434f, 0.1f);
                    particles.endColors[0].set(particles.startColors[0].r, particles.startColors[0].g,
                            particles.startColors[0].b, 0.0f);

                    particles.weights[1] = 0.1f;
                    particles.startColors[1].set(0.7529412f, 0.45882353f, 0.41960785f, 0.90f);
                    particles.colorRanges[1].set(0.07529412f, 0.045882355f, 0.041960787f, 0.1f);
                    particles.endColors[1].set(particles.startColors[1].r, particles.startColors[1].g,
                            particles.startColors[1].b, 0.0f);

                    particles.weights[2] = 0.05f;
                    particles.startColors[2].set(0.8352941f, 0.34117648f, 0.27058825f, 0.90f);
                    particles.colorRanges[2].set(0.08352941f, 0.03411765f, 0.027058825f, 0.1f);
                    particles.endColors[2].set(particles.startColors[2].r, particles.startColors[2].g,
                            particles.startColors[2].b, 0.0f);
                } else if (skinIndex == 10) {
                    // Skin 10 narrows the trail to two colours, with the second weighted 0.1
                    // against 1.
                    particles.colorCount = 2;
                    particles.startColors[0].set(0.1254902f, 0.1254902f, 0.1254902f, 0.90f);
                    particles.colorRanges[0].set(0.01254902f, 0.01254902f, 0.01254902f, 0.1f);
                    particles.endColors[0].set(particles.startColors[0].r, particles.startColors[0].g,
                            particles.startColors[0].b, 0.0f);
                    particles.weights[1] = 0.1f;
                    particles.startColors[1].set(0.7529412f, 0.1254902f, 0.1254902f, 0.90f);
                    particles.colorRanges[1].set(0.07529412f, 0.01254902f, 0.01254902f, 0.1f);
                    particles.endColors[1].set(particles.startColors[1].r, particles.startColors[1].g,
                            particles.startColors[1].b, 0.0f);
                } else if (skinIndex == 12) {
                    particles.colorCount = 2;
                    particles.startColors[0].set(0.8745098f, 0.47843137f, 0.03137255f, 0.90f);
                    particles.colorRanges[0].set(0.08745098f, 0.04784314f, 0.003137255f, 0.1f);
                    particles.endColors[0].set(particles.startColors[0].r, particles.startColors[0].g,
                            particles.startColors[0].b, 0.0f);
                    particles.weights[1] = 0.4f;
                    particles.startColors[1].set(0.93333334f, 0.8039216f, 0.34509805f, 0.90f);
                    particles.colorRanges[1].set(0.093333334f, 0.08039216f, 0.034509804f, 0.1f);
                    particles.endColors[1].set(particles.startColors[1].r, particles.startColors[1].g,
                            particles.startColors[1].b, 0.0f);
                } else if (skinIndex == 13) {
                    particles.colorCount = 2;
                    particles.startColors[0].set(0.92156863f, 0.9411765f, 0.0f, 0.90f);
                    particles.colorRanges[0].set(0.092156865f, 0.09411765f, 0.0f, 0.1f);
                    particles.endColors[0].set(particles.startColors[0].r, particles.startColors[0].g,
                            particles.startColors[0].b, 0.0f);
                    particles.weights[1] = 0.4f;
                    particles.startColors[1].set(0.13725491f, 0.1882353f, 0.17254902f, 0.90f);
                    particles.colorRanges[1].set(0.013725491f, 0.01882353f, 0.017254902f, 0.1f);
                    particles.endColors[1].set(particles.startColors[1].r, particles.startColors[1].g,
                            particles.startColors[1].b, 0.0f);
                } else if (skinIndex == 14) {
                    particles.colorCount = 2;
                    particles.startColors[0].set(0.88235295f, 1.0f, 0.12156863f, 0.90f);
                    particles.colorRanges[0].set(0.0882353f, 0.1f, 0.012156863f, 0.1f);
                    particles.endColors[0].set(particles.startColors[0].r, particles.startColors[0].g,
                            particles.startColors[0].b, 0.0f);
                    particles.weights[1] = 0.1f;
                    particles.startColors[1].set(0.101960786f, 0.101960786f, 0.101960786f, 0.90f);
                    particles.colorRanges[1].set(0.010196079f, 0.010196079f, 0.010196079f, 0.1f);
                    particles.endColors[1].set(particles.startColors[1].r, particles.startColors[1].g,
                            particles.startColors[1].b, 0.0f);
                } else if (skinIndex == 15) {
                    particles.colorCount = 3;
                    particles.startColors[0].set(0.8039216f, 0.12941177f, 0.33333334f, 0.90f);
                    particles.colorRanges[0].set(0.08039216f, 0.012941177f, 0.033333335f, 0.1f);
                    particles.endColors[0].set(particles.startColors[0].r, particles.startColors[0].g,
                            particles.startColors[0].b, 0.0f);
                    particles.weights[1] = 0.15f;
                    particles.startColors[1].set(0.078431375f, 0.078431375f, 0.078431375f, 0.90f);
                    particles.colorRanges[1].set(0.007843138f, 0.007843138f, 0.007843138f, 0.1f);
                    particles.endColors[1].set(particles.startColors[1].r, particles.startColors[1].g,
                            particles.startColors[1].b, 0.0f);
                    particles.weights[2] = 0.15f;
                    particles.startColors[2].set(0.84705883f, 1.0f, 1.0f, 0.90f);
                    particles.colorRanges[2].set(0.08470588f, 0.1f, 0.1f, 0.1f);
                    particles.endColors[2].set(particles.startColors[2].r, particles.startColors[2].g,
                            particles.startColors[2].b, 0.0f);
                }
            }
        }
    }

    public float getHeight() {
        return getPosition().y;
    }

    /** Starts a short backward spin of the ball. */
    public void startSpin() {
        // Half a second at -720 degrees per second gives one full backward turn, and it replaces
        // any random spin in progress; it advances only where animateBody or state 101 run.
        spinning = true;
        spinTimer = 0.5f;
        spinSpeed = -720.0f;
    }

    /** Puts the ball back at its start position on the current segment. */
    void reset() {
        // State 0 makes the next frame record home again and respawn. home.y is recomputed as the
        // segment's rest height, while home.x and home.z keep their earlier values. Unlike
        // animateBody, there is no size check, so playerSegmentBase must index a TubeSegment.
        state = 0;
        home.y = ((TubeSegment) FogSettings.m3DObjects.get(FogSettings.playerSegmentBase))
                .positions[FogSettings.parity].y + 0.05f;
        positions[0].set(home);
        positions[1].set(home);
        velocities[0].set(0, 0, 1);
        velocities[1].set(0, 0, 1);
        dropping = false;
        waiting = false;
        speed = 0.0f;
        timer = 0.0f;
        FogSettings.m_diskSpin = true;
        ((AfterburnerObject) FogSettings.m3DObjects.get(1)).reset();
    }

    /** Launches the ball forward when it is waiting at the start. */
    public void release() {
        // Only the idle state reacts, so calls in other states do nothing. The spin is cancelled,
        // the angles are zeroed and spinTimer is pushed to -10.
        if (state == 3) {
            dropping = true;
            speed = 2.9750001f;
            state = 4;
            Assets.playTouch();
            ((AfterburnerObject) FogSettings.m3DObjects.get(1)).setOffset(1,
                    positions[FogSettings.parity].z);
            spinning = false;
            spinTimer = -10.0f;
            spinSpeed = 0.0f;
            angles[0] = 0.0f;
            angles[1] = 0.0f;
        }
    }
}
