package com.vellelia.game11;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import geometry.MutableVector3;
import app.graphics.PieSprite;
import app.graphics.PointSpriteBatch;
import app.graphics.RenderContext;
import app.graphics.Scene;
import java.util.concurrent.atomic.AtomicInteger;
import platform.GameApp;

/**
 * Main game screen.
 *
 * <p>
 * Sets up the 3D camera, the menu and shop button layout, the particle
 * emitters and the touch input handling for the menu, popup and shop states.
 */
public class GameScreen extends Scene {

    /** Skin previews shown in the shop grid. */
    private static StencilSceneView[] effects;

    // ── Promo / cross-promo content ───────────────────────────────────────────

    /** Headline strings for each promoted title (last one is the website link). */
    private static final String[] gameTitles = {
        "Stack Ball",
        "Rise On Top",
        "Tank Combat : Iron Forces Battlezone",
        "Gunner : Space Defender",
        "www.studio.example"
    };

    /** Short taglines displayed alongside each promo title. */
    private static final String[] gameDescriptions = {
        "Hey look! Here's another fun game",
        "Hey look! Here's another fun game",
        "Hey look! Here's another fun game",
        "Hey look! Here's another fun game",
        "The home of all my games"
    };

    /** Google Play links for each promoted app. */
    private static final String[] marketUrls = {
        "market://details?id=com.example.stack.breaker",
        "market://details?id=com.example.rise.on.top",
        "market://details?id=com.example.tank.combat.future.battles",
        "market://details?id=com.example.gunner.free.space.defender.lite",
        "https://www.studio.example"
    };

    /** iOS App Store links for each promoted app. */
    private static final String[] appStoreUrls = {
        "https://itunes.apple.com/app/apple-store/idYOUR_APP_ID_1",
        "https://itunes.apple.com/app/apple-store/idYOUR_APP_ID_2",
        "https://itunes.apple.com/app/apple-store/idYOUR_APP_ID_3",
        "https://itunes.apple.com/app/apple-store/idYOUR_APP_ID_4",
        "https://www.studio.example"
    };

    /** Shared layout object reused for glyph measurement. */
    private static final GlyphLayout glyphLayout = new GlyphLayout();
    private float menuTimer;
    private float adCountdown;
    /**
     * Screen state read by the touch handlers: 5 is the menu with the game-over panel, 6 the
     * continue prompt, 7 the overlay menu, 8 and 9 the two consent steps, 10 the ad popup and 11
     * the shop. The popups return to 1.
     */
    private int state = 1;
    private int previousState = 0;
    private int popupStep = 0;
    private int endReason = 0;

    // ── Camera ────────────────────────────────────────────────────────────────
    private float cameraPitch = -26.528019f;
    private float cameraOffset = 0f;
    private MutableVector3 cameraPosition = new MutableVector3(0f, 2.359739f, -1.2434652f);
    private MutableVector3 cameraTarget = new MutableVector3(0f, -0.52268726f, 0f);

    /** Menu background. */
    private BobbingActor menuBackground = null;

    /** Shape renderer used for debug/HUD shape drawing. */
    private ShapeRenderer shapeRenderer = new ShapeRenderer();

    private RenderContext currentScreen = null;

    /** Primary gameplay point-sprite renderer. */
    private PointSpriteBatch gameRenderer = null;

    // ── Gameplay state ────────────────────────────────────────────────────────
    private boolean paused = false;
    private int elapsedSeconds = 0;
    private long startTime = 0L;

    /** Greater than zero while the bottom ad area is tappable. */
    private long adTimer = 0L;
    private MaskedValues.MaskedInt ballSequence = new MaskedValues.MaskedInt(47);

    private int level = 1;
    private int giftDay = 50;
    private int revives = 0;
    private int[] difficultySteps = {0, 0, 0};
    private MaskedValues.MaskedInt attemptWindow = new MaskedValues.MaskedInt(20);
    private int bounceCount = 0;
    private Ads.AdSlot currentLevel = null;

    /** Whether the settings column under the top-left button is open. */
    private boolean firstFrame = true;

    /** Whether the extra buttons above the game-over back button are open. */
    private boolean showExtras = false;
    private float gravity = -3.35f;
    private ParticleEmitter ball = null;
    private ParticleEmitter dashItem = null;
    private SpriteRenderer.Oscillator ballParams = new SpriteRenderer.Oscillator(-10.0f, 10.0f, 600.0f, 0.0f, -1);
    private SpriteRenderer.Oscillator flashAnim = new SpriteRenderer.Oscillator(0.0f, 0.4f, 1.0f, 0.0f, 2);
    private SpriteRenderer.Oscillator bounce = new SpriteRenderer.Oscillator(0.0f, 10.0f, 25.0f, 0.0f, -1);
    private PieSprite leftButton = null;
    private PieSprite logoSprite = null;

    // ── Shop / input tracking ─────────────────────────────────────────────────
    private int activeSlot = -1;
    /**
     * One bit per skin index. Selecting an owned skin whose bit is set here clears its new-skin
     * flag.
     */
    private int pressedMask = 0;
    private boolean anyPressed = false;
    private float cooldown = 0f;
    private AtomicInteger counter = new AtomicInteger(0);
    private int shopEntrySkin = 0;
    private boolean multiTouchHeld = false;
    private boolean debugOverlay = false;

    /** Set when a touch started on one of the active buttons. */
    private boolean buttonPressed = false;

    /** Set when a touch started outside any button and above the banner. */
    private boolean freeTap = false;
    private InputAdapter audioHandle = null;
    private int titleIndex = 0;
    private float angle;
    private Rectangle leftButtonBounds;
    private Rectangle playBounds;
    private Rectangle ratingBounds;
    private float labelY;
    private float leftCenterX;
    private float rightCenterX;

    // ── Game-over panel ───────────────────────────────────────────────────────
    private Rectangle logoBounds;
    private Rectangle backBounds;
    private Rectangle exitBounds;
    private Rectangle rightButtonBounds;
    private Rectangle closeBounds;
    private Rectangle bottomBounds;
    private Rectangle exitBounds2;

    // ── Top-left settings column ──────────────────────────────────────────────
    private Rectangle backButtonBounds;
    private Rectangle moreBounds;
    private Rectangle secondaryActionBounds;
    private Rectangle infoBounds;
    private Rectangle quaternaryActionBounds;
    private Rectangle shopBounds;

    // ── Popup rows ────────────────────────────────────────────────────────────
    private Rectangle leftArrowBounds;
    private Rectangle rightArrowBounds;
    private Rectangle listRow1Bounds;
    private Rectangle listRow2Bounds;
    private Rectangle listRow3Bounds;
    private Rectangle listRow4Bounds;

    /** Shop grid cells, one per skin. */
    private Rectangle[] dotBoundsList;
    private float deltaY;

    /**
     * Input is registered last so that every bounds rectangle and both arrays exist before the
     * first touch event arrives.
     */
    GameScreen() {
        long screenStartMs = System.currentTimeMillis();
        long startTime = WarlockGame.startMillis;
        OrthographicCamera hudCamera = WarlockGame.hudCamera;

        float scale = WarlockGame.uiScale;

        // The camera distance is scaled by how far uiScale is from 0.625, with the offset clamped
        // to ±0.25. The factor therefore stays in 0.75..1.25; for example, scale 0.5 gives offset
        // 0.125 and factor 1.125. A zero or negative scale leaves the position unchanged. This
        // must run before cameraPosition is copied into the camera below.
        if (scale != 0.625f && scale > 0.0f) {
            float offset = 0.625f - scale;
            if (offset < -0.25f) {
                offset = -0.25f;
            }
            float factor = 1.0f + (offset > 0.25f ? 0.25f : offset);
            cameraPosition.scl(factor);
        }

        // A break is scheduled immediately when the flag for the current day count is set; day 3
        // and later all use skinFlagC.
        if (SaveData.getDays() == 1 && WarlockGame.skinFlagA
                || SaveData.getDays() == 2 && WarlockGame.skinFlagB
                || SaveData.getDays() >= 3 && WarlockGame.skinFlagC) {
            WarlockGame.scheduleBreak(0.0f);
        }

        // Apply perspective/camera settings to the 3D world view.
        WarlockGame.perspectiveCamera.fieldOfView = WarlockGame.fovScale > 1.0f ? (55.0f * WarlockGame.fovScale) : 55.0f;
        WarlockGame.perspectiveCamera.viewportWidth = 1200.0f;
        WarlockGame.perspectiveCamera.viewportHeight = (WarlockGame.aspect * 1920.0f);
        WarlockGame.perspectiveCamera.near = 0.1f;
        WarlockGame.perspectiveCamera.far = 2000.0f;
        WarlockGame.perspectiveCamera.position.set(cameraPosition);
        WarlockGame.perspectiveCamera.lookAt(cameraTarget);

        // Lock world-up to Y-axis so the camera never rolls.
        PerspectiveCamera cam = WarlockGame.perspectiveCamera;
        // The up vector is reset after lookAt, which rewrites it, and before update(), which
        // builds the view matrix from it. Moving either call past this block would let the camera
        // roll.
        Vector3 up = cam.up;
        up.x = 0;
        up.y = 1;
        up.z = 0;
        cam.update();

        titleIndex = SpriteRenderer.random.nextInt(gameTitles.length);

        // angle is always 0 here, so the top buttons sit at y 1760.
        angle = 0 * 0.5f;

        // ── Top buttons ──────────────────────────────────────────────────────────
        leftButtonBounds = new Rectangle(265, 1760 - angle, 115, 115);
        playBounds = new Rectangle(820, 1760 - angle, 115, 115);
        SpriteRenderer.scaleRectangle(leftButtonBounds);
        SpriteRenderer.scaleRectangle(playBounds);

        // ── Bar between the two top buttons ──────────────────────────────────────
        Rectangle anchorBtn = leftButtonBounds;
        float anchorX = anchorBtn.x;
        float anchorY = anchorBtn.y;
        // The bar starts 105 right of the left button and ends 10 past the play button's left
        // edge. For buttons at x 265 and 820 that spans x 370 to 830, centred vertically on the
        // left button with a height of 40.
        float labelTop = anchorBtn.height * 0.5f + anchorY - 20;
        float labelWidth = playBounds.x - anchorX - 95;
        ratingBounds = new Rectangle(anchorX + 105, labelTop, labelWidth, 40);
        SpriteRenderer.scaleRectangle(ratingBounds);

        // The font scale is reset so that "0" is measured at unit scale. labelY adds half the
        // glyph height to the button's centre, because BitmapFont draws downward from the given y.
        GameAssets.boldFont.getData().setScale(1, 1);
        // glyphLayout is shared, so this measurement overwrites whatever text it held before.
        GlyphLayout splashGlyphLayout = glyphLayout;
        splashGlyphLayout.setText(GameAssets.boldFont, "0");
        Rectangle stateBtn = leftButtonBounds;
        labelY = splashGlyphLayout.height * 0.5f + (stateBtn.y + stateBtn.height * 0.5f);

        // Pre-compute horizontal centers for the labels of the two top buttons.
        leftCenterX = stateBtn.x + stateBtn.width * 0.5f;
        rightCenterX = playBounds.x + playBounds.width * 0.5f;

        // ── 3D world starting position ────────────────────────────────────────────
        World.y = 600.0f;
        // World.z is taken from the scaled left button y, minus 40.
        World.z = anchorY - 40;

        // ── Game-over panel ───────────────────────────────────────────────────────
        logoBounds = new Rectangle(490.0f, 640.0f, 220.0f, 220.0f);
        backBounds = new Rectangle(60, logoBounds.y - 250, 198, 198);
        // x is moved off-screen before scaling. closeBounds copies this x, so it starts off-screen
        // too.
        backBounds.x = -500.0f; // start off-screen; animates in
        exitBounds = new Rectangle(80.0f, logoBounds.y - 250, 176.0f, 176.0f);
        // 1120 - 176 = 944, so the right button's right edge sits at x 1120.
        rightButtonBounds = new Rectangle(1120.0f - exitBounds.width, logoBounds.y - 250, 176.0f, 176.0f);
        closeBounds = new Rectangle(backBounds.x, backBounds.y + backBounds.height + 16.0f, backBounds.width * 0.8f, backBounds.height * 0.8f);

        SpriteRenderer.scaleRectangle(logoBounds);
        SpriteRenderer.scaleRectangle(backBounds);
        SpriteRenderer.scaleRectangle(rightButtonBounds);
        SpriteRenderer.scaleRectangle(exitBounds);
        SpriteRenderer.scaleRectangle(closeBounds);
        float closeX = closeBounds.x;
        // bottomBounds and exitBounds2 are built from the already scaled closeBounds, so they are
        // not passed through scaleRectangle again.
        bottomBounds = new Rectangle(closeX, closeBounds.y + closeBounds.height + 16.0f, closeBounds.width, closeBounds.height);
        Rectangle bottomRow = bottomBounds;
        float bottomX = bottomRow.x;
        exitBounds2 = new Rectangle(bottomX, bottomRow.y + bottomRow.height + 16.0f, closeBounds.width, closeBounds.height);

        // ── Top-left settings button ─────────────────────────────────────────────
        backButtonBounds = new Rectangle(20.0f, 1780.0f, 130.0f, 130.0f);
        if (WarlockGame.fovScale != 1.0f) {
            // Only the height is stretched by fovScale: at 1.2, 130 tall becomes 156 while the
            // width stays 130.
            backButtonBounds.height *= WarlockGame.fovScale;
        }

        // ── Settings column, stacked downwards under the settings button ─────────
        Rectangle startBtn = backButtonBounds;
        float startBtnY = startBtn.y;
        float startBtnHeight = startBtn.height;
        float exitBtnWidth = startBtn.width * 0.85f;
        float exitBtnHeight = startBtnHeight * 0.85f;
        // The y and x set here are overwritten just below. Rows are 85% of the button (130 becomes
        // 110.5), centred under it with 16-unit gaps. With fovScale 1 the first row sits at x
        // 29.75 and y 1653.5, and the next at y 1527.
        moreBounds = new Rectangle(startBtn.x, startBtnY - startBtnHeight, exitBtnWidth, exitBtnHeight);
        Rectangle rankRow = backButtonBounds;
        moreBounds.x = rankRow.x + rankRow.width * 0.5f;
        moreBounds.x -= moreBounds.width * 0.5f;
        moreBounds.y = rankRow.y - 16.0f - moreBounds.height;
        Rectangle prevRow = moreBounds;
        secondaryActionBounds = new Rectangle(prevRow.x, prevRow.y - prevRow.height - 16.0f, moreBounds.width, moreBounds.height);
        Rectangle exBn = secondaryActionBounds;
        infoBounds = new Rectangle(exBn.x, exBn.y - exBn.height - 16.0f, exBn.width, exBn.height);

        Rectangle infoRow = infoBounds;
        quaternaryActionBounds = new Rectangle(infoRow.x, infoRow.y - infoRow.height - 16.0f, secondaryActionBounds.width, secondaryActionBounds.height);

        // ── Top-right shop button ────────────────────────────────────────────────
        shopBounds = new Rectangle(1050.0f, 1780.0f, 130.0f, 130.0f);
        if (WarlockGame.fovScale != 1.0f) {
            shopBounds.height *= WarlockGame.fovScale;
        }

        // ── Popup buttons and rows ───────────────────────────────────────────────
        if (WarlockGame.uiScale < 0.6f) {
            leftArrowBounds = new Rectangle(412.0f, 60.0f, 128.0f, 128.0f);
            rightArrowBounds = new Rectangle(670.0f, 60.0f, 128.0f, 128.0f);
        } else {
            leftArrowBounds = new Rectangle(894.0f, 40.0f, 128.0f, 128.0f);
            rightArrowBounds = new Rectangle(1047.0f, 40.0f, 128.0f, 128.0f);
        }
        listRow1Bounds = new Rectangle(50.0f, 910.0f, 1100.0f, 130.0f);
        listRow2Bounds = new Rectangle(50.0f, 710.0f, 1100.0f, 130.0f);
        listRow3Bounds = new Rectangle(50.0f, 510.0f, 1100.0f, 130.0f);
        listRow4Bounds = new Rectangle(50.0f, 310.0f, 1100.0f, 130.0f);
        SpriteRenderer.scaleRectangle(leftArrowBounds);
        SpriteRenderer.scaleRectangle(rightArrowBounds);
        SpriteRenderer.scaleRectangle(listRow1Bounds);
        SpriteRenderer.scaleRectangle(listRow2Bounds);
        SpriteRenderer.scaleRectangle(listRow3Bounds);
        SpriteRenderer.scaleRectangle(listRow4Bounds);

        TextureAtlas.AtlasRegion circle = GameAssets.circleRegion;
        leftButton = new PieSprite(circle, 600.0f, 1050.0f, 200.0f, 200.0f, true);
        leftButton.setProgress(0.0f);
        leftButton.setStartAngle(90.0f);
        ballSequence.set(47);
        revives = 0;
        attemptWindow.set(21);
        TextureAtlas.AtlasRegion smallCircle = GameAssets.circleRegion;
        logoSprite = new PieSprite(smallCircle, 600.0f, 960.0f, 100.0f, 100.0f, true);
        logoSprite.setProgress(0.0f);
        logoSprite.setStartAngle(90.0f);
        logoSprite.setReversed(true);
        BlendRenderContext renderContext = new BlendRenderContext();
        currentScreen = renderContext;
        renderContext.setBlendFunction(770, 771); // GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA
        if (gameRenderer == null) {
            gameRenderer = new PointSpriteBatch(WarlockGame.perspectiveCamera);
        }

        // ── Shop grid: cells of 290x261 filled left to right, wrapping at 1200 ───
        dotBoundsList = new Rectangle[SaveData.skinCount];
        float rowY = 1489.0f;
        float column = 0.0f;
        for (int i = 0; i < SaveData.skinCount; i++) {
            float cellX = 5.0f;
            float candidateX = 295.0f * column + 5.0f;
            if (candidateX + 290.0f > 1200.0f) {
                rowY -= 266.0f;
                column = 0.0f;
            } else {
                cellX = candidateX;
            }
            dotBoundsList[i] = new Rectangle(cellX, rowY, 290.0f, 261.0f);
            column += 1.0f;
        }
        // effects is static, so each new GameScreen replaces the previews of any earlier instance.
        // Only the currently selected skin starts highlighted.
        effects = new StencilSceneView[SaveData.skinCount];
        for (int i = 0; i < SaveData.skinCount; i++) {
            effects[i] = new StencilSceneView();
            Rectangle cell = dotBoundsList[i];
            effects[i].setBounds(cell.x, cell.y, cell.width, cell.height);
            effects[i].setSkin(SaveData.getSkinModel(i), i);
            if (SaveData.selectedSkin.get() == i) {
                effects[i].activate();
                effects[i].highlight();
            }
        }

        ShaderProgram program = GameAssets.particleShader;
        // A missing shader is skipped. A shader that failed to compile is only logged, and setup
        // continues.
        if (program != null && !program.isCompiled()) {
            WarlockGame.logShaderError("particle", GameAssets.particleShader.getLog(),
                    GameAssets.particleShader.getVertexShaderSource(), GameAssets.particleShader.getFragmentShaderSource());
        }

        // ── Ball trail emitter ───────────────────────────────────────────────────
        ParticleEmitter trail = new ParticleEmitter(0, 1, 1);
        ball = trail;
        trail.duration = 15.0f;
        trail.emissionRate = 8.25f;
        trail.continuous = false;
        trail.active = true;
        trail.additive = false;
        Vector3 trailOrigin = trail.origin;
        trailOrigin.x = 0.005f;
        // The origin takes gravity's value at construction; later changes to the gravity field do
        // not move it.
        trailOrigin.y = gravity;
        trailOrigin.z = 0.0f;
        trail.direction.set(0.0f, 1.0f, 0.0f);
        ball.spread.set(0.0f, 0.0f, 0.0f);
        ball.localSpace = true;
        ball.velocity.set(0.85f, 0.2f, 0.3f);
        ball.velocityVariance.set(0.55f, 0.0f, 0.15f);
        ball.areaSize.set(0.25f, 1.0f, 0.0f);
        ball.life = 0.4f;
        ball.lifeVariance = 0.01f;
        float particleScale = WarlockGame.particleScale;
        ball.startSize = particleScale * 21.0f;
        ball.endSize = particleScale * 16.0f;
        ball.sizeVariance = particleScale * 10.0f;
        ball.acceleration.y = -0.05f;
        ball.drag = 0.0f;
        ball.fadeTime = 0.1f;
        ball.startColors[0].set(0.9f, 0.9f, 0.9f, 0.9f);
        ball.colorVariances[0].set(0.1f, 0.1f, 0.1f, 0.1f);
        ball.endColors[0].set(1.0f, 1.0f, 1.0f, 0.0f);
        ball.update(0.0f, null);

        // ── Burst emitter ────────────────────────────────────────────────────────
        ParticleEmitter burst = new ParticleEmitter(0, 1, 1);
        dashItem = burst;
        burst.delay = 0.5f;
        burst.duration = 2.3f;
        // 1800 particles per second for 2.3 seconds after a 0.5-second delay. Sizes scale with
        // particleScale, so at 1.0 they shrink from 21 to 18.
        burst.emissionRate = 1800.0f;
        burst.continuous = true;
        Vector3 burstOrigin = burst.origin;
        burstOrigin.x = 0.0f;
        burstOrigin.y = 0.0f;
        burstOrigin.z = 0.0f;
        burst.direction.set(0.0f, 1.0f, 0.0f);
        dashItem.spread.set(0.0f, 1.0f, 0.0f);
        dashItem.localSpace = false;
        dashItem.velocity.set(1.1f, 0.2f, 1.1f);
        dashItem.areaSize.set(2.5f, 0.2f, 2.5f);
        dashItem.life = 1.25f;
        dashItem.lifeVariance = 0.5f;
        float burstScale = WarlockGame.particleScale;
        dashItem.startSize = 21.0f * burstScale;
        dashItem.endSize = 18.0f * burstScale;
        dashItem.sizeVariance = burstScale * 38.0f;
        dashItem.acceleration.y = -1.0f;
        dashItem.drag = 0.21f;
        dashItem.fadeTime = 0.5f;
        dashItem.blendMode = 1;
        dashItem.startColors[0].set(0.5f, 0.5f, 0.5f, 0.85f);
        dashItem.colorVariances[0].set(0.5019608f, 0.5019608f, 0.5019608f, 0.15f);
        dashItem.endColors[0].set(1.0f, 1.0f, 1.0f, 0.0f);
        dashItem.spin = 720.0f;
        dashItem.update(0.0f, null);
        deltaY = 0.0f;

        audioHandle = new InputAdapter() {
            @Override
            public boolean touchDown(int screenX, int screenY, int pointer, int button) {
                buttonPressed = false;
                // A fourth finger toggles the debug overlay.
                if (pointer == 3 && !multiTouchHeld) {
                    multiTouchHeld = true;
                    debugOverlay = !debugOverlay;
                }
                WarlockGame.hudCamera.unproject(WarlockGame.touchPoint.set(screenX, screenY, 0.0f));
                // With no known banner height, 140 is used as the banner top. freeTap is only set
                // here and cleared on release or by a button hit, so it marks a touch that began
                // clear of both the banner and every button.
                float bannerTop = WarlockGame.bannerHeight > 0 ? WarlockGame.bannerHeight + 10 : 140.0f;
                if (!WarlockGame.bannerShown || WarlockGame.bannerShown && WarlockGame.touchPoint.y > bannerTop) {
                    freeTap = true;
                }
                Vector3 touch = WarlockGame.touchPoint;
                if (state == 5) {
                    if (GameApp.isInside(backButtonBounds, touch.x, touch.y)) {
                        buttonPressed = true;
                        freeTap = false;
                    } else if (GameApp.isInside(shopBounds, touch.x, touch.y)) {
                        buttonPressed = true;
                        freeTap = false;
                    } else if (adTimer > 0L && !WarlockGame.bannerShown && WarlockGame.layoutHeight.get() != 1920
                            && WarlockGame.crossPromoEnabled
                            && GameApp.isInsideArea(0.0f, 0.0f, 1200.0f, 130.0f, touch.x, touch.y)) {
                        buttonPressed = true;
                        freeTap = false;
                    } else if (firstFrame) {
                        // The quaternary row counts only where vibration is available; && binds
                        // tighter than ||, so the other three rows are unaffected.
                        if (GameApp.isInside(moreBounds, touch.x, touch.y)
                                || GameApp.isInside(secondaryActionBounds, touch.x, touch.y)
                                || GameApp.isInside(infoBounds, touch.x, touch.y)
                                || WarlockGame.isVibrationAvailable()
                                && GameApp.isInside(quaternaryActionBounds, touch.x, touch.y)) {
                            buttonPressed = true;
                            freeTap = false;
                        }
                    }
                    // Game-over panel buttons only respond when endReason is 9 or 7. The logo
                    // returns early, so no other panel check runs for that touch.
                    if (endReason == 9 || endReason == 7) {
                        if (WarlockGame.layoutHeight.get() != 1920 && GameApp.isInside(logoBounds, touch.x, touch.y)) {
                            buttonPressed = true;
                            return super.touchDown(screenX, screenY, pointer, button);
                        }
                        if (GameApp.isInside(backBounds, touch.x, touch.y)
                                || GameApp.isInside(rightButtonBounds, touch.x, touch.y)
                                || GameApp.isInside(exitBounds, touch.x, touch.y)) {
                            buttonPressed = true;
                        } else if (showExtras) {
                            if (GameApp.isInside(closeBounds, touch.x, touch.y)
                                    || GameApp.isInside(bottomBounds, touch.x, touch.y)
                                    || GameApp.isInside(exitBounds2, touch.x, touch.y)) {
                                buttonPressed = true;
                            }
                        }
                    }
                } else if (state == 6 || state == 8 || state == 9) {
                    if (GameApp.isInside(listRow1Bounds, touch.x, touch.y)
                            || GameApp.isInside(listRow2Bounds, touch.x, touch.y)) {
                        buttonPressed = true;
                    }
                } else if (state == 7) {
                    if (GameApp.isInside(listRow1Bounds, touch.x, touch.y)
                            || GameApp.isInside(listRow2Bounds, touch.x, touch.y)
                            || GameApp.isInside(listRow3Bounds, touch.x, touch.y)
                            || GameApp.isInside(leftArrowBounds, touch.x, touch.y)
                            || GameApp.isInside(rightArrowBounds, touch.x, touch.y)) {
                        buttonPressed = true;
                    }
                } else if (state == 10) {
                    if (GameApp.isInside(backButtonBounds, touch.x, touch.y)) {
                        if (adCountdown < 0.0f) {
                            buttonPressed = true;
                            freeTap = false;
                        }
                    } else {
                        buttonPressed = true;
                    }
                } else if (state == 11) {
                    if (GameApp.isInside(backButtonBounds, touch.x, touch.y)) {
                        buttonPressed = true;
                    } else {
                        // activeSlot indexes SaveData.skins here and in touchUp, so it must
                        // already hold a valid skin index in state 11. Opening the shop seeds it
                        // from the selected skin whenever it is still negative.
                        if (!SaveData.skins[activeSlot].isUnlocked()
                                && GameApp.isInside(listRow3Bounds, touch.x, touch.y)) {
                            buttonPressed = true;
                            return super.touchDown(screenX, screenY, pointer, button);
                        }
                        if (WarlockGame.isRewardedAdReady() && GameApp.isInside(listRow4Bounds, touch.x, touch.y)) {
                            buttonPressed = true;
                            return super.touchDown(screenX, screenY, pointer, button);
                        }
                        for (int i = 0; i < dotBoundsList.length; i++) {
                            if (GameApp.isInside(dotBoundsList[i], touch.x, touch.y)) {
                                buttonPressed = true;
                            }
                        }
                    }
                }
                return super.touchDown(screenX, screenY, pointer, button);
            }

            @Override
            public boolean touchDragged(int screenX, int screenY, int pointer) {
                WarlockGame.hudCamera.unproject(WarlockGame.touchPoint.set(screenX, screenY, 0.0f));
                return super.touchDragged(screenX, screenY, pointer);
            }

            @Override
            public boolean touchUp(int screenX, int screenY, int pointer, int button) {
                if (pointer == 3 && multiTouchHeld) {
                    multiTouchHeld = false;
                }
                // Release only acts when touchDown flagged a press. The button hit tests run again
                // here on the release point, so a press that starts on one button and ends on
                // another triggers the second one, and a release on empty space triggers nothing.
                if (buttonPressed) {
                    WarlockGame.hudCamera.unproject(WarlockGame.touchPoint.set(screenX, screenY, 0.0f));
                    Vector3 touch = WarlockGame.touchPoint;
                    if (state == 5) {
                        if (GameApp.isInside(backButtonBounds, touch.x, touch.y)) {
                            GameAssets.playClick();
                            firstFrame = !firstFrame;
                        } else if (GameApp.isInside(shopBounds, touch.x, touch.y)) {
                            // Open the skin shop.
                            GameAssets.playClick();
                            // The state the shop was opened from is remembered alongside the skin
                            // selected on entry.
                            previousState = state;
                            state = 11;
                            WarlockGame.setBannerState(0);
                            WarlockGame.onShopOpened();
                            shopEntrySkin = SaveData.selectedSkin.get();
                            anyPressed = false;
                            setShopLoaded(false);
                            // A slot chosen during an earlier shop visit is kept, so only the
                            // first opening seeds it from the selected skin.
                            if (activeSlot < 0) {
                                activeSlot = shopEntrySkin;
                            }
                            if (effects != null) {
                                for (StencilSceneView effect : effects) {
                                    effect.reset();
                                }
                            }
                        } else if (adTimer > 0L && !WarlockGame.bannerShown && WarlockGame.layoutHeight.get() != 1920
                                && WarlockGame.crossPromoEnabled
                                && GameApp.isInsideArea(0.0f, 0.0f, 1200.0f, 130.0f, touch.x, touch.y)) {
                            GameAssets.playClick();
                            GameScreen.finishAdPopup(GameScreen.this, true);
                        } else if (firstFrame) {
                            if (GameApp.isInside(moreBounds, touch.x, touch.y)) {
                                GameAssets.playClick();
                                GameAssets.pauseMusic();
                                WarlockGame.showMenuOverlay();
                                WarlockGame.setGameActive(false);
                                state = 7;
                            } else if (GameApp.isInside(secondaryActionBounds, touch.x, touch.y)) {
                                GameAssets.playClick();
                                WarlockGame.toggleMusic();
                            } else if (GameApp.isInside(infoBounds, touch.x, touch.y)) {
                                SaveData.soundOff ^= true;
                                GameAssets.playClick();
                            } else if (WarlockGame.isVibrationAvailable()
                                    && GameApp.isInside(quaternaryActionBounds, touch.x, touch.y)) {
                                // Turning vibration on fires one vibration as feedback; turning it
                                // off is silent.
                                int vibration = SaveData.vibrationEnabled == 0 ? 1 : 0;
                                SaveData.vibrationEnabled = vibration;
                                if (vibration != 0) {
                                    WarlockGame.vibrate();
                                }
                                GameAssets.playClick();
                            }
                        }
                        // This block is not chained to the settings checks above, so both are
                        // tested against the same release point.
                        if (endReason == 9 || endReason == 7) {
                            if (WarlockGame.layoutHeight.get() != 1920 && GameApp.isInside(logoBounds, touch.x, touch.y)) {
                                GameAssets.playClick();
                                GameAssets.pauseMusic();
                                WarlockGame.showContinuePrompt();
                                state = 6;
                                freeTap = false;
                                return super.touchUp(screenX, screenY, pointer, button);
                            }
                            if (GameApp.isInside(backBounds, touch.x, touch.y)) {
                                GameAssets.playClick();
                                showExtras = !showExtras;
                            } else if (GameApp.isInside(rightButtonBounds, touch.x, touch.y)) {
                                GameAssets.playClick();
                                GameAssets.pauseMusic();
                                WarlockGame.showMenuOverlay();
                                WarlockGame.setGameActive(false);
                                state = 7;
                            } else if (GameApp.isInside(exitBounds, touch.x, touch.y)) {
                                // Share the current progress.
                                GameAssets.playClick();
                                SaveData.sharedGame = true;
                                long passedLevel = SaveData.level.get();
                                if (endReason == 8) {
                                    passedLevel += 1L;
                                }
                                // The shared score is the larger of bestScore and highScore. A
                                // positive score with a positive level produces the
                                // level-and-score text, and a positive score alone produces the
                                // score text. Otherwise the generic text is used. Language 0
                                // selects English; any other value selects the alternate text.
                                long score = SaveData.bestScore.value();
                                long highScore = SaveData.highScore.value();
                                if (score <= highScore) {
                                    score = highScore;
                                }
                                WarlockGame.shareText(score > 0L
                                        ? passedLevel > 0L
                                        ? SaveData.language == 0
                                        ? "Hey look! I passed lvl " + passedLevel + " and got " + score
                                        + " scores in Hit Ball. Try to beat me. ;)"
                                        : "\u042d\u0439 \u0441\u043c\u043e\u0442\u0440\u0438! \u042f \u043f\u0440\u043e\u0448\u0435\u043b "
                                        + passedLevel
                                        + " \u0443\u0440\u043e\u0432\u0435\u043d\u044c \u0438 \u0443 \u043c\u0435\u043d\u044f "
                                        + score
                                        + " \u043e\u0447\u043a\u043e\u0432 \u0432 Hit Ball. \u0421\u043c\u043e\u0436\u0435\u0448\u044c \u043f\u0435\u0440\u0435\u0431\u0438\u0442\u044c? ;)"
                                        : SaveData.language == 0
                                        ? "Hey look! I got " + score + " scores in Hit Ball. Try to beat me. ;)"
                                        : "\u042d\u0439 \u0441\u043c\u043e\u0442\u0440\u0438! \u042f \u0443 \u043c\u0435\u043d\u044f "
                                        + score
                                        + " \u043e\u0447\u043a\u043e\u0432 \u0432 Hit Ball. \u0421\u043c\u043e\u0436\u0435\u0448\u044c \u043f\u0435\u0440\u0435\u0431\u0438\u0442\u044c? ;)"
                                        : SaveData.language == 0 ? "Hey look! I play in Hit Ball. Try to beat me. ;)"
                                        : "\u042d\u0439 \u0441\u043c\u043e\u0442\u0440\u0438! \u042f \u0438\u0433\u0440\u0430\u044e \u0432 Hit Ball. \u0421\u043c\u043e\u0436\u0435\u0448\u044c \u043f\u043e\u0431\u0438\u0442\u044c \u043c\u043e\u0439 \u0440\u0435\u043a\u043e\u0440\u0434? ;)");
                            } else if (showExtras) {
                                if (GameApp.isInside(closeBounds, touch.x, touch.y)) {
                                    GameAssets.playClick();
                                    WarlockGame.toggleMusic();
                                } else if (GameApp.isInside(bottomBounds, touch.x, touch.y)) {
                                    SaveData.soundOff ^= true;
                                    GameAssets.playClick();
                                } else if (GameApp.isInside(exitBounds2, touch.x, touch.y) && WarlockGame.platformId != 100
                                        && GameApp.input.isPeripheralAvailable(Input.Peripheral.Vibrator)) {
                                    SaveData.vibrationEnabled = SaveData.vibrationEnabled != 0 ? 0 : 1;
                                    GameAssets.playClick();
                                }
                            }
                        }
                    } else if (state == 6) {
                        if (GameApp.isInside(listRow1Bounds, touch.x, touch.y)) {
                            GameAssets.playClick();
                            WarlockGame.watchContinueAd();
                        } else if (GameApp.isInside(listRow2Bounds, touch.x, touch.y)) {
                            GameAssets.playClick();
                            GameAssets.resumeMusic();
                            state = 5;
                        }
                    } else if (state == 7) {
                        if (GameApp.isInside(listRow1Bounds, touch.x, touch.y)) {
                            GameAssets.playClick();
                            WarlockGame.openLeaderboard(1);
                        } else if (GameApp.isInside(listRow2Bounds, touch.x, touch.y)) {
                            GameAssets.playClick();
                            WarlockGame.openAchievements();
                        } else if (GameApp.isInside(listRow3Bounds, touch.x, touch.y)) {
                            GameAssets.playClick();
                            WarlockGame.openStorePage(1);
                        } else if (GameApp.isInside(leftArrowBounds, touch.x, touch.y)) {
                            GameAssets.playClick();
                            WarlockGame.openLeftLink();
                        } else if (GameApp.isInside(rightArrowBounds, touch.x, touch.y)) {
                            GameAssets.playClick();
                            WarlockGame.openRightLink();
                        }
                    } else if (state == 8) {
                        if (GameApp.isInside(listRow1Bounds, touch.x, touch.y)) {
                            GameAssets.playClick();
                            WarlockGame.confirmConsent();
                            // consentStep 0 moves on to the second consent step (state 9). Any
                            // other value applies consent at once and returns to state 1.
                            if (WarlockGame.consentStep == 0) {
                                state = 9;
                            } else {
                                SaveData.consentGiven = true;
                                WarlockGame.applyConsent();
                                GameAssets.resumeMusic();
                                state = 1;
                            }
                        } else if (GameApp.isInside(listRow2Bounds, touch.x, touch.y)) {
                            GameAssets.playClick();
                            // Declining sets the declined value and restarts the game; the partial
                            // choice in state 9 does the same.
                            WarlockGame.declineConsent();
                            SaveData.consentValue = WarlockGame.declinedConsent;
                            GameAssets.resumeMusic();
                            state = 1;
                            restartGame();
                        }
                    } else if (state == 9) {
                        if (GameApp.isInside(listRow1Bounds, touch.x, touch.y)) {
                            GameAssets.playClick();
                            WarlockGame.applyConsent();
                            SaveData.consentGiven = true;
                            GameAssets.resumeMusic();
                            state = 1;
                        } else if (GameApp.isInside(listRow2Bounds, touch.x, touch.y)) {
                            GameAssets.playClick();
                            SaveData.consentValue = WarlockGame.partialConsent;
                            GameAssets.resumeMusic();
                            state = 1;
                            restartGame();
                        }
                    } else if (state == 10) {
                        // Any release outside the back button closes the popup with false. A
                        // release on the back button opens the slot target only for type 2. Either
                        // way the screen returns to state 1.
                        if (!GameApp.isInside(backButtonBounds, touch.x, touch.y)) {
                            GameScreen.finishAdPopup(GameScreen.this, false);
                        } else if (currentLevel != null && currentLevel.type == 2) {
                            Ads.open(2, currentLevel.target);
                        }
                        GameAssets.resumeMusic();
                        GameAssets.playClick();
                        // Delay before the next break. Short-break mode uses 0.5. A first session
                        // whose last ad format was not 3 uses 0.75, and so does a long session
                        // whose last format was not 9. Every other case uses 0.5.
                        if (WarlockGame.shortBreakMode) {
                            WarlockGame.scheduleBreak(0.5f);
                        } else if (WarlockGame.sessionCount == 0 && WarlockGame.lastAdFormat != 3) {
                            WarlockGame.scheduleBreak(0.75f);
                        } else if (WarlockGame.isLongSession() && WarlockGame.lastAdFormat != 9) {
                            WarlockGame.scheduleBreak(0.75f);
                        } else {
                            WarlockGame.scheduleBreak(0.5f);
                        }
                        popupStep = 0;
                        state = 1;
                    } else if (state == 11) {
                        if (GameApp.isInside(backButtonBounds, touch.x, touch.y)) {
                            GameAssets.playClick();
                            closeShop();
                        } else {
                            // For the locked skin being previewed, a tap on row three branches
                            // three ways. If its requirement is not met, a hint is shown. If its
                            // unlock type is not 7, the 3-second cooldown starts. Otherwise a
                            // rewarded ad is requested, but only if one is ready and the skin
                            // allows it.
                            if (!SaveData.skins[activeSlot].isUnlocked()
                                    && GameApp.isInside(listRow3Bounds, touch.x, touch.y)) {
                                GameAssets.playClick();
                                if (!SaveData.skins[activeSlot].requirement.isMet()) {
                                    showLockedHint();
                                    freeTap = false;
                                    return super.touchUp(screenX, screenY, pointer, button);
                                }
                                if (SaveData.skins[activeSlot].unlockType != 7) {
                                    cooldown = 3.0f;
                                    freeTap = false;
                                    return super.touchUp(screenX, screenY, pointer, button);
                                }
                                if (WarlockGame.isRewardedAdReady() && SaveData.skins[activeSlot].canWatchAd()) {
                                    // counter records which rewarded request is pending: 2 for the
                                    // locked-skin row, 1 for row four.
                                    counter.set(2);
                                    WarlockGame.requestRewardedAd(2);
                                }
                                freeTap = false;
                                return super.touchUp(screenX, screenY, pointer, button);
                            }
                            if (GameApp.isInside(listRow4Bounds, touch.x, touch.y) && WarlockGame.isRewardedAdReady()
                                    && canBuyWithAd()) {
                                counter.set(1);
                                WarlockGame.requestRewardedAd(1);
                            } else {
                                for (int i = 0; i < dotBoundsList.length; i++) {
                                    if (GameApp.isInside(dotBoundsList[i], touch.x, touch.y)) {
                                        GameAssets.playClick();
                                        // Ownership and new-skin flags use one bit per skin index.
                                        // Java masks int shift counts to five bits, so each index
                                        // only has a distinct bit while it stays below 32.
                                        int bit = 1 << i;
                                        if (SaveData.ownedSkins.test(bit) != 0) {
                                            // Owned skin: select it.
                                            if (effects != null && effects[SaveData.selectedSkin.get()] != null
                                                    && effects[i] != null) {
                                                // Both the previous preview and the selected skin
                                                // lose their highlight before the tapped one gains
                                                // it, so exactly one owned selection stays
                                                // highlighted.
                                                effects[activeSlot].unhighlight();
                                                effects[SaveData.selectedSkin.get()].unhighlight();
                                                effects[i].highlight();
                                            }
                                            SaveData.selectedSkin.set(i);
                                            if ((pressedMask & bit) != 0) {
                                                clearNewSkinFlag(bit);
                                            }
                                        } else {
                                            // Locked skin: only preview it.
                                            if (activeSlot != SaveData.selectedSkin.get()) {
                                                effects[activeSlot].unhighlight();
                                            }
                                            effects[i].highlight();
                                        }
                                        // activeSlot follows the last tapped cell, whether it is
                                        // owned or locked. The row-three and row-four actions then
                                        // apply to that skin.
                                        activeSlot = i;
                                    }
                                }
                            }
                        }
                    }
                } else if (state == 7 && freeTap) {
                    GameAssets.resumeMusic();
                    WarlockGame.setGameActive(true);
                    GameAssets.playClick();
                    state = 5;
                }
                // freeTap is cleared on every release, so it never carries over to the next touch.
                freeTap = false;
                return super.touchUp(screenX, screenY, pointer, button);
            }
        };
        // The processor is added under inputLock and the multiplexer is set again as the active
        // processor, so the new handler receives input.
        synchronized (WarlockGame.inputLock) {
            InputAdapter adapter = audioHandle;
            if (adapter != null) {
                WarlockGame.inputMultiplexer.addProcessor(adapter);
                GameApp.input.setInputProcessor(WarlockGame.inputMultiplexer);
            }
        }
    }
}
