package com.vellelia.game11;

import app.graphics.PointSpriteBatch;
import app.graphics.Scene;
import app.math.MutableVector3;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;

import java.util.concurrent.atomic.AtomicInteger;

public class GameScreen extends Scene {
    private static final float GAME_SPEED_HIGHSCORE = 5.0F;
    private static final float GAME_SPEED_SLOWDOWN = 6.55F;
    private static final int POOL_BUFFER_SIZE = 8192;
    private static final int POOL_BUFFER_SIZE_SMALL = 768;
    private static final int POOL_BUFFER_SIZE_TINY = 128;

    private static Texture backgroundTexture;
    private static StencilSceneView[] effects;

    private static final MutableVector3 tempVector;
    private static final Color tempColor;

    private int state = 1;
    private int previousState = 0;

    private int counterA = 0;
    private int menuMode = 0;
    private float cameraOffset = 0.0F;

    private BobbingActor player = null;

    private ShapeRenderer shapeRenderer = new ShapeRenderer();
    private PointSpriteBatch gameRenderer = null;

    private boolean paused = false;
    private int elapsedSeconds = 0;

    private MaskedValues.MaskedInt ballSequence = new MaskedValues.MaskedInt(47);

    private int level = 1;
    private int[] colorIndices = {0, 0, 0};

    private ParticleEmitter ball = null;
    private ParticleEmitter dashItem = null;

    private int activeSlot = -1;
    private int pressedMask = 0;

    private float cooldown = 0.0F;
    private AtomicInteger counter = new AtomicInteger(0);
    private long startTime2 = 0L;
    private int bestScore = 0;
    private boolean backPressed = false;

    private boolean busy = false;
    private boolean actionQueued = false;

    private com.badlogic.gdx.h_2 audioHandle = null;
    private float alphaValue = 0.0F;

    private Rectangle[] dotBoundsList;
    private float deltaY;


    private void renderScene() {
        if (GameAssets.particleShader == null || !GameAssets.particleShader.isCompiled()) {
            return;
        }

        if (player != null && player.particles != null && !player.particles.complete) {
            gameRenderer.setCamera(WarlockGame.mainCamera);
            gameRenderer.startPack(POOL_BUFFER_SIZE, GameAssets.particle01Texture, GameAssets.particleShader);

            for (int i = 0; i < player.particles.particleCount; ++i) {
                if (player.particles.particles[i].life > 0.0F) {
                    gameRenderer.addPoint(player.particles.particles[i].position, player.particles.particles[i].color,
                            player.particles.particles[i].regionU, player.particles.particles[i].regionV,
                            player.particles.particles[i].scale, player.particles.particles[i].regionSpanU,
                            player.particles.particles[i].rotation);

                    // Trail points shrink and fade with each step back
                    float trailScale = player.particles.particles[i].scale;
                    // The colour is copied into the shared scratch colour so fading the trail
                    // never changes the particle's own colour.
                    tempColor.set(player.particles.particles[i].color);

                    for (int t = 0; t < player.particles.particles[i].trailLength; ++t) {
                        // Each step keeps 85% of the previous size; after three steps the point is
                        // at about 0.61 of the particle's scale.
                        trailScale *= 0.85F;
                        tempColor.a *= 0.85F;
                        gameRenderer.addPoint(player.particles.particles[i].getTrailPoint(-t), tempColor,
                                player.particles.particles[i].regionU, player.particles.particles[i].regionV,
                                trailScale, player.particles.particles[i].regionSpanU, player.particles.particles[i].rotation);
                    }
                }
            }
        }

        gameRenderer.setCamera(WarlockGame.mainCamera);
        gameRenderer.startPack(POOL_BUFFER_SIZE, GameAssets.particle01Texture, GameAssets.particleShader);

        // Every object from firstRemovableIndex onward must be a TubeSegment, or this cast throws.
        for (int i = World.firstRemovableIndex; i < World.objects.size(); ++i) {
            TubeSegment block = (TubeSegment) World.objects.get(i);

            if (block.glowLarge != null) {
                for (int g = 0, n = block.glowLarge.length; g < n; ++g) {
                    if (block.glowLarge[g] != null && !block.glowLarge[g].complete) {
                        ParticleEmitter fx = block.glowLarge[g];

                        for (int p = 0; p < fx.particleCount; ++p) {
                            if (fx.particles[p].life > 0.0F) {
                                gameRenderer.addPoint(fx.particles[p].position, fx.particles[p].color,
                                        fx.particles[p].regionU, fx.particles[p].regionV,
                                        fx.particles[p].scale, fx.particles[p].regionSpanU,
                                        fx.particles[p].rotation);

                                // Trail scale falls linearly so the last trail point keeps one
                                // step of size; with scale 1.0 and trailLength 4, decay is 0.2 and
                                // the trail runs 0.8, 0.6, 0.4, 0.2, never reaching zero.
                                float decay = fx.particles[p].scale / (float) (fx.particles[p].trailLength + 1);
                                float trailScale = fx.particles[p].scale;
                                tempColor.set(fx.particles[p].color);

                                for (int t = 0; t < fx.particles[p].trailLength; ++t) {
                                    trailScale -= decay;
                                    // Alpha here falls by a factor per step while scale falls
                                    // linearly, so long trails fade out faster than they shrink.
                                    tempColor.a *= 0.825F;

                                    gameRenderer.addPoint(fx.particles[p].getTrailPoint(-t), tempColor,
                                            fx.particles[p].regionU, fx.particles[p].regionV,
                                            trailScale, fx.particles[p].regionSpanU, fx.particles[p].rotation);
                                }
                            }
                        }
                    }
                }
            }

            if (block.glowSmall != null) {
                for (int g = 0, n = block.glowSmall.length; g < n; ++g) {
                    if (block.glowSmall[g] != null && !block.glowSmall[g].complete) {
                        ParticleEmitter fx = block.glowSmall[g];

                        for (int p = 0; p < fx.particleCount; ++p) {
                            if (fx.particles[p].life > 0.0F) {
                                gameRenderer.addPoint(fx.particles[p].position, fx.particles[p].color,
                                        fx.particles[p].regionU, fx.particles[p].regionV,
                                        fx.particles[p].scale, fx.particles[p].regionSpanU,
                                        fx.particles[p].rotation);
                            }
                        }
                    }
                }
            }
        }

        if (backgroundTexture != null) {
            gameRenderer.startPack(POOL_BUFFER_SIZE_TINY, backgroundTexture, GameAssets.particleShader);

            float alphaMod = 1.0F;
            // Mode 8 draws the ball at 40% of its alpha; every other mode uses full alpha.
            if (menuMode == 2) {
                alphaMod = 1.0F;
            } else if (menuMode == 8) {
                alphaMod = 0.4F;
            }

            // ball is not null-checked, so it must be assigned whenever backgroundTexture is set.
            for (int i = 0; i < ball.particleCount; ++i) {
                if (ball.particles[i].life > 0.0F) {
                    tempVector.x = ball.particles[i].position.x;
                    tempVector.y = ball.particles[i].position.y;
                    tempVector.z = ball.particles[i].position.z;

                    tempColor.set(ball.particles[i].color);
                    tempColor.a *= alphaMod;

                    gameRenderer.addPoint(tempVector, tempColor, ball.particles[i].regionU,
                            ball.particles[i].regionV, ball.particles[i].scale,
                            ball.particles[i].regionSpanU, ball.particles[i].rotation);
                }
            }
        }

        // The mode check is tested first, so dashItem is only dereferenced in mode 8 and may be
        // null in other modes.
        if (menuMode == 8 && !dashItem.complete && dashItem.particleCount > 0) {
            gameRenderer.startPack(POOL_BUFFER_SIZE_SMALL, GameAssets.starsTexture, GameAssets.particleShader);

            for (int i = 0; i < dashItem.particleCount; ++i) {
                if (dashItem.particles[i].life > 0.0F) {
                    tempVector.x = dashItem.particles[i].position.x;
                    tempVector.y = dashItem.particles[i].position.y;
                    tempVector.z = dashItem.particles[i].position.z;

                    gameRenderer.addPoint(tempVector, dashItem.particles[i].color,
                            dashItem.particles[i].regionU, dashItem.particles[i].regionV,
                            dashItem.particles[i].scale, dashItem.particles[i].regionSpanU,
                            dashItem.particles[i].rotation);
                }
            }
        }

        gameRenderer.end();
    }

    /**
     * Indices past the three stored entries fall back to 2; a negative index throws.
     */
    private int getZValue(int index) {
        if (index < colorIndices.length) {
            return colorIndices[index];
        }

        return 2;
    }

    /**
     * activeSlot must index skinViews and stay below 31 for the bit shifts; the initial -1 would
     * fail on the array access.
     */
    private void releaseSlot() {
        WarlockGame.logSkinReady(activeSlot);
        SaveData.skinBits.setBits(1 << activeSlot);

        ActionScheduler view = SaveData.skinViews[activeSlot];
        view.pauseGate.setOne();

        int waitTime = view.cycleCounter.getCount();

        // In mode 6 the slot is paid for with its cycle count, and alphaValue drops by the same
        // amount as the coins.
        if (SaveData.skinViews[activeSlot].mode == 6) {
            SaveData.coins.add(-waitTime);
            alphaValue -= (float) waitTime;
        }

        // Effect positions are swapped using the old current skin, so this has to run before
        // currentSkin is overwritten below.
        if (effects != null && effects[SaveData.currentSkin.getValue()] != null &&
                effects[activeSlot] != null) {
            effects[SaveData.currentSkin.getValue()].positionWide();
            effects[activeSlot].positionCompact();
        }

        SaveData.currentSkin.setValue(activeSlot);

        int mask = 1 << activeSlot;
        // The test keeps the XOR from setting the bit when it was already clear.
        if ((pressedMask & mask) != 0) {
            pressedMask ^= mask;
        }

        int slotCount = SaveData.skinViews.length;

        // All views are refreshed because changing the current skin can change how each one shows.
        for (int i = 0; i < slotCount; ++i) {
            SaveData.skinViews[i].update();
        }

        SaveData.dirty = true;
        SaveData.changed = true;
    }

    private boolean isTimeUp() {
        long elapsed = System.currentTimeMillis() - startTime2;
        // Durations are in seconds and the elapsed time in milliseconds; equality does not count
        // as time up.
        return (WarlockGame.minDuration + WarlockGame.extraDuration) * 1000L < elapsed;
    }

    private void reloadLevel() {
        state = previousState;

        // Reload the player only when the selected skin changed
        if (bestScore != SaveData.currentSkin.getValue()) {
            bestScore = SaveData.currentSkin.getValue();

            if (player != null) {
                player.loadConfig(SaveData.getCurrentSkinPath());
                player.parentIndex = SaveData.currentSkin.getValue();
                player.state = 0;
                // Loading is completed before updateBounds so the bounds come from the newly
                // loaded skin.
                GameAssets.assetManager.finishLoading();
                player.updateBounds();
                WarlockGame.logSkinSelect();
            }
        }
    }

    private void adjustZoom(boolean penalty) {
        World.resetEffectPools();

        int distance = World.phase;
        World.shakeIntensity = 0.0F;

        if (penalty) {
            // The streak is saved before it is reset, so the last win streak survives the loss.
            if (SaveData.winStreak.isPositive()) {
                SaveData.lastWinStreak = SaveData.winStreak.getValue();
                SaveData.winStreak.reset();
            }

            SaveData.lostStreak.increment();
            SaveData.winLostFactor.decrement();
            SaveData.fpsMean.addValue(-1.0F);
            // Each loss lowers tint by 0.2 down to 0.1 and raises brightness by 0.25 up to 2.85;
            // from 1.0 and 1.0, five losses give tint 0.1 and brightness 2.25.
            World.tintScale = World.tintScale - 0.2F;
            World.brightness = World.brightness + 0.25F;

            if (World.tintScale < 0.1F) {
                World.tintScale = 0.1F;
            }

            if (World.brightness > 2.85F) {
                World.brightness = 2.85F;
            }

            float a = World.tintScale;
            float b = World.brightness;
            OrthographicCamera cam = WarlockGame.hudCamera;
        } else {
            SaveData.winStreak.increment();

            if (SaveData.lostStreak.isPositive()) {
                SaveData.lastLostStreak = SaveData.lostStreak.getValue();
                SaveData.lostStreak.reset();
            }

            SaveData.winLostFactor.increment();
            SaveData.fpsMean.addValue(1.0F);

            // On a win, tint rises 0.15 per step toward 1.0 during the first three days and toward
            // 1.25 after that, never past the target. A tint already above the target is left
            // unchanged.
            float target = SaveData.daysCounter.getValue() < 3 ? 1.0F : 1.25F;
            float current;

            if (World.tintScale < target) {
                current = World.tintScale;
                World.tintScale = current + 0.15F;

                if (World.tintScale > target) {
                    World.tintScale = target;
                }
            }

            // Brightness falls 0.2 per win but never below 1.0.
            if (World.brightness > 1.0F) {
                current = World.brightness;
                World.brightness = current - 0.2F;

                if (World.brightness < 1.0F) {
                    World.brightness = 1.0F;
                }
            }

            float a = World.tintScale;
            float b = World.brightness;
            OrthographicCamera cam = WarlockGame.hudCamera;
        }

        SaveData.winStreak.getValue();
        SaveData.lostStreak.getValue();
        SaveData.winLostFactor.getValue();
        SaveData.fpsMean.getMean();
    }

    private void refreshBounds() {
        SaveData.lastScore.copyFrom(SaveData.score);

        if (SaveData.bestDayScore.getValue() < SaveData.lastScore.getValue()) {
            SaveData.bestDayScore.copyFrom(SaveData.lastScore);
        }

        // paused marks a new all-time best; a tie with the best score does not count.
        if (SaveData.bestScore.getValue() < SaveData.lastScore.getValue()) {
            SaveData.bestScore.copyFrom(SaveData.lastScore);
            paused = true;
        } else {
            paused = false;
        }
    }

    @Override
    public void dispose() {
        // Fields are nulled after disposal so a second dispose call skips them.
        if (shapeRenderer != null) {
            shapeRenderer.dispose();
            shapeRenderer = null;
        }

        if (gameRenderer != null) {
            gameRenderer.dispose();
            gameRenderer = null;
        }

        synchronized (WarlockGame.gameLock) {
            if (audioHandle != null) {
                WarlockGame.handleManager.c(audioHandle);
                audioHandle = null;
            }
        }

        World.clearWorld();
    }

    @Override
    public void update() {
        if (menuMode == 6 && !WarlockGame.debugMode) {
            // With elapsedSeconds 1 the target is 5.55; from 2 seconds on it falls below 5.0 and
            // is set to 4.25.
            float target = GAME_SPEED_SLOWDOWN - (float) elapsedSeconds;
            if (target < GAME_SPEED_HIGHSCORE) {
                target = 4.25F;
            }

            // deltaY is only ever raised, so that it stays no more than 1.0 below the target.
            float diff = target - deltaY;
            if (diff > 1.0F) {
                deltaY = target - 1.0F;
            }
        }
    }

    @Override
    public void resume() {
        // Only states 3 and 4 are restored; resuming from any other state keeps the current state.
        if (state == 3 || state == 4) {
            state = previousState;
            previousState = 0;
        }
    }

    @Override
    public boolean onBackPressed() {
        if (state == 11) {
            reloadLevel();
        }

        return true;
    }

    @Override
    public void onResize() {
        if (WarlockGame.screenInfo.getWidth() == 1920 && state == 6) {
            GameAssets.playTick();
            GameAssets.resumeSounds();
            state = 5;
        }
    }

    @Override
    public void processPendingAction() {
        OrthographicCamera cam = WarlockGame.hudCamera;
        // The queued action is read and cleared in one step. A zero, including when nothing was
        // queued, runs the second-chance branch.
        int action = counter.getAndSet(0);

        if (action == 0) {
            player.reset();
            WarlockGame.onGameStart("second chance");
            GameAssets.resumeSounds();
            menuMode = 2;
            ballSequence.increment();
            paused = false;
        } else if (action == 1) {
            startTime2 = System.currentTimeMillis();
            // Two grants totalling 500 coins, mirrored in alphaValue.
            SaveData.coins.add(125);
            SaveData.coins.add(375);
            alphaValue += 125.0F;
            alphaValue += 375.0F;

            handleTouches();

            SaveData.dirty = true;
            SaveData.changed = true;
        } else {
            SaveData.skinViews[activeSlot].delayTimer.getCount();
            SaveData.skinViews[activeSlot].offsetTimer.setStart(System.currentTimeMillis());
            int cycleTime = SaveData.skinViews[activeSlot].cycleCounter.getCount();

            // The slot is released only when its cycle count is within the delay; otherwise only
            // the offset timer is restarted.
            if (cycleTime <= SaveData.skinViews[activeSlot].delayTimer.getDelayMillis()) {
                SaveData.skinViews[activeSlot].activeGate.setOne();
                releaseSlot();
            }
        }

        // These flags are cleared after every branch, so input unlocks whatever action ran.
        busy = false;
        actionQueued = false;
        WarlockGame.inputLocked = false;
    }


    static {
        // The scratch vector and colour are shared by all instances and overwritten for each drawn
        // point.
        tempVector = new MutableVector3(0.0F, 0.0F, 0.0F);
        tempColor = new Color();
    }
}
