package com.vellelia.game11;

import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import geometry.MutableVector3;
import app.graphics.Scene;

public class GameScreen extends Scene {
  
    /**
     * The three arrays are parallel and indexed by titleIndex, so they must keep the same length
     * and order; the last entry of each is the website rather than a store listing.
     */
    private static final String[] gameTitles = new String[]{
        "Stack Ball",
        "Rise On Top",
        "Tank Combat : Iron Forces Battlezone",
        "Gunner : Space Defender",
        "www.studio.example"
    };

    private static final String[] marketUrls = new String[]{
        "market://details?id=com.example.stack.breaker",
        "market://details?id=com.example.rise.on.top",
        "market://details?id=com.example.tank.combat.future.battles",
        "market://details?id=com.example.gunner.free.space.defender.lite",
        "https://www.studio.example"
    };

    private static final String[] appStoreUrls = new String[]{
        "https://itunes.apple.com/app/apple-store/idYOUR_APP_ID_1",        
        "https://itunes.apple.com/app/apple-store/idYOUR_APP_ID_2",
        "https://itunes.apple.com/app/apple-store/idYOUR_APP_ID_3",
        "https://itunes.apple.com/app/apple-store/idYOUR_APP_ID_4",
        "https://www.studio.example"
    };

    // Opens the next promoted title's store page in turn, or the link of the pending ad slot.
    static void openLink(GameScreen o, boolean banner) {
        if (o.counterA == 0) {
            if (App.store == 0) {
                // Store entries already carry "?id=", so tracking is appended with "&"; the final
                // website entry has no query and starts one with "?".
                if (o.titleIndex < gameTitles.length - 1) {
                    if (banner) {
                        App.openUrl(marketUrls[o.titleIndex] + "&referrer=utm_source%3Dgame11%26utm_medium%3Dbanner11");
                    } else {
                        App.openUrl(marketUrls[o.titleIndex] + "&referrer=utm_source%3Dgame11%26utm_medium%3Dinter11");
                    }
                } else {
                    if (banner) {
                        App.openUrl(marketUrls[o.titleIndex] + "?utm_source=inapp-android&utm_medium=banner11x&utm_campaign=game11");
                    } else {
                        App.openUrl(marketUrls[o.titleIndex] + "?utm_source=inapp-android&utm_medium=inter11x&utm_campaign=game11");
                    }
                }
            } else {
                if (o.titleIndex < gameTitles.length - 1) {
                    if (banner) {
                        App.openUrl(appStoreUrls[o.titleIndex] + "?pt=YOUR_PROVIDER_TOKEN&ct=game11banner&mt=8");
                    } else {
                        App.openUrl(appStoreUrls[o.titleIndex] + "?pt=YOUR_PROVIDER_TOKEN&ct=game11inter&mt=8");
                    }
                } else {
                    if (banner) {
                        App.openUrl(appStoreUrls[o.titleIndex] + "?pt=YOUR_PROVIDER_TOKEN&ct=game11bannerx&mt=8");
                    } else {
                        App.openUrl(appStoreUrls[o.titleIndex] + "?pt=YOUR_PROVIDER_TOKEN&ct=game11interx&mt=8");
                    }
                }
            }
            // Advances after opening and wraps, so with five entries the sequence runs
            // 0,1,2,3,4,0.
            o.titleIndex++;
            if (o.titleIndex >= gameTitles.length) {
                o.titleIndex = 0;
            }
        } else {
            // If no slot is pending, nothing opens and counterA is left unchanged.
            AdManager2.AdSlot cl = o.currentLevel;
            if (cl != null) {
                o.counterA = 0;
                if (cl.type == 1) {
                    App.onNewGameButton(cl.buildUrl());
                    // Reads currentLevel.baseUrl before it is set to null below; swapping those
                    // lines would throw.
                    AdManager2.unregister(1, o.currentLevel.baseUrl);
                } else {
                    App.onCrossPromoButton(cl.buildUrl());
                    AdManager2.unregister(2, o.currentLevel.baseUrl);
                }
                o.currentLevel = null;
            }
        }
    }

    private static final int ddd = 600; 
    private static final int joinFlow = 10; 

    private MutableVector3 cameraPosition = new MutableVector3(0, 2.359739f, -1.2434652f); 
    private MutableVector3 cameraTarget = new MutableVector3(0, -0.52268726f, 0); 
    private float cameraPitch = -26.528019f; 
    private float cameraOffset = 0; 

    /**
     * joinFlow (10) is also stored in state, so these values must stay distinct from it.
     */
    private int state = GameScreen_ADCONTROL; 
    private static final int GameScreen_ADCONTROL = 1; 
    private static final int GameScreen_SURFACING = 3; 

    private int previousState = 0;
    private int counterA = 0;
    private float animProgress; 
    private Tween.Oscillator bounce = new Tween.Oscillator(0, 10f, 25f, 0f, -1); 
    private Tween.Oscillator scaleTween = new Tween.Oscillator(-10f, 10f, ddd, -1);

    private ShapeRenderer shapeRenderer = new ShapeRenderer();

    private int titleIndex = 0;

    private long startTime = 0;

    // Once the stage threshold is passed, picks a new-game or cross-promotion slot to show.
    private void startAdFlow() {
        // Runs only when the stage is strictly above the threshold and a break is due.
        if (GameState.stage.getValue() > App.stageThreshold.getValue() && App.isBreakDue()) {
            AdManager2.AdSlot adSlot = AdManager2.findByType(1); 
            // A slot whose slot count is nonzero has already been shown and is skipped; the
            // increment below makes each new-game slot show once.
            if (adSlot != null && adSlot.primaryImage.texture != null && adSlot.slot == 0) {
                currentLevel = adSlot;

                Assets.suppressSound();
                state = joinFlow;
                // counterA records what openLink will act on: 2 for a new-game slot, 1 for
                // cross-promotion, 0 for plain title rotation.
                counterA = 2;
                animProgress = 2;
                adSlot.slot++;
                App.onNewGameScreen(adSlot.baseUrl);
            } else { 
                // At a screen width of 1920, no cross-promotion is tried.
                if (App.screenWidth.getValue() != 1920) { 

                    if (App.randomPromo) {
                        adSlot = AdManager2.pickRandomByType(2);
                    } else {
                        adSlot = AdManager2.findByType(2);
                    }
                    // && binds tighter than ||, so the slot count and pendingAdType are checked
                    // only while an ad is showing.
                    if (adSlot != null && adSlot.primaryImage.texture != null && (!App.adShowing || App.pendingAdType <= 0 && adSlot.slot == 0)) {
                        currentLevel = adSlot;

                        Assets.suppressSound();
                        state = joinFlow;
                        counterA = 1;
                        animProgress = 1;
                        adSlot.slot++;
                        App.pendingAdType = 2;
                        if (!App.adShowing) {
                            App.logAdNotReady(0);
                        }
                        App.onCrossPromoScreen(adSlot.baseUrl);
                    } else if (!App.adShowing) {
                        state = joinFlow;
                        counterA = 0;
                        animProgress = 1;
                        App.logAdNotReady(0);
                    } else {
                        // The current state is saved before switching, and deltaY is reset so the
                        // surfacing motion starts from zero.
                        previousState = state;
                        state = GameScreen_SURFACING;
                        deltaY = 0;
                    }
                } 
            } 
        } 
    }

    private boolean anyPressed = false;
    private int pressedMask = 0;

    // Marks every skin whose view reports ready; returns true if any did.
    private boolean handleTouches() {
        boolean touched = false;
        if (GameState.skinViews != null) { 
            for (int i = 0, count = GameState.skinViews.length; i < count; i++) {
                if (GameState.skinViews[i] != null && GameState.skinViews[i].update()) {
                    App.logSkinReady(i);
                    GameState.skinBits.setBits((1 << i));
                    anyPressed = true;
                    int k = (1 << i);
                    pressedMask |= k;
                    touched = true;
                }
            }
        }
        return touched;
    }

    private float cooldown = 0f;

    private void drawButtons() {
        // Each ring grows by val on every side, so its width grows by val2; with val = 5 the
        // shadow spans x-25 and width+50, keeping it centred.
        float val = bounce.getValue();
        float val2 = val * 2;
        // At a width of 1920 the logo button is not drawn at all.
        if (App.screenWidth.getValue() != 1920) {
            App.spriteBatch.setColor(0, 0, 0, 0.25f);
            App.spriteBatch.draw(Assets.whiteCircleFilledRegion, logoBounds.x - 20 - val, logoBounds.y - 20 - val, logoBounds.width + 40 + val2, logoBounds.height + 40 + val2);

            App.spriteBatch.setColor(0, 0.45f, 0, 0.85f);
            App.spriteBatch.draw(Assets.whiteCircleFilledRegion, logoBounds.x - 1 - val, logoBounds.y - 1 - val, logoBounds.width + 2 + val2, logoBounds.height + 2 + val2);

        }

        // Batch colour persists between draws, so each group sets its tint first: translucent
        // shadow, then dark fill, then outline and icon.
        App.spriteBatch.setColor(0, 0, 0, 0.2f);
        App.spriteBatch.draw(Assets.whiteCircleFilledRegion, closeBounds.x - 15, closeBounds.y - 15, closeBounds.width + 30, closeBounds.height + 30);
        App.spriteBatch.draw(Assets.whiteCircleFilledRegion, closeBounds2.x - 15, closeBounds2.y - 15, closeBounds2.width + 30, closeBounds2.height + 30);


        App.spriteBatch.setColor(0, 0.25f, 0, 0.85f);

        App.spriteBatch.draw(Assets.whiteCircleFilledRegion, backBounds.x - 1, backBounds.y - 1, backBounds.width + 2, backBounds.height + 2);
        App.spriteBatch.draw(Assets.whiteCircleFilledRegion, closeBounds.x - 1, closeBounds.y - 1, closeBounds.width + 2, closeBounds.height + 2);
        App.spriteBatch.draw(Assets.whiteCircleFilledRegion, closeBounds2.x - 1, closeBounds2.y - 1, closeBounds2.width + 2, closeBounds2.height + 2);

        if (showExtras) {
            App.spriteBatch.draw(Assets.whiteCircleFilledRegion, gameOneBounds.x - 1, gameOneBounds.y - 1, gameOneBounds.width + 2, gameOneBounds.height + 2);

            App.spriteBatch.draw(Assets.whiteCircleFilledRegion, exitBounds2.x - 1, exitBounds2.y - 1, exitBounds2.width + 2, exitBounds2.height + 2);


            App.spriteBatch.draw(Assets.whiteCircleFilledRegion, bottomBounds.x - 1, bottomBounds.y - 1, bottomBounds.width + 2, bottomBounds.height + 2);

        }

        App.spriteBatch.setColor(1, 1, 1, 1);
        if (App.screenWidth.getValue() != 1920) {
            App.spriteBatch.draw(Assets.whiteCircleOutlinedRegion, logoBounds.x - val, logoBounds.y - val, logoBounds.width + val2, logoBounds.height + val2);

            // Icons are inset 20 on each side, so width-40 leaves a 40-pixel ring around them.
            App.spriteBatch.draw(Assets.noAdsRegion, logoBounds.x + 20 - val, logoBounds.y + 20 - val, logoBounds.width - 40 + val2, logoBounds.height - 40 + val2);

        }


        App.spriteBatch.setColor(1, 1, 1, 0.8f);
        App.spriteBatch.draw(Assets.whiteCircleOutlinedRegion, backBounds.x, backBounds.y, backBounds.width, backBounds.height);
        App.spriteBatch.draw(Assets.settingsRegion, backBounds.x + 20, backBounds.y + 20, backBounds.width - 40, backBounds.height - 40);


        App.spriteBatch.draw(Assets.whiteCircleOutlinedRegion, closeBounds.x, closeBounds.y, closeBounds.width, closeBounds.height);
        App.spriteBatch.draw(Assets.aboutRegion, closeBounds.x + 20, closeBounds.y + 20, closeBounds.width - 40, closeBounds.height - 40);

        App.spriteBatch.draw(Assets.whiteCircleOutlinedRegion, closeBounds2.x, closeBounds2.y, closeBounds2.width, closeBounds2.height);
        App.spriteBatch.draw(Assets.shareRegion, closeBounds2.x + 20, closeBounds2.y + 20, closeBounds2.width - 40, closeBounds2.height - 40);

        if (showExtras) {
            App.spriteBatch.draw(Assets.whiteCircleOutlinedRegion, gameOneBounds.x, gameOneBounds.y, gameOneBounds.width, gameOneBounds.height);
            App.spriteBatch.draw(Assets.restoreRegion, gameOneBounds.x + 20, gameOneBounds.y + 20, gameOneBounds.width - 40, gameOneBounds.height - 40);

          
                if (GameState.soundOn) {
                    App.spriteBatch.setColor(1, 1, 1, 1);
                    App.spriteBatch.draw(Assets.soundOnRegion, bottomBounds.x + 20, bottomBounds.y + 20, bottomBounds.width - 40, bottomBounds.height - 40);
                } else {
                    // A disabled toggle is drawn dimmed, and that tint also carries into the
                    // outline drawn after it.
                    App.spriteBatch.setColor(0.9f, 0.9f, 0.9f, 0.7f);
                    App.spriteBatch.draw(Assets.soundOffRegion, bottomBounds.x + 20, bottomBounds.y + 20, bottomBounds.width - 40, bottomBounds.height - 40);
                }
        
            App.spriteBatch.draw(Assets.whiteCircleOutlinedRegion, bottomBounds.x, bottomBounds.y, bottomBounds.width, bottomBounds.height);
        


            if (GameState.vibroMode == 1) {
                App.spriteBatch.setColor(1, 1, 1, 1);
                App.spriteBatch.draw(Assets.vibroOnRegion, exitBounds2.x + 20, exitBounds2.y + 20, exitBounds2.width - 40, exitBounds2.height - 40);
            } else {
                App.spriteBatch.setColor(0.9f, 0.9f, 0.9f, 0.7f);
                App.spriteBatch.draw(Assets.vibroOffRegion, exitBounds2.x + 20, exitBounds2.y + 20, exitBounds2.width - 40, exitBounds2.height - 40);
            }
            App.spriteBatch.draw(Assets.whiteCircleOutlinedRegion, exitBounds2.x, exitBounds2.y, exitBounds2.width, exitBounds2.height);
        }

    }

    private Rectangle logoBounds, backBounds, closeBounds2, closeBounds, gameOneBounds, bottomBounds, exitBounds2;

    private float deltaY = 0;
    private int elapsedSeconds = 0;
    private long adTimer = 0;
    private AdManager2.AdSlot currentLevel = null;
    private boolean showExtras = false;

}
