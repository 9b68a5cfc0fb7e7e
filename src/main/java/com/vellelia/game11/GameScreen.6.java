package com.vellelia.game11;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Rectangle;
import core.GameApp;
import geometry.MutableVector3;
import app.graphics.RenderContext;
import app.graphics.Scene;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A single scene driven by a state machine. state selects loading, play, break and skin screens,
 * and in state 5 menuMode selects the play and result phases. onTick returns true only from states
 * 5 and 11.
 */
public class GameScreen extends Scene {
    private static final String[] gameTitles = {"Stack Ball", "Rise On Top", "Tank Combat : Iron Forces Battlezone",
            "Gunner : Space Defender", "www.examplegames.example"};
    private static final MutableVector3 tempVectorA = new MutableVector3();
    private float stateTime;
    private float animProgress;
    private int state = 1;
    private int previousState = 0;
    private int counterA = 0;
    private int menuMode = 0;
    private Rectangle bannerBounds;
    private Rectangle bottomBounds2;
    private float cameraOffset = 0.0f;
    private float cameraPitch = -26.528019f;
    private MutableVector3 cameraPosition = new MutableVector3(0.0f, 2.359739f, -1.2434652f);
    private MutableVector3 cameraTarget = new MutableVector3(0.0f, -0.52268726f, 0.0f);
    private BobbingActor player = null;
    private RenderContext currentScreen = null;
    private boolean paused = false;
    private int elapsedSeconds = 0;
    private long startTime = 0;
    private long adTimer = 0;
    private MaskedValues.MaskedInt ballSequence = new MaskedValues.MaskedInt(47);
    private int level = 1;
    private int revives = 0;
    private int giftDay = 50;
    private int[] colorIndices = {0, 0, 0};
    private MaskedValues.MaskedInt attemptWindow = new MaskedValues.MaskedInt(20);
    private int bounceCount = 0;
    private PromoBanners.PromoEntry currentLevel = null;
    private boolean firstFrame = true;
    private boolean showExtras = false;
    private float gravity = -3.35f;
    private ParticleEmitter ball = null;
    private ParticleEmitter dashItem = null;
    private SpriteRenderer.Oscillator ballParams = new SpriteRenderer.Oscillator(-10.0f, 10.0f, 600.0f, 0.0f, -1);
    private SpriteRenderer.Oscillator flashAnim = new SpriteRenderer.Oscillator(0.0f, 0.4f, 1.0f, 0.0f, 2);
    private SpriteRenderer.Oscillator bounce = new SpriteRenderer.Oscillator(0.0f, 10.0f, 25.0f, 0.0f, -1);
    private int activeSlot = -1;
    private boolean anyPressed = false;
    private float cooldown = 0.0f;
    private SpriteRenderer.Oscillator scaleTween = new SpriteRenderer.Oscillator(-10.0f, 10.0f, 600.0f, -1);
    private static Texture backgroundTexture = null;
    private static StencilSceneView[] effects = null;
    private AtomicInteger counter = new AtomicInteger(0);
    private long startTime2 = 0;
    private int bestScore = 0;
    private boolean isTransitioning = false;
    private boolean busy = false;
    private boolean actionQueued = false;
    private long lastTapTime = 0;
    private float alphaValue = 0.0f;
    private float fadeSpeed = 0.0f;
    private float offsetY = 0.0f;
    private int titleIndex = 0;
    private float deltaY = 0.0f;

    @Override
    public boolean onTick(float delta) {
        // deltaY accumulates on every tick in every state. It is zeroed at transitions that use it
        // as a timer.
        this.deltaY += delta;
        // The promo is looked up until one is found. While findByType returns null, it is retried
        // every tick.
        if (PromoBanners.isPromoActive() && this.currentLevel == null) {
            this.currentLevel = PromoBanners.findByType(1);
            this.counterA = 2;
        }
        if (this.state == 5) {
            // Debug camera: arrow keys orbit, shift + arrows move the target.
            boolean moved = true;
            if (GameApp.input.isKeyPressed(59) && GameApp.input.isKeyPressed(19)) {
                this.cameraTarget.y += 0.5f * delta;
            } else if (GameApp.input.isKeyPressed(59) && GameApp.input.isKeyPressed(20)) {
                this.cameraTarget.y -= 0.5f * delta;
            } else if (GameApp.input.isKeyPressed(59) && GameApp.input.isKeyPressed(21)) {
                this.cameraTarget.x += 0.5f * delta;
            } else if (GameApp.input.isKeyPressed(59) && GameApp.input.isKeyPressed(22)) {
                this.cameraTarget.x -= 0.5f * delta;
            } else if (GameApp.input.isKeyPressed(19)) {
                this.cameraPitch += 10.0f * delta;
            } else if (GameApp.input.isKeyPressed(20)) {
                this.cameraPitch -= 10.0f * delta;
            } else if (GameApp.input.isKeyPressed(21)) {
                this.cameraOffset += 10.0f * delta;
            } else if (GameApp.input.isKeyPressed(22)) {
                this.cameraOffset -= 10.0f * delta;
            } else {
                moved = false;
            }
            // The orbit offset is pitched around X first and then turned around Y. Rotations do
            // not commute, so swapping these two calls changes the camera path.
            tempVectorA.set(this.cameraPosition);
            tempVectorA.rotate(this.cameraPitch, 1.0f, 0.0f, 0.0f);
            tempVectorA.rotate(this.cameraOffset, 0.0f, 1.0f, 0.0f);
            if (moved) {
                OrthographicCamera orthographicCamera = WarlockGame.orthoCamera;
                float positionX = this.cameraPosition.x;
                float targetX = this.cameraTarget.x;
            }
            // The camera sits at the target raised by the player's height plus the offset, and
            // looks at that same raised point, so the view follows the player up and down.
            WarlockGame.perspectiveCamera.position.set(this.cameraTarget.x, this.cameraTarget.y + this.player.getHeight(), this.cameraTarget.z);
            WarlockGame.perspectiveCamera.position.add(tempVectorA);
            WarlockGame.perspectiveCamera.lookAt(this.cameraTarget.x, this.cameraTarget.y + this.player.getHeight(), this.cameraTarget.z);
            // lookAt can tilt the up vector. Forcing it back to world +Y before update() keeps the
            // horizon level.
            WarlockGame.perspectiveCamera.up.x = 0.0f;
            WarlockGame.perspectiveCamera.up.y = 1.0f;
            WarlockGame.perspectiveCamera.up.z = 0.0f;
            WarlockGame.perspectiveCamera.update();
            if (GameApp.input.isButtonJustPressed(1)) {
                World.restartWorld();
                // The ball colours are derived from World.skyColor, so they are recomputed after
                // the world restarts.
                applyColorScheme();
            }
            if (this.actionQueued && this.menuMode == 2) {
                // firstFrame is never set back to true in this class, so only the first queued
                // action of this scene is swallowed. After that, a queued action releases the
                // player on every tick while the flag stays set.
                if (this.firstFrame) {
                    this.firstFrame = false;
                    this.actionQueued = false;
                } else {
                    this.player.release();
                }
            } else if (this.player.dropping && this.player.state == 3) {
                this.player.dropping = false;
            }
            World.updateWorld(delta, this.currentScreen);
            // The ball emitter stays a fixed 3.35 units below the player's current height.
            this.ball.position.y = this.gravity + this.player.getHeight();
            this.ball.update(delta);
            if (2 == this.menuMode) {
                this.stateTime += delta;
                if (this.player.state > 7) {
                    this.actionQueued = false;
                    this.menuMode = 4;
                    // Integer percentage, truncated: 7 sparks of 20 collisions gives 35. This
                    // needs collisionCount above zero.
                    WarlockGame.onGameFail((World.sparkCount * 100) / World.collisionCount, World.sparkCount, this.stateTime);
                    adjustZoom(true);
                    WarlockGame.showAd(true);
                }
                // Completion is checked after failure, so if both happen in one tick, mode 8
                // overwrites mode 4.
                if (World.playerSegmentBase == World.objects.size()) {
                    if (SaveData.soundOn && GameAssets.magicSound != null) {
                        GameAssets.magicSound.play(1.0f, 0.5f, 0.0f);
                    }
                    this.menuMode = 8;
                    WarlockGame.onGameComplete(this.stateTime);
                    adjustZoom(false);
                    refreshBounds();
                    OrthographicCamera orthographicCamera = WarlockGame.orthoCamera;
                    // Difficulty only adapts after stage 4. On a win streak the step is added and
                    // diskDifficulty is clamped to [-2, 2], with the step reset at either bound.
                    // On a loss streak the step is scaled by 0.85 per lost round and only the
                    // lower bound is enforced. For example, a step of -0.2 with lastLostStreak 3
                    // adds -0.51.
                    if (SaveData.stage.getValue() > 4) {
                        if (SaveData.winStreak.getValue() > 1) {
                            // A negative step is dropped after more than three wins in a row.
                            if (SaveData.winStreak.getValue() > 3 && SaveData.defaultDifficulty.getValue() < 0.0f) {
                                SaveData.defaultDifficulty.reset();
                            }
                            float difficulty = SaveData.diskDifficulty.add(SaveData.defaultDifficulty.getValue());
                            if (difficulty > 2.0f) {
                                SaveData.diskDifficulty.setValue(2.0f);
                                SaveData.defaultDifficulty.reset();
                            } else if (difficulty < -2.0f) {
                                SaveData.diskDifficulty.setValue(-2.0f);
                                SaveData.defaultDifficulty.reset();
                            }
                        } else if (SaveData.lastLostStreak > 1) {
                            // A positive step is dropped when losing.
                            if (SaveData.defaultDifficulty.getValue() > 0.0f) {
                                SaveData.defaultDifficulty.reset();
                            }
                            if (SaveData.diskDifficulty.add(SaveData.defaultDifficulty.getValue() * 0.85f * SaveData.lastLostStreak) < -2.0f) {
                                SaveData.diskDifficulty.setValue(-2.0f);
                                SaveData.defaultDifficulty.reset();
                            }
                        }
                    }
                    SaveData.diskDifficulty.getValue();
                    SaveData.diskDifficulty.getValue();
                    SaveData.defaultDifficulty.getValue();
                    this.actionQueued = false;
                    // The finish burst starts at the player, raised by 30% of the emitter height.
                    // delayedStart is cleared so mode 8 updates the burst until it runs out.
                    this.dashItem.position.set(this.player.getPosition());
                    this.dashItem.position.y += this.dashItem.size.y * 0.3f;
                    this.dashItem.remainingTime = 2.2f;
                    this.dashItem.delayedStart = false;
                    this.dashItem.complete = true;
                    this.dashItem.spawn(550);
                }
                if (!WarlockGame.adShowing) {
                    // FPS samples are skipped while an ad is on screen. Each sample is weighted by
                    // twice the frame time.
                    WarlockGame.frameRateTracker.addSample(GameApp.graphics.getFramesPerSecond(), 2.0f * delta);
                }
            } else if (3 == this.menuMode) {
                if (this.actionQueued) {
                    this.menuMode = 2;
                    this.busy = false;
                    this.actionQueued = false;
                }
            } else if (4 == this.menuMode) {
                // A revive is offered only while attemptWindow is 20 or less. State 1 sets it to
                // 21 minus one per active bonus, and each counted revive adds one. With no bonus
                // it stays at 21, so no revive is offered. With two bonuses it starts at 19, which
                // allows two counted revives.
                if (SaveData.score.getValue() != 0 && 21 > this.attemptWindow.getValue()) {
                    this.menuMode = 5;
                    this.attemptWindow.getValue();
                    if (WarlockGame.screenWidth.getValue() == 1920 && this.revives == 0) {
                        OrthographicCamera orthographicCamera = WarlockGame.orthoCamera;
                    } else if (getZValue(this.revives) == 3 && WarlockGame.dayIndex == this.giftDay) {
                        OrthographicCamera orthographicCamera = WarlockGame.orthoCamera;
                    } else if (getZValue(this.revives) == 2 && WarlockGame.dayIndex == this.level) {
                        OrthographicCamera orthographicCamera = WarlockGame.orthoCamera;
                    } else if (getZValue(this.revives) == 1 && SaveData.daysCounter.isDayZero()) {
                        OrthographicCamera orthographicCamera = WarlockGame.orthoCamera;
                    } else {
                        OrthographicCamera orthographicCamera = WarlockGame.orthoCamera;
                    }
                    this.deltaY = 0.0f;
                } else if (WarlockGame.isRewardedAvailable()) {
                    this.menuMode = 6;
                    this.deltaY = 0.0f;
                    WarlockGame.logSecondChance();
                    OrthographicCamera orthographicCamera = WarlockGame.orthoCamera;
                } else {
                    this.menuMode = 7;
                    this.elapsedSeconds++;
                    this.ballSequence.setValue(47);
                    WarlockGame.logAdNotReady(1);
                    WarlockGame.onGameStart("restart");
                    refreshBounds();
                    OrthographicCamera orthographicCamera = WarlockGame.orthoCamera;
                    // The score is kept in startTime before it is cleared below.
                    this.startTime = SaveData.score.getValue();
                    SaveData.score.setValue(-6L);
                    SaveData.score.add(6L);
                    SaveData.save();
                }
            } else if (5 == this.menuMode) {
                if (!this.busy && this.actionQueued) {
                    this.player.reset();
                    this.attemptWindow.getValue();
                    // Keep this branch order the same as in mode 4 above, so the tag sent here
                    // matches the option that was offered.
                    if (WarlockGame.screenWidth.getValue() == 1920 && this.revives == 0) {
                        WarlockGame.onGameStart("revive_premium");
                    } else if (getZValue(this.revives) == 3 && WarlockGame.dayIndex == this.giftDay) {
                        WarlockGame.onGameStart("revive_notify_gift_01");
                    } else if (getZValue(this.revives) == 2 && WarlockGame.dayIndex == this.level) {
                        WarlockGame.onGameStart("revive_notify_day1");
                    } else if (getZValue(this.revives) == 1 && SaveData.daysCounter.isDayZero()) {
                        WarlockGame.onGameStart("revive_day0");
                    } else {
                        WarlockGame.onGameStart("revive_daily");
                    }
                    WarlockGame.adShowing = false;
                    GameAssets.resumeSounds();
                    this.menuMode = 2;
                    // On a positive stage, the first two revives (bounceCount 0 and 1) are free:
                    // they neither raise attemptWindow nor count toward revives.
                    if (SaveData.stage.isPositive() && this.bounceCount <= 1) {
                        this.bounceCount++;
                    } else {
                        this.attemptWindow.increment();
                        this.revives++;
                    }
                    this.paused = false;
                    this.busy = false;
                    this.actionQueued = false;
                }
            } else if (6 == this.menuMode) {
                // The countdown shrinks by a second for each earlier game over reached without a
                // rewarded offer, and never goes below 4.25. For elapsedSeconds 0, 1 and 2 it
                // gives 6.55, 5.55 and then 4.25. deltaY was zeroed on entry, so it measures the
                // time spent in this mode.
                float f10 = 6.55f - this.elapsedSeconds;
                if (f10 < 5.0f) {
                    f10 = 4.25f;
                }
                if (f10 - this.deltaY < 0.0f) {
                    this.menuMode = 7;
                    OrthographicCamera orthographicCamera = WarlockGame.orthoCamera;
                    this.startTime = SaveData.score.getValue();
                    refreshBounds();
                    SaveData.score.setValue(-6L);
                    SaveData.score.add(6L);
                    SaveData.save();
                } else if (!this.busy && this.actionQueued) {
                    this.busy = false;
                    this.actionQueued = false;
                    this.counter.set(0);
                    WarlockGame.logProgress(0);
                }
            } else if (7 == this.menuMode) {
                this.bounce.advance(delta);
                if (!this.busy && this.actionQueued) {
                    SaveData.winStreak.getValue();
                    OrthographicCamera orthographicCamera = WarlockGame.orthoCamera;
                    SaveData.lostStreak.getValue();
                    SaveData.winLostFactor.getValue();
                    // Replaying the same level rewinds the player to the first removable segment.
                    // Objects from firstRemovableIndex on must be WheelParticles, and object 0
                    // must be the BobbingActor, or these casts throw.
                    World.playerSegmentBase = World.firstRemovableIndex;
                    World.sparkCount = 0;
                    int size = World.objects.size();
                    for (int i6 = World.firstRemovableIndex; i6 < size; i6++) {
                        ((WheelParticles) World.objects.get(i6)).reset();
                    }
                    ((BobbingActor) World.objects.get(0)).reset();
                    // The score is written as -6 and then 6 is added, leaving a net of 0.
                    SaveData.score.setValue(-6L);
                    SaveData.score.add(6L);
                    SaveData.spareCounter.copyFrom(SaveData.spareCounter2);
                    SaveData.save();
                    WarlockGame.onGameStart("restart");
                    WarlockGame.adShowing = false;
                    GameAssets.resumeSounds();
                    this.menuMode = 2;
                    this.paused = false;
                    this.showExtras = false;
                    this.bounce.setValue(0.0f);
                    this.flashAnim.setValueAndRepeats(0.0f, 2);
                    this.busy = false;
                    this.actionQueued = false;
                    OrthographicCamera camera = WarlockGame.orthoCamera;
                    this.stateTime = 0.0f;
                    int i8 = this.titleIndex + 1;
                    this.titleIndex = i8;
                    if (i8 >= gameTitles.length) {
                        this.titleIndex = 0;
                    }
                    startAdFlow();
                }
            } else if (8 == this.menuMode) {
                // Mode 9 begins once the burst has no live particles, or if it never started.
                if (!this.dashItem.delayedStart) {
                    this.dashItem.update(delta);
                }
                if (this.dashItem.delayedStart || this.dashItem.getActiveCount() == 0) {
                    this.menuMode = 9;
                    this.actionQueued = false;
                    this.dashItem.reset();
                    this.dashItem.delayedStart = true;
                    OrthographicCamera orthographicCamera = WarlockGame.orthoCamera;
                    this.stateTime = 0.0f;
                    // Coins are credited at once. alphaValue and fadeSpeed only drive the
                    // on-screen count-up. The rate is the amount divided by 1.16 per second, so 58
                    // coins count up at 50 per second and finish in about 1.16 seconds.
                    this.alphaValue = SaveData.coins.getValue();
                    this.fadeSpeed = World.numberPool.getValue();
                    this.offsetY = this.fadeSpeed / 1.16f;
                    SaveData.coins.add(World.numberPool.getValue());
                    if (handleTouches() && SaveData.soundOn && GameAssets.dingSound != null) {
                        GameAssets.dingSound.play(1.5f, 1.0f, 0.0f);
                    }
                    WarlockGame.showAd(true);
                }
            } else if (9 == this.menuMode) {
                this.bounce.advance(delta);
                if (this.fadeSpeed > 0.0f) {
                    this.ballParams.advance(delta);
                    // The step is capped at what is left, so the count lands exactly on the final
                    // total.
                    float min = Math.min(this.offsetY * delta, this.fadeSpeed);
                    float previous = this.alphaValue;
                    float sum = previous + min;
                    this.alphaValue = sum;
                    this.fadeSpeed -= min;
                    // The tick plays when the whole part of the shown count changes. If several
                    // whole coins pass in one frame, it still plays only once.
                    if ((int) previous != (int) sum && SaveData.soundOn && GameAssets.tickSound != null) {
                        GameAssets.tickSound.play(0.85f, 2.0f, 0.0f);
                    }
                }
                if (this.anyPressed) {
                    this.flashAnim.advance(delta);
                }
                if (this.actionQueued && !this.busy) {
                    // A selection made on the result screen leads to the skin screen (state 11).
                    // Otherwise the next level is built (state 1). previousState is set here so
                    // that the break in states 3 and 4 returns here.
                    boolean handled;
                    if (!this.anyPressed) {
                        this.state = 1;
                        handled = false;
                    } else {
                        this.previousState = 1;
                        this.state = 11;
                        WarlockGame.requestRewarded(0);
                        this.bestScore = SaveData.currentSkin.getValue();
                        this.anyPressed = false;
                        // activeSlot is only seeded the first time. Later visits keep the last
                        // choice.
                        if (this.activeSlot < 0) {
                            this.activeSlot = this.bestScore;
                        }
                        if (effects != null) {
                            for (StencilSceneView effect : effects) {
                                effect.release();
                            }
                        }
                        handled = true;
                    }
                    this.menuMode = 0;
                    this.actionQueued = false;
                    this.showExtras = false;
                    this.bounce.setValue(0.0f);
                    this.flashAnim.setValueAndRepeats(0.0f, 2);
                    int i7 = this.titleIndex + 1;
                    this.titleIndex = i7;
                    if (i7 >= gameTitles.length) {
                        this.titleIndex = 0;
                    }
                    // When the rating prompt is still pending and nothing else took this exit,
                    // every (likeInterval + 1)th result opens state 8.
                    if (!SaveData.likeRated && !handled) {
                        if (SaveData.likeInterval > 0) {
                            SaveData.likeInterval--;
                        } else {
                            this.state = 8;
                            GameAssets.suppressSound();
                            handled = true;
                        }
                    }
                    if (!handled && WarlockGame.restartPending) {
                        startAdFlow();
                    }
                }
            } else if (this.actionQueued) {
                this.menuMode = 2;
            } else {
                this.menuMode = 1;
            }
            return true;
        } else if (this.state == 2) {
            // AssetManager.update(1) spends at most about a millisecond loading and returns true
            // only when everything is loaded. This state therefore repeats each tick until loading
            // finishes.
            if (GameAssets.assetManager.update(1)) {
                int phase = World.phase;
                int loadState = SaveData.loadState;
                if (GameAssets.frameBuffer != null) {
                    GameAssets.frameBuffer.dispose();
                    GameAssets.frameBuffer = null;
                    GameAssets.defaultSize = 2048;
                }
                SaveData.winStreak.getValue();
                OrthographicCamera orthographicCamera = WarlockGame.orthoCamera;
                SaveData.lostStreak.getValue();
                SaveData.winLostFactor.getValue();
                SaveData.fpsMean.getMean();
                Arrays.toString(SaveData.fpsMean.getWindowValues());
                if (!GameAssets.assetsReady) {
                    GameAssets.gameScreen.load();
                    GameAssets.assetsReady = true;
                }
                for (int i9 = 0; i9 < World.objects.size(); i9++) {
                    World.objects.get(i9).updateBounds();
                }
                World.phase = 4;
                applyColorScheme();
                if (this.ball != null) {
                    // The emitter and all its particles are shifted by the same amount, so the
                    // particles keep their layout relative to the new origin.
                    float f11 = this.gravity - this.ball.position.y;
                    this.ball.position.y = this.gravity;
                    for (int i10 = 0; i10 < this.ball.particles.length; i10++) {
                        this.ball.particles[i10].position.y += f11;
                    }
                }
                // Seven one-second warm-up steps fill the emitter, so it already looks running on
                // the first visible frame.
                this.ball.update(1.0f);
                this.ball.update(1.0f);
                this.ball.update(1.0f);
                this.ball.update(1.0f);
                this.ball.update(1.0f);
                this.ball.update(1.0f);
                this.ball.update(1.0f);
                backgroundTexture = null;
                // nextInt(7) yields 0 to 6. Two of the textures use a longer lifeMin than the
                // rest, and all values scale with scaleFactor.
                switch (SpriteRenderer.random.nextInt(7)) {
                    case 0:
                        backgroundTexture = GameAssets.particle04Texture;
                        this.ball.lifeMin = WarlockGame.scaleFactor * 20.0f;
                        break;
                    case 1:
                        backgroundTexture = GameAssets.particle05Texture;
                        this.ball.lifeMin = WarlockGame.scaleFactor * 20.0f;
                        break;
                    case 2:
                        backgroundTexture = GameAssets.particle06Texture;
                        this.ball.lifeMin = WarlockGame.scaleFactor * 20.0f;
                        break;
                    case 3:
                        backgroundTexture = GameAssets.particle07Texture;
                        this.ball.lifeMin = WarlockGame.scaleFactor * 20.0f;
                        break;
                    case 4:
                        backgroundTexture = GameAssets.particle08Texture;
                        this.ball.lifeMin = WarlockGame.scaleFactor * 29.0f;
                        break;
                    case 5:
                        backgroundTexture = GameAssets.particle09Texture;
                        this.ball.lifeMin = WarlockGame.scaleFactor * 21.0f;
                        break;
                    case 6:
                        backgroundTexture = GameAssets.particle10Texture;
                        this.ball.lifeMin = WarlockGame.scaleFactor * 29.0f;
                        break;
                    default:
                        backgroundTexture = GameAssets.particle07Texture;
                        this.ball.lifeMin = WarlockGame.scaleFactor * 20.0f;
                        break;
                }
                if (effects != null) {
                    // This assumes effects holds at least skinCount entries.
                    for (int i11 = 0; i11 < SaveData.skinCount; i11++) {
                        if (effects[i11] != null && effects[i11].isReady()) {
                            effects[i11].finishLoad();
                        }
                    }
                }
                System.currentTimeMillis();
                long lastTimeStamp = WarlockGame.lastTimeStamp;
                OrthographicCamera camera = WarlockGame.orthoCamera;
                this.deltaY = 0.0f;
                this.state = 5;
                WarlockGame.adShowing = false;
            }
            return false;
        } else if (this.state == 1) {
            ((DecalManager) this.currentScreen).resetPool();
            // The first pass creates the player from a fresh world. Later passes rebuild the world
            // and reuse the same actor.
            if (this.player != null) {
                WarlockGame.onGameStart("next");
                World.buildWorld(true);
                this.player.reset();
                OrthographicCamera orthographicCamera = WarlockGame.orthoCamera;
            } else {
                WarlockGame.onGameStart("new");
                this.player = (BobbingActor) World.buildWorld(false);
                OrthographicCamera orthographicCamera = WarlockGame.orthoCamera;
            }
            SaveData.spareCounter.copyFrom(SaveData.spareCounter2);
            World.resetEffectPools();
            int phase = World.phase;
            World.shakeIntensity = 0.0f;
            // numberPool is set to -6 and then 6 is added, for a net of 0.
            World.numberPool.setValue(-6);
            World.numberPool.add(6);
            this.adTimer = SaveData.stage.getValue();
            this.ballSequence.setValue(47);
            this.revives = 0;
            this.attemptWindow.setValue(21);
            int index = 0;
            // Each active bonus takes one attempt off the window and records its kind in
            // colorIndices, in this order, at most three. A 1920 width plus the gift day gives [0,
            // 3, …] and a window of 19.
            if (WarlockGame.screenWidth.getValue() == 1920) {
                this.attemptWindow.decrement();
                this.colorIndices[0] = 0;
                index = 1;
            }
            if (WarlockGame.dayIndex == this.giftDay) {
                this.attemptWindow.decrement();
                this.colorIndices[index] = 3;
                index++;
            }
            if (SaveData.daysCounter.isDayZero() || SaveData.dayInRowCounter.isActive() || WarlockGame.dayIndex == this.level) {
                this.attemptWindow.decrement();
                // The third slot records 1 on day zero and 2 for the other two conditions.
                this.colorIndices[index] = SaveData.daysCounter.isDayZero() ? 1 : 2;
            }
            this.state = 2;
            return false;
        } else if (this.state == 11) {
            if (effects != null) {
                for (int i12 = 0; i12 < SaveData.skinCount; i12++) {
                    if (effects[i12] != null) {
                        effects[i12].update(delta);
                    }
                }
            }
            // scaleTween only advances while the cooldown is still running.
            if (this.cooldown > 0.0f) {
                this.cooldown -= delta;
                this.scaleTween.advance(delta);
            }
            return true;
        } else if (this.state == 3) {
            // After 0.85 s the scene moves to state 4 and stamps the time. State 4 then returns to
            // previousState after 1.5 s of wall-clock time.
            if (this.deltaY > 0.85f) {
                this.deltaY = 0.0f;
                this.state = 4;
                this.lastTapTime = System.currentTimeMillis();
                WarlockGame.onBreakTimeout();
            }
            return false;
        } else if (this.state == 4) {
            if (System.currentTimeMillis() - this.lastTapTime > 1500) {
                this.state = this.previousState;
                this.previousState = 0;
            }
            return false;
        } else if (this.state == 10) {
            this.animProgress -= delta;
            return false;
        } else if (this.state != 0) {
            return false;
        } else {
            // State 0 restarts the timer and hands over to state 1, which builds the world.
            this.deltaY = 0.0f;
            this.state = 1;
            return false;
        }
    }

    /**
     * On a bright sky, where the channels add up to more than 2.56 (for example 0.9 each, giving
     * 2.7), particles start 0.25 darker than the sky and fade to 0.45 darker. Otherwise they start
     * 0.15 lighter and fade to white. In both cases the end alpha is 0, so particles vanish as
     * they age.
     */
    void applyColorScheme() {
        this.ball.startColors[0].a = 0.6f;
        float red = World.skyColor.r;
        float green = World.skyColor.g;
        float blue = World.skyColor.b;
        if (red + green + blue > 2.56f) {
            this.ball.startColors[0].r = red - 0.25f;
            this.ball.startColors[0].g = green - 0.25f;
            this.ball.startColors[0].b = blue - 0.25f;
            this.ball.endColors[0].a = 0.0f;
            this.ball.endColors[0].r = World.skyColor.r - 0.45f;
            this.ball.endColors[0].g = World.skyColor.g - 0.45f;
            this.ball.endColors[0].b = World.skyColor.b - 0.45f;
        } else {
            this.ball.startColors[0].r = red + 0.15f;
            this.ball.startColors[0].g = green + 0.15f;
            this.ball.startColors[0].b = blue + 0.15f;
            this.ball.endColors[0].a = 0.0f;
            this.ball.endColors[0].r = 1.0f;
            this.ball.endColors[0].g = 1.0f;
            this.ball.endColors[0].b = 1.0f;
        }
    }

    @Override
    public void onPause() {}

    @Override
    public void onResume() {}
}
