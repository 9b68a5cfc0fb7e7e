/*
 * Runs one screen as a state machine held in the field state. onTick advances the current state
 * each frame, render draws that state's layout, and an InputAdapter registered in the constructor
 * turns touches into transitions. State 1 builds the world, state 2 waits for assets, and state 5
 * is play, whose phases live in menuMode: waiting for a tap, playing, game over, second chance and
 * level complete. Taps and startAdFlow open the purchase, about, like, rate, promotion and shop
 * screens (states 6 to 11). touchDown records buttonPressed and actionQueued, touchUp and onTick
 * act on them, and onRewardEarned dispatches rewarded-ad results by rewardKind.
 */
package com.vellelia.game11;

import app.GameApp;
import com.badlogic.gdx.Gdx;
import app.graphics.PieSprite;
import app.graphics.PointSpriteBatch;
import app.graphics.RenderContext;
import app.graphics.Scene;
import app.graphics.StringTable;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Main game screen.
 *
 * <p>
 * Sets up the 3D camera, the menu and shop button layout, the particle
 * emitters and the touch input handling for the menu, popup and shop states.
 */
public class GameScreen extends Scene {
    /**
     * Five parallel arrays indexed by titleIndex: titles, two description sets chosen by
     * GameState.language, and two link sets chosen by App.platform. render and openLink treat the
     * last index differently from 0 to 3 (another icon, another query form), so all five arrays
     * must keep the same length and order.
     */
    private static final String[] gameTitles = new String[]{"Stack Ball", "Rise On Top", "Tank Combat : Iron Forces Battlezone", "Gunner : Space Defender", "www.studio.example"};
    private static final String[] gameDescriptions = new String[]{"Hey look! Here's another fun game", "Hey look! Here's another fun game", "Hey look! Here's another fun game", "Hey look! Here's another fun game", "The home of all my games"};
    private static final String[] localizedTaglines = new String[]{"Смотри! Еще одна залипательная игра", "Смотри! Еще одна увлекательная игра", "Смотри! Еще одна интересная игра", "Смотри! Еще одна интересная игра", "Вот тут все мои игры"};
    private static final String[] marketUrls = new String[]{"market://details?id=YOUR_ANDROID_APP_ID_1", "market://details?id=YOUR_ANDROID_APP_ID_2", "market://details?id=YOUR_ANDROID_APP_ID_3", "market://details?id=YOUR_ANDROID_APP_ID_4", "https://www.studio.example"};
    private static final String[] appStoreUrls = new String[]{"https://itunes.apple.com/app/apple-store/idYOUR_IOS_APP_ID_1", "https://itunes.apple.com/app/apple-store/idYOUR_IOS_APP_ID_2", "https://itunes.apple.com/app/apple-store/idYOUR_IOS_APP_ID_3", "https://itunes.apple.com/app/apple-store/idYOUR_IOS_APP_ID_4", "https://www.studio.example"};
    /**
     * Scratch layout used only to measure text, such as the height of "0" or "w" and the width of
     * the coin count. Each use calls setText first, so no value carries over between uses. It is
     * static, so every instance shares it.
     */
    private static final GlyphLayout glyphLayout = new GlyphLayout();
    /**
     * Scratch vector for the camera orbit offset in onTick. It is overwritten from cameraPosition
     * on every tick before it is rotated, so no rotation accumulates across frames.
     */
    private static final Vector3 tempVectorA = new Vector3();

    static {
        // instance is not kept
        new Vector3();
    }

    /**
     * Assigned in the static block near the end of the class. Java runs static initialisers in
     * textual order before any instance exists, so renderParticles can use it safely as a copy
     * target for emitter positions.
     */
    private static final Vector3 tempVector;
    /**
     * Scratch colour reused by renderParticles for trail fading and alpha scaling. It is set from
     * a particle's colour before each use, so a value from an earlier particle never leaks into
     * the next one.
     */
    private final static Color tempColor;
    /**
     * Chosen at random in state 2 of onTick and read by renderParticles, which skips the
     * background pack while it is null. Because it is static, a new instance sees the texture an
     * earlier one picked until its own state 2 runs.
     */
    private static Texture backgroundTexture;

    /**
     * This is static, so all GameScreen instances share one skinPreviews array.
     */
    private static StencilSceneView[] skinPreviews;
    /**
     * playTime grows only in menuMode 2 and is reported with the fail and complete events. It is
     * zeroed on replay and when menuMode 9 is entered. promoCloseDelay counts down in STATE_PROMO,
     * and the close button accepts touches only once it is below zero.
     */
    private float playTime, promoCloseDelay;
    /**
     * state starts at STATE_BUILD, so the first onTick builds the world. previousState is the
     * state that closeShop, resume and the break states return to. promoKind selects what openLink
     * and the promotion screen act on.
     */
    private int state = STATE_BUILD, previousState = 0, promoKind = 0;
    /**
     * Sub-phase of state 5, changed by onTick and set to 2 by onRewardEarned. render and the touch
     * handler read it to choose overlays and live buttons. 0 and 1 wait for a tap, 2 is play, 3
     * shows a pause box, 4 chooses among the game-over paths, 5 to 7 are game-over screens, 8 runs
     * the win burst and 9 shows the result.
     */
    private int menuMode = 0;
    /**
     * Degrees used by onTick to rotate cameraPosition into the orbit offset, first about X and
     * then about Y. Only the debug arrow keys change them.
     */
    private float cameraPitch = -26.528019f, cameraYaw = 0.0f;

    /**
     * After construction cameraPosition acts as an offset from cameraTarget, not as a world
     * position: onTick rotates it and adds it to the target raised by the player's height. The
     * constructor may scale it by guiScale before its first use.
     */
    private Vector3 cameraPosition = new Vector3(0.0f, 2.359739f, -1.2434652f),
            cameraTarget = new Vector3(0.0f, -0.52268726f, 0.0f);
    /**
     * Created by the first STATE_BUILD tick from FogSettings.buildWorld(false). Code in state 5
     * dereferences it without a null check, so play can only follow a build.
     */
    private BobbingActor player = null;
    private ShapeRenderer shapeRenderer = new ShapeRenderer();
    /**
     * Holds the DecalManager assigned in the constructor. render and the build state cast it back
     * to DecalManager, so assigning any other RenderContext type would make those casts throw.
     */
    private RenderContext renderQueue = null;
    private PointSpriteBatch particleBatch = null;
    /**
     * Set by recordScore only when the all-time best is beaten. Cleared on revive, replay and
     * second chance, so the new-record text lasts only for the game-over screens that follow that
     * score.
     */
    private boolean newRecord = false;
    /**
     * Counts game overs reached when no rewarded ad was available. Each one takes a second off the
     * second-chance countdown in pause, render and onTick. Nothing in this class resets it, so the
     * shortening lasts for the screen's lifetime.
     */
    private int gameOversWithoutVideo = 0;
    /**
     * Holds the score saved just before GameState.score is zeroed on entering menuMode 7.
     */
    private long keptScore = 0;
    /**
     * Copied from GameState.stage on each build. It is zero-based, and render uses it for the two
     * level badges and to show the promotion bar from the second level on.
     */
    private long levelStage = 0;
    /**
     * Reset to 47 at construction, at each build and at each restart without video. It is
     * incremented on each rewarded second chance.
     */
    private MaskedValues.MaskedInt ballSequence = new MaskedValues.MaskedInt(47);
    /**
     * notifyDay and giftDay are day counts compared with GameState.getDays(). The build step and
     * the revive texts use them to choose revive kinds 2 and 3.
     */
    private int notifyDay = 1;
    private int giftDay = 50;
    /**
     * revives counts revives that were not free in the current level and indexes reviveKinds. The
     * build step fills up to three entries of reviveKinds, and getReviveKind answers 2 for any
     * index past the array.
     */
    private int revives = 0;
    private int reviveKinds[] = new int[]{0, 0, 0};
    /**
     * Set to 21 per level by the build step, lowered by one for each active bonus and raised by
     * each revive that is not free. menuMode 4 offers the revive screen only while it is below 21
     * and the score is non-zero.
     */
    private MaskedValues.MaskedInt attemptWindow = new MaskedValues.MaskedInt(20);
    /**
     * Counts the free revives granted on a positive stage. Nothing resets it per level, so the two
     * free revives are spread over the whole screen instance.
     */
    private int freeRevivesUsed = 0;
    /**
     * Promotion entry waiting to be shown or opened. openLink clears it once the link opens, and
     * onTick adopts one whenever AdManager2 reports an active promo and this is null.
     */
    private AdManager2.PromoEntry pendingPromo = null;
    /**
     * Starts true so the settings column is visible. While it is open, the first queued tap in
     * play only closes it and does not release the player.
     */
    private boolean settingsOpen = true;
    /**
     * Toggled by the panel settings button. It reveals the restore, sound and vibration panel
     * buttons and is reset on replay and on leaving menuMode 9.
     */
    private boolean showExtras = false;
    /**
     * Vertical offset of the background emitter relative to the player's height. State 2 also uses
     * it to snap the emitter back and to shift its live particles by the same amount.
     */
    private float backgroundOffsetY = -3.35f;
    private ParticleEmitter backgroundEmitter = null, burstEmitter = null;
    /**
     * Oscillators that move only when advance(delta) is called. coinShake jitters the coin icons
     * while coins count up, flashAnim advances while a new skin is flagged, and bounce pulses the
     * game-over buttons and the new-skin badge in menuModes 7 and 9.
     */
    private RandomSource.Oscillator coinShake = new RandomSource.Oscillator(-10f, 10f, 300f * 2f, 0f, -1),
            flashAnim = new RandomSource.Oscillator(0f, 0.4f, 1f, 0f, 2),
            bounce = new RandomSource.Oscillator(0f, 10f, 25f, 0f, -1);
    /**
     * powerRing is filled from FogSettings.powerLevel during play, and countdownPie fills over the
     * second-chance countdown. render sets both fills each frame and passes explicit bounds to
     * draw.
     */
    private PieSprite powerRing = null, countdownPie = null;
    private float topOffset, touchTimer;
    /**
     * Text y for the level badge numbers, computed once in the constructor from the scaled left
     * badge and the font at scale 1.
     */
    private float labelY;
    private float leftCenterX;
    private Rectangle leftBadgeBounds;
    /**
     * Index of the skin being previewed in the shop. It is -1 until the shop first opens, is then
     * seeded from the selected skin and afterwards follows the last tapped cell. Bit shifts and
     * skinSlots lookups use it.
     */
    private int activeSlot = -1;
    /**
     * Bit i marks skin i as newly unlocked. unlockReadySkins sets it, selecting or unlocking that
     * skin clears it, and render draws a badge on each flagged shop cell.
     */
    private int newSkinMask = 0;
    /**
     * Set when any skin unlocks. In menuMode 9 it sends the next tap into the shop instead of a
     * rebuild, makes render draw the badge on the coin button, and is cleared on shop entry.
     */
    private boolean newSkinUnlocked = false;
    /**
     * Seconds left on the shop shake. A tap on a locked row sets it to 3 and state 11 counts it
     * down. render shakes the coin box while it is above 1.85 and the reward label while it is
     * below 1.15.
     */
    private float shakeTimer = 0f;
    /**
     * Oscillator for both shop shakes. It advances only while shakeTimer is positive, so it
     * freezes at its last value between shakes.
     */
    private RandomSource.Oscillator shopShake = new RandomSource.Oscillator(-10f, 10f, 300f * 2f, -1);

    /**
     * AtomicInteger keeps increments whole if the rewardKind is touched from more than one thread.
     */
    private AtomicInteger rewardKind = new AtomicInteger(0);
    /**
     * Wall-clock milliseconds of the last timed coin reward. Starting at 0 puts the first reward's
     * deadline far in the past, so isTimeUp is true from the start.
     */
    private long lastCoinRewardTime = 0;
    /**
     * The skin that was selected when the shop opened. closeShop compares the current selection
     * with it so that it reloads the player only when the selection changed.
     */
    private int shopEntrySkin = 0;
    private boolean backPressed = false;
    private boolean isTransitioning = false;
    /**
     * Checked before a queued tap is acted on in menuModes 5, 6, 7 and 9. It is cleared after each
     * handled action and in onRewardEarned.
     */
    private boolean busy = false;
    /**
     * Set by touchDown for a free tap that hit no button and cleared by every touchUp. onTick
     * reads it while the finger is down, so play actions start on press rather than on release.
     */
    private boolean actionQueued = false;
    /**
     * Added to App.inputMultiplexer at the end of the constructor and removed in dispose, both
     * under App.lock.
     */
    private InputAdapter inputProcessor = null;
    /**
     * Wall-clock time at which state 4 began. State 4 ends once more than 1500 ms have passed
     * since it.
     */
    private long breakStartTime = 0;
    /**
     * shownCoins is the animated coin figure drawn in menuMode 9, coinsToCount is what still has
     * to be added to it, and coinCountRate is the count-up speed per second. The real balance is
     * GameState.coins, which is credited in full at once.
     */
    private float shownCoins = 0f, coinsToCount = 0f, coinCountRate = 0f;
    /**
     * Starts at a random index. It advances and wraps on replay, on leaving menuMode 9 and on each
     * openLink call in rotation mode, so the promotion bar and promotion screen cycle through the
     * titles.
     */
    private int titleIndex = 0;
    /**
     * Hit and draw areas in the 1200 x 1920 UI space, built once in the constructor and shared by
     * render and the touch handlers. Moving a control means changing it here, and both drawing and
     * hit testing follow.
     */
    private Rectangle rightBadgeBounds, progressBarBounds, noAdsBounds,
            backButtonBounds, panelSettingsBounds, shareBounds, panelRestoreBounds, primaryBounds, aboutBounds, restoreBounds, soundBounds, vibrationBounds, gameOneBounds, panelSoundBounds, panelVibrationBounds, facebookBounds, listRow2Bounds, listRow3Bounds, bottomBounds2;
    private Rectangle bannerBounds, footerBounds;
    /**
     * One cell per skin, indexed by skin number like GameState.skinSlots and skinPreviews. Touch
     * and render code loop over it by its length.
     */
    private Rectangle[] shopCellBounds;

    /**
     * Read as elapsed time by STATE_BREAK, by the menuMode 6 countdown and by the ray spin in
     * menuMode 9. pause() may raise it to shorten the countdown.
     */
    private float stateTimer;


    private float menuTimer;


    // ── Shop / input tracking ─────────────────────────────────────────────────
    private boolean multiTouchHeld = false;
    /**
     * Flipped by a fourth simultaneous touch. While set, render prints the live and smoothed frame
     * rates at the top of the play screen.
     */
    private boolean debugOverlay = false;

    /** Set when a touch started on one of the active buttons. */
    private boolean buttonPressed = false;

    /** Set when a touch started outside any button and above the banner. */
    private boolean freeTap = false;
    private float rightCenterX;

    // ── Game-over panel ───────────────────────────────────────────────────────
    private Rectangle panelAboutBounds;

    /**
     * Top-right coin button, which opens the shop from play. The shop also sizes its coin box and
     * icons from its width and height.
     */
    private Rectangle shopBounds;

    // ── Popup rows ────────────────────────────────────────────────────────────
    private Rectangle twitterBounds;
    /**
     * Four full-width rows reused by every popup. States 6, 8 and 9 use rows one and two, state 7
     * uses rows one to three, and the shop uses rows three and four.
     */
    private Rectangle listRow1Bounds;
    private Rectangle listRow4Bounds;


    /**
     * Builds the layout, camera, pie sprites, shop grid and emitters up front and registers the
     * touch handler last. Order matters: guiScale scaling of cameraPosition comes before the
     * camera copies it, dependent rectangles are derived from ones already scaled, and the handler
     * is created once every rectangle it reads exists.
     */
    GameScreen() {
        long screenStartMs = System.currentTimeMillis();
        long startTime = App.startMillis;

        float scale = App.guiScale;

        // The camera distance is scaled by how far guiScale is from 0.625, with the offset clamped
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
        // and later all use startBreakLater.
        if (GameState.getDays() == 1 && App.startBreakDay1
                || GameState.getDays() == 2 && App.startBreakDay2
                || GameState.getDays() >= 3 && App.startBreakLater) {
            App.scheduleBreak(0.0f);
        }

        // Apply perspective/camera settings to the 3D world view.
        App.perspCamera.fieldOfView = App.viewScaleY > 1.0f ? (55.0f * App.viewScaleY) : 55.0f;
        App.perspCamera.viewportWidth = 1200.0f;
        // The viewport is 1200 wide and 1920 times viewAspect tall, which matches the UI space
        // when viewAspect is 1.
        App.perspCamera.viewportHeight = (App.viewAspect * 1920.0f);
        App.perspCamera.near = 0.1f;
        App.perspCamera.far = 2000.0f;
        App.perspCamera.position.set(cameraPosition);
        App.perspCamera.lookAt(cameraTarget);

        // Lock world-up to Y-axis so the camera never rolls.
        PerspectiveCamera cam = App.perspCamera;
        Vector3 up = cam.up;
        up.x = 0;
        up.y = 1;
        up.z = 0;
        cam.update();

        // Starts the promotion rotation at a random title: nextInt over five titles yields 0 to 4.
        titleIndex = RandomSource.random.nextInt(gameTitles.length);

        // topOffset is always 0 here, so the top buttons sit at y 1760.
        topOffset = 0 * 0.5f;

        // ── Top buttons ──────────────────────────────────────────────────────────
        leftBadgeBounds = new Rectangle(265, 1760 - topOffset, 115, 115);
        rightBadgeBounds = new Rectangle(820, 1760 - topOffset, 115, 115);
        RandomSource.scaleRectangle(leftBadgeBounds);
        RandomSource.scaleRectangle(rightBadgeBounds);

        // ── Bar between the two top buttons ──────────────────────────────────────
        Rectangle anchorBtn = leftBadgeBounds;
        float anchorX = anchorBtn.x;
        float anchorY = anchorBtn.y;
        // The 40-high bar is centred vertically on the already scaled left badge (half its height
        // minus 20). It starts 105 right of the badge's x, and its width is the gap up to the
        // right badge less 95.
        float barY = anchorBtn.height * 0.5f + anchorY - 20;
        float barWidth = rightBadgeBounds.x - anchorX - 95;
        progressBarBounds = new Rectangle(anchorX + 105, barY, barWidth, 40);
        RandomSource.scaleRectangle(progressBarBounds);

        Assets.boldFont.getData().setScale(1, 1);
        GlyphLayout layout = glyphLayout;
        layout.setText(Assets.boldFont, "0");
        Rectangle leftBadge = leftBadgeBounds;
        // The font draws text hanging down from the given y, so adding half the height of "0" to
        // the badge centre centres the digit. The scale is set to 1 first because render draws
        // these numbers at scale 1.
        labelY = layout.height * 0.5f + (leftBadge.y + leftBadge.height * 0.5f);

        // Pre-compute horizontal centers for the labels of the two top buttons.
        leftCenterX = leftBadge.x + leftBadge.width * 0.5f;
        rightCenterX = rightBadgeBounds.x + rightBadgeBounds.width * 0.5f;

        // ── 3D world starting position ────────────────────────────────────────────
        FogSettings.m_popupTargetX = 600.0f;
        // FogSettings.m_popupTargetY is taken from the scaled left button y, minus 40.
        FogSettings.m_popupTargetY = anchorY - 40;

        // ── Game-over panel ───────────────────────────────────────────────────────
        noAdsBounds = new Rectangle(490.0f, 640.0f, 220.0f, 220.0f);
        panelSettingsBounds = new Rectangle(60, noAdsBounds.y - 250, 198, 198);
        // x is moved off-screen before scaling. panelRestoreBounds copies this x, so it starts off-screen
        // too.
        panelSettingsBounds.x = -500.0f; // start off-screen; animates in
        shareBounds = new Rectangle(80.0f, noAdsBounds.y - 250, 176.0f, 176.0f);
        // 1120 - 176 = 944, so the about button's right edge sits at x 1120.
        panelAboutBounds = new Rectangle(1120.0f - shareBounds.width, noAdsBounds.y - 250, 176.0f, 176.0f);
        // Restore is 80% of the settings button, so 198 becomes 158.4, and it sits 16 above it:
        // 390 + 198 + 16 = 604 before scaling.
        panelRestoreBounds = new Rectangle(panelSettingsBounds.x, panelSettingsBounds.y + panelSettingsBounds.height + 16.0f, panelSettingsBounds.width * 0.8f, panelSettingsBounds.height * 0.8f);

        RandomSource.scaleRectangle(noAdsBounds);
        RandomSource.scaleRectangle(panelSettingsBounds);
        RandomSource.scaleRectangle(panelAboutBounds);
        RandomSource.scaleRectangle(shareBounds);
        RandomSource.scaleRectangle(panelRestoreBounds);
        float panelRestoreX = panelRestoreBounds.x;
        // panelSoundBounds and panelVibrationBounds are built from the already scaled panelRestoreBounds, so they are
        // not passed through scaleRectangle again.
        panelSoundBounds = new Rectangle(panelRestoreX, panelRestoreBounds.y + panelRestoreBounds.height + 16.0f, panelRestoreBounds.width, panelRestoreBounds.height);
        Rectangle panelSoundRow = panelSoundBounds;
        float panelSoundX = panelSoundRow.x;
        // Vibration sits one more row up, so restore, sound and vibration form a column that rises
        // from the panel settings button. drawButtons and the touch handlers draw and test this
        // column only while showExtras is set.
        panelVibrationBounds = new Rectangle(panelSoundX, panelSoundRow.y + panelSoundRow.height + 16.0f, panelRestoreBounds.width, panelRestoreBounds.height);

        // ── Top-left settings button ─────────────────────────────────────────────
        backButtonBounds = new Rectangle(20.0f, 1780.0f, 130.0f, 130.0f);
        if (App.viewScaleY != 1.0f) {
            // Only the height is stretched by viewScaleY: at 1.2, 130 tall becomes 156 while the
            // width stays 130.
            backButtonBounds.height *= App.viewScaleY;
        }

        // ── Settings column, stacked downwards under the settings button ─────────
        Rectangle gear = backButtonBounds;
        float gearY = gear.y;
        float gearHeight = gear.height;
        float rowWidth = gear.width * 0.85f;
        float rowHeight = gearHeight * 0.85f;
        // The y and x set here are overwritten just below. Rows are 85% of the button (130 becomes
        // 110.5), centred under it with 16-unit gaps. With viewScaleY 1 the first row sits at x
        // 29.75 and y 1653.5, and the next at y 1527.
        aboutBounds = new Rectangle(gear.x, gearY - gearHeight, rowWidth, rowHeight);
        Rectangle gearButton = backButtonBounds;
        aboutBounds.x = gearButton.x + gearButton.width * 0.5f;
        aboutBounds.x -= aboutBounds.width * 0.5f;
        aboutBounds.y = gearButton.y - 16.0f - aboutBounds.height;
        Rectangle prevRow = aboutBounds;
        restoreBounds = new Rectangle(prevRow.x, prevRow.y - prevRow.height - 16.0f, aboutBounds.width, aboutBounds.height);
        Rectangle restoreRow = restoreBounds;
        soundBounds = new Rectangle(restoreRow.x, restoreRow.y - restoreRow.height - 16.0f, restoreRow.width, restoreRow.height);

        Rectangle soundRow = soundBounds;
        // Fourth row of the column. It is drawn and tappable only when App.canVibrate() is true,
        // so devices without it show three rows.
        vibrationBounds = new Rectangle(soundRow.x, soundRow.y - soundRow.height - 16.0f, restoreBounds.width, restoreBounds.height);

        // ── Top-right shop button ────────────────────────────────────────────────
        shopBounds = new Rectangle(1050.0f, 1780.0f, 130.0f, 130.0f);
        // The shop button gets the same vertical stretch as the settings button, so the two corner
        // buttons stay alike.
        if (App.viewScaleY != 1.0f) {
            shopBounds.height *= App.viewScaleY;
        }

        // ── Popup buttons and rows ───────────────────────────────────────────────
        if (App.guiScale < 0.6f) {
            facebookBounds = new Rectangle(412.0f, 60.0f, 128.0f, 128.0f);
            twitterBounds = new Rectangle(670.0f, 60.0f, 128.0f, 128.0f);
        } else {
            facebookBounds = new Rectangle(894.0f, 40.0f, 128.0f, 128.0f);
            twitterBounds = new Rectangle(1047.0f, 40.0f, 128.0f, 128.0f);
        }
        // Rows are 1100 wide and 130 tall, spaced 200 apart from y 910 down to 310, which leaves a
        // 70-unit gap between rows before scaling.
        listRow1Bounds = new Rectangle(50.0f, 910.0f, 1100.0f, 130.0f);
        listRow2Bounds = new Rectangle(50.0f, 710.0f, 1100.0f, 130.0f);
        listRow3Bounds = new Rectangle(50.0f, 510.0f, 1100.0f, 130.0f);
        listRow4Bounds = new Rectangle(50.0f, 310.0f, 1100.0f, 130.0f);
        RandomSource.scaleRectangle(facebookBounds);
        RandomSource.scaleRectangle(twitterBounds);
        RandomSource.scaleRectangle(listRow1Bounds);
        RandomSource.scaleRectangle(listRow2Bounds);
        RandomSource.scaleRectangle(listRow3Bounds);
        RandomSource.scaleRectangle(listRow4Bounds);

        TextureAtlas.AtlasRegion circle = Assets.whiteCircleFilledRegion;
        // The position given here is not used for drawing: render passes explicit bounds to each
        // draw and sets the fill every frame.
        powerRing = new PieSprite(circle, 600.0f, 1050.0f, 200.0f, 200.0f, true);
        powerRing.setProgress(0.0f);
        powerRing.setStartAngle(90.0f);
        // These match the values the build step sets. attemptWindow's field initialiser of 20 is
        // replaced here by 21.
        ballSequence.setValue(47);
        revives = 0;
        attemptWindow.setValue(21);
        TextureAtlas.AtlasRegion smallCircle = Assets.whiteCircleFilledRegion;
        countdownPie = new PieSprite(smallCircle, 600.0f, 960.0f, 100.0f, 100.0f, true);
        countdownPie.setProgress(0.0f);
        countdownPie.setStartAngle(90.0f);
        countdownPie.setClockwise(true);
        // Standard source-alpha blending is the default. render switches GL state itself for its
        // opaque, additive and blended passes.
        DecalManager renderContext = new DecalManager();
        renderQueue = renderContext;
        renderContext.setBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        if (particleBatch == null) {
            particleBatch = new PointSpriteBatch(App.perspCamera);
        }

        // ── Shop grid: cells of 290x261 filled left to right, wrapping at 1200 ───
        shopCellBounds = new Rectangle[GameState.skinCount];
        float rowY = 1489.0f;
        float column = 0.0f;
        // Columns fall at x 5, 300, 595 and 890. A fifth cell would end at 1475, past 1200, so it
        // wraps to x 5 on a row 266 lower (1489 to 1223). Four cells fit per row.
        for (int i = 0; i < GameState.skinCount; i++) {
            float cellX = 5.0f;
            float candidateX = 295.0f * column + 5.0f;
            if (candidateX + 290.0f > 1200.0f) {
                rowY -= 266.0f;
                column = 0.0f;
            } else {
                cellX = candidateX;
            }
            shopCellBounds[i] = new Rectangle(cellX, rowY, 290.0f, 261.0f);
            column += 1.0f;
        }
        // skinPreviews is static, so each new GameScreen replaces the previews of any earlier instance.
        // Only the currently selected skin starts highlighted.
        skinPreviews = new StencilSceneView[GameState.skinCount];
        for (int i = 0; i < GameState.skinCount; i++) {
            skinPreviews[i] = new StencilSceneView();
            Rectangle cell = shopCellBounds[i];
            skinPreviews[i].setViewport(cell.x, cell.y, cell.width, cell.height);
            skinPreviews[i].setSource(GameState.getSkinPath(i), i);
            if (GameState.currentSkin.getValue() == i) {
                skinPreviews[i].startLoad();
                skinPreviews[i].positionCompact();
            }
        }

        ShaderProgram program = Assets.particleShader;
        // A failed compile is only logged. renderParticles returns early whenever the shader is
        // missing or not compiled, so the game still runs without particles.
        if (program != null && !program.isCompiled()) {
            App.logShaderError("particle", Assets.particleShader.getLog(),
                    Assets.particleShader.getVertexShaderSource(), Assets.particleShader.getFragmentShaderSource());
        }

        // ── Background particle emitter ───────────────────────────────────────────────────
        ParticleEmitter background = new ParticleEmitter(0, 1, 1);
        backgroundEmitter = background;
        background.duration = 15.0f;
        background.emissionRate = 8.25f;
        background.complete = false;
        Vector3 backgroundOrigin = background.position;
        backgroundOrigin.x = 0.005f;
        // The origin takes backgroundOffsetY's value at construction; later changes to the backgroundOffsetY field do
        // not move it.
        backgroundOrigin.y = backgroundOffsetY;
        backgroundOrigin.z = 0.0f;
        background.initialDirection.set(0.0f, 1.0f, 0.0f);
        backgroundEmitter.spread.set(0.0f, 0.0f, 0.0f);
        backgroundEmitter.screenSpace = true;
        backgroundEmitter.velocity.set(0.85f, 0.2f, 0.3f);
        backgroundEmitter.randomVelocity.set(0.55f, 0.0f, 0.15f);
        backgroundEmitter.speedMin = 0.4f;
        backgroundEmitter.speedRange = 0.01f;
        // All three sizes scale together with App.gameScale: at 1.0 they are 21, 16 and 10.
        float particleScale = App.gameScale;
        backgroundEmitter.scaleMin = particleScale * 21.0f;
        backgroundEmitter.endScale = particleScale * 16.0f;
        backgroundEmitter.scaleRange = particleScale * 10.0f;
        backgroundEmitter.gravityEnd = -0.05f;
        backgroundEmitter.startColors[0].set(0.9f, 0.9f, 0.9f, 0.9f);
        backgroundEmitter.colorRanges[0].set(0.1f, 0.1f, 0.1f, 0.1f);
        backgroundEmitter.endColors[0].set(1.0f, 1.0f, 1.0f, 0.0f);
        backgroundEmitter.start(0.0f, null);

        // ── Burst emitter ────────────────────────────────────────────────────────
        ParticleEmitter burst = new ParticleEmitter(0, 1, 1);
        burstEmitter = burst;
        burst.delayedStart = true;
        burst.duration = 2.3f;
        burst.emissionRate = 1800.0f;
        burst.complete = true;
        Vector3 burstOrigin = burst.position;
        burstOrigin.x = 0.0f;
        burstOrigin.y = 0.0f;
        burstOrigin.z = 0.0f;
        burst.initialDirection.set(0.0f, 1.0f, 0.0f);
        burstEmitter.spread.set(0.0f, 1.0f, 0.0f);
        burstEmitter.screenSpace = false;
        burstEmitter.velocity.set(1.1f, 0.2f, 1.1f);
        burstEmitter.speedMin = 1.25f;
        burstEmitter.speedRange = 0.5f;
        float burstScale = App.gameScale;
        burstEmitter.scaleMin = 21.0f * burstScale;
        burstEmitter.endScale = 18.0f * burstScale;
        burstEmitter.scaleRange = burstScale * 38.0f;
        burstEmitter.gravityEnd = -1.0f;
        burstEmitter.startColors[0].set(0.5f, 0.5f, 0.5f, 0.85f);
        burstEmitter.colorRanges[0].set(0.5019608f, 0.5019608f, 0.5019608f, 0.15f);
        burstEmitter.endColors[0].set(1.0f, 1.0f, 1.0f, 0.0f);
        burstEmitter.rotationSpeedRange = 720.0f;
        burstEmitter.start(0.0f, null);
        stateTimer = 0.0f;

        // Both touch handlers unproject into the shared App.scratchVector, so touch coordinates
        // are in the 1200 x 1920 UI space and must be read before other code reuses that vector.
        inputProcessor = new InputAdapter() {
            @Override
            public boolean touchDown(int screenX, int screenY, int pointer, int button) {
                // Each touch starts with no button recorded. The checks below set it only for a
                // control that is live in the current state.
                buttonPressed = false;
                // A fourth finger toggles the debug overlay.
                if (pointer == 3 && !multiTouchHeld) {
                    multiTouchHeld = true;
                    debugOverlay = !debugOverlay;
                }
                App.orthoCamera.unproject(App.scratchVector.set(screenX, screenY, 0.0f));
                // A touch counts as a free tap only above the banner, at bannerHeight + 10 when a
                // height is known and 140 otherwise. Without a banner every touch qualifies, and a
                // hit on a button below cancels it.
                float bannerTop = App.bannerHeight > 0 ? App.bannerHeight + 10 : 140.0f;
                if (!App.bannerShown || App.bannerShown && App.scratchVector.y > bannerTop) {
                    freeTap = true;
                }
                Vector3 touch = App.scratchVector;
                // In play the checks run in priority order, so a touch over overlapping areas
                // counts once. The bottom promotion bar counts only under the same conditions
                // render uses to draw it.
                if (state == 5) {
                    if (GameApp.isInside(backButtonBounds, touch.x, touch.y)) {
                        buttonPressed = true;
                        freeTap = false;
                    } else if (GameApp.isInside(shopBounds, touch.x, touch.y)) {
                        buttonPressed = true;
                        freeTap = false;
                    } else if (levelStage > 0L && !App.bannerShown && App.purchaseState.getValue() != 1920
                            && App.shouldShowAds
                            && GameApp.isInsideArea(0.0f, 0.0f, 1200.0f, 130.0f, touch.x, touch.y)) {
                        buttonPressed = true;
                        freeTap = false;
                    } else if (settingsOpen) {
                        if (GameApp.isInside(aboutBounds, touch.x, touch.y)
                                || GameApp.isInside(restoreBounds, touch.x, touch.y)
                                || GameApp.isInside(soundBounds, touch.x, touch.y)
                                || App.canVibrate()
                                && GameApp.isInside(vibrationBounds, touch.x, touch.y)) {
                            buttonPressed = true;
                            freeTap = false;
                        }
                    }
                    // Game-over panel buttons only respond when menuMode is 9 or 7. The no-ads
                    // button returns early, so no other panel check runs for that touch.
                    if (menuMode == 9 || menuMode == 7) {
                        if (App.purchaseState.getValue() != 1920 && GameApp.isInside(noAdsBounds, touch.x, touch.y)) {
                            buttonPressed = true;
                            return super.touchDown(screenX, screenY, pointer, button);
                        }
                        if (GameApp.isInside(panelSettingsBounds, touch.x, touch.y)
                                || GameApp.isInside(panelAboutBounds, touch.x, touch.y)
                                || GameApp.isInside(shareBounds, touch.x, touch.y)) {
                            buttonPressed = true;
                        } else if (showExtras) {
                            if (GameApp.isInside(panelRestoreBounds, touch.x, touch.y)
                                    || GameApp.isInside(panelSoundBounds, touch.x, touch.y)
                                    || GameApp.isInside(panelVibrationBounds, touch.x, touch.y)) {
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
                            || GameApp.isInside(facebookBounds, touch.x, touch.y)
                            || GameApp.isInside(twitterBounds, touch.x, touch.y)) {
                        buttonPressed = true;
                    }
                } else if (state == STATE_PROMO) {
                    if (GameApp.isInside(backButtonBounds, touch.x, touch.y)) {
                        if (promoCloseDelay < 0.0f) {
                            buttonPressed = true;
                            freeTap = false;
                        }
                    } else {
                        buttonPressed = true;
                    }
                } else if (state == 11) {
                    // The back button, the locked third row, the reward fourth row and any shop
                    // cell register a press. The early returns on rows three and four skip the
                    // cell scan.
                    if (GameApp.isInside(backButtonBounds, touch.x, touch.y)) {
                        buttonPressed = true;
                    } else {
                        // activeSlot indexes GameState.skinSlots here and in touchUp, so it must
                        // already hold a valid skin index in state 11. Opening the shop seeds it
                        // from the selected skin whenever it is still negative.
                        if (GameState.skinBits.bitAnd(1 << activeSlot) == 0
                                && GameApp.isInside(listRow3Bounds, touch.x, touch.y)) {
                            buttonPressed = true;
                            return super.touchDown(screenX, screenY, pointer, button);
                        }
                        if (App.isRewardedAvailable() && GameApp.isInside(listRow4Bounds, touch.x, touch.y)) {
                            buttonPressed = true;
                            return super.touchDown(screenX, screenY, pointer, button);
                        }
                        for (int i = 0; i < shopCellBounds.length; i++) {
                            if (GameApp.isInside(shopCellBounds[i], touch.x, touch.y)) {
                                buttonPressed = true;
                            }
                        }
                    }
                }
                // The early returns above skip this line, so presses on the no-ads button, the
                // locked row or the reward row leave actionQueued false from the last touchUp.
                actionQueued = freeTap && !buttonPressed;
                return super.touchDown(screenX, screenY, pointer, button);
            }

            @Override
            public boolean touchDragged(int screenX, int screenY, int pointer) {
                // Dragging only keeps App.scratchVector current. touchUp unprojects the release
                // point again, so a drag that ends on a different control triggers that control.
                App.orthoCamera.unproject(App.scratchVector.set(screenX, screenY, 0.0f));
                return super.touchDragged(screenX, screenY, pointer);
            }

            @Override
            public boolean touchUp(int screenX, int screenY, int pointer, int button) {
                // Lifting the fourth pointer re-arms the overlay toggle in touchDown.
                if (pointer == 3 && multiTouchHeld) {
                    multiTouchHeld = false;
                }
                // Controls act on release, and only when the touch also began on a control.
                // Because the release point is tested again, sliding from one button to another
                // triggers the second.
                if (buttonPressed) {
                    App.orthoCamera.unproject(App.scratchVector.set(screenX, screenY, 0.0f));
                    Vector3 touch = App.scratchVector;
                    if (state == 5) {
                        if (GameApp.isInside(backButtonBounds, touch.x, touch.y)) {
                            Assets.playTick();
                            settingsOpen = !settingsOpen;
                        } else if (GameApp.isInside(shopBounds, touch.x, touch.y)) {
                            // Open the skin shop.
                            Assets.playTick();
                            // The shop remembers state 5, so closeShop returns to play.
                            previousState = state;
                            state = 11;
                            App.showAd(false);
                            App.logSkins();
                            shopEntrySkin = GameState.currentSkin.getValue();
                            newSkinUnlocked = false;
                            requestRewarded(false);
                            if (activeSlot < 0) {
                                activeSlot = shopEntrySkin;
                            }
                            if (skinPreviews != null) {
                                for (StencilSceneView effect : skinPreviews) {
                                    effect.release();
                                }
                            }
                        } else if (levelStage > 0L && !App.bannerShown && App.purchaseState.getValue() != 1920
                                && App.shouldShowAds
                                && GameApp.isInsideArea(0.0f, 0.0f, 1200.0f, 130.0f, touch.x, touch.y)) {
                            Assets.playTick();
                            GameScreen.openLink(GameScreen.this, true);
                        } else if (settingsOpen) {
                            if (GameApp.isInside(aboutBounds, touch.x, touch.y)) {
                                Assets.playTick();
                                // The about screen pauses sounds and clears gameActive. A free tap
                                // in that screen restores both and returns to state 5.
                                Assets.suppressSound();
                                App.logAbout();
                                App.gameActive = false;
                                state = 7;
                            } else if (GameApp.isInside(restoreBounds, touch.x, touch.y)) {
                                Assets.playTick();
                                App.onPurchasePending();
                            } else if (GameApp.isInside(soundBounds, touch.x, touch.y)) {
                                GameState.soundOn ^= true;
                                Assets.playTick();
                            } else if (App.canVibrate()
                                    && GameApp.isInside(vibrationBounds, touch.x, touch.y)) {
                                // Toggles between 0 and 1 and vibrates once when switched on, so
                                // the setting gives immediate feedback.
                                int vibration = GameState.vibroMode == 0 ? 1 : 0;
                                GameState.vibroMode = vibration;
                                if (vibration != 0) {
                                    App.vibrateShort();
                                }
                                Assets.playTick();
                            }
                        }
                        // The panel is tested after the settings column. A no-ads hit switches to
                        // the purchase screen, and its early return skips the other panel checks
                        // for this release.
                        if (menuMode == 9 || menuMode == 7) {
                            if (App.purchaseState.getValue() != 1920 && GameApp.isInside(noAdsBounds, touch.x, touch.y)) {
                                Assets.playTick();
                                Assets.suppressSound();
                                App.logNoAds();
                                state = 6;
                                freeTap = false;
                                return super.touchUp(screenX, screenY, pointer, button);
                            }
                            if (GameApp.isInside(panelSettingsBounds, touch.x, touch.y)) {
                                Assets.playTick();
                                showExtras = !showExtras;
                            } else if (GameApp.isInside(panelAboutBounds, touch.x, touch.y)) {
                                Assets.playTick();
                                Assets.suppressSound();
                                App.logAbout();
                                App.gameActive = false;
                                state = 7;
                            } else if (GameApp.isInside(shareBounds, touch.x, touch.y)) {
                                // Share the current progress.
                                Assets.playTick();
                                GameState.sharePressed = true;
                                long passedLevel = GameState.stage.getValue();
                                if (menuMode == 8) {
                                    passedLevel += 1L;
                                }
                                // The shared score is the larger of bestScore and currentScore. A
                                // positive score with a positive level produces the
                                // level-and-score text, and a positive score alone produces the
                                // score text. Otherwise the generic text is used. Language 0
                                // selects English; any other value selects the alternate text.
                                long score = GameState.bestScore.getValue();
                                long currentScore = GameState.score.getValue();
                                if (score <= currentScore) {
                                    score = currentScore;
                                }
                                App.shareGame(score > 0L
                                        ? passedLevel > 0L
                                        ? GameState.language == 0
                                        ? "Hey look! I passed lvl " + passedLevel + " and got " + score
                                        + " scores in Hit Ball. Try to beat me. ;)"
                                        : "\u042d\u0439 \u0441\u043c\u043e\u0442\u0440\u0438! \u042f \u043f\u0440\u043e\u0448\u0435\u043b "
                                        + passedLevel
                                        + " \u0443\u0440\u043e\u0432\u0435\u043d\u044c \u0438 \u0443 \u043c\u0435\u043d\u044f "
                                        + score
                                        + " \u043e\u0447\u043a\u043e\u0432 \u0432 Hit Ball. \u0421\u043c\u043e\u0436\u0435\u0448\u044c \u043f\u0435\u0440\u0435\u0431\u0438\u0442\u044c? ;)"
                                        : GameState.language == 0
                                        ? "Hey look! I got " + score + " scores in Hit Ball. Try to beat me. ;)"
                                        : "\u042d\u0439 \u0441\u043c\u043e\u0442\u0440\u0438! \u042f \u0443 \u043c\u0435\u043d\u044f "
                                        + score
                                        + " \u043e\u0447\u043a\u043e\u0432 \u0432 Hit Ball. \u0421\u043c\u043e\u0436\u0435\u0448\u044c \u043f\u0435\u0440\u0435\u0431\u0438\u0442\u044c? ;)"
                                        : GameState.language == 0 ? "Hey look! I play in Hit Ball. Try to beat me. ;)"
                                        : "\u042d\u0439 \u0441\u043c\u043e\u0442\u0440\u0438! \u042f \u0438\u0433\u0440\u0430\u044e \u0432 Hit Ball. \u0421\u043c\u043e\u0436\u0435\u0448\u044c \u043f\u043e\u0431\u0438\u0442\u044c \u043c\u043e\u0439 \u0440\u0435\u043a\u043e\u0440\u0434? ;)");
                            } else if (showExtras) {
                                if (GameApp.isInside(panelRestoreBounds, touch.x, touch.y)) {
                                    Assets.playTick();
                                    App.onPurchasePending();
                                } else if (GameApp.isInside(panelSoundBounds, touch.x, touch.y)) {
                                    GameState.soundOn ^= true;
                                    Assets.playTick();
                                } else if (GameApp.isInside(panelVibrationBounds, touch.x, touch.y) && App.vibroState != 100
                                        && Gdx.input.isPeripheralAvailable(Input.Peripheral.Vibrator)) {
                                    // Any value other than 0 becomes 0, so the panel toggle only
                                    // ever stores 0 or 1.
                                    GameState.vibroMode = GameState.vibroMode != 0 ? 0 : 1;
                                    Assets.playTick();
                                }
                            }
                        }
                    } else if (state == 6) {
                        if (GameApp.isInside(listRow1Bounds, touch.x, touch.y)) {
                            Assets.playTick();
                            App.startPurchase();
                        } else if (GameApp.isInside(listRow2Bounds, touch.x, touch.y)) {
                            Assets.playTick();
                            Assets.resumeSounds();
                            state = 5;
                        }
                    } else if (state == 7) {
                        if (GameApp.isInside(listRow1Bounds, touch.x, touch.y)) {
                            Assets.playTick();
                            App.openSite(1);
                        } else if (GameApp.isInside(listRow2Bounds, touch.x, touch.y)) {
                            Assets.playTick();
                            App.openPrivacy();
                        } else if (GameApp.isInside(listRow3Bounds, touch.x, touch.y)) {
                            Assets.playTick();
                            App.openMoreGames(1);
                        } else if (GameApp.isInside(facebookBounds, touch.x, touch.y)) {
                            Assets.playTick();
                            App.openFacebook();
                        } else if (GameApp.isInside(twitterBounds, touch.x, touch.y)) {
                            Assets.playTick();
                            App.openTwitter();
                        }
                    } else if (state == 8) {
                        if (GameApp.isInside(listRow1Bounds, touch.x, touch.y)) {
                            Assets.playTick();
                            App.logLike();
                            // Platform 0 moves on to the rate request (state 9). Any other
                            // platform rates at once and returns to state 1.
                            if (App.platform == 0) {
                                state = 9;
                            } else {
                                GameState.likeRated = true;
                                App.rateApp();
                                Assets.resumeSounds();
                                state = STATE_BUILD;
                            }
                        } else if (GameApp.isInside(listRow2Bounds, touch.x, touch.y)) {
                            Assets.playTick();
                            App.logDontLike();
                            GameState.likeInterval = App.dontLikeInterval;
                            Assets.resumeSounds();
                            state = STATE_BUILD;
                            startAdFlow();
                        }
                    } else if (state == 9) {
                        if (GameApp.isInside(listRow1Bounds, touch.x, touch.y)) {
                            Assets.playTick();
                            App.rateApp();
                            GameState.likeRated = true;
                            Assets.resumeSounds();
                            state = STATE_BUILD;
                        } else if (GameApp.isInside(listRow2Bounds, touch.x, touch.y)) {
                            Assets.playTick();
                            GameState.likeInterval = App.rateLaterInterval;
                            Assets.resumeSounds();
                            state = STATE_BUILD;
                            startAdFlow();
                        }
                    } else if (state == STATE_PROMO) {
                        // A tap outside the close button opens the promotion through openLink. A
                        // tap on the close button unregisters a pending type 2 entry without
                        // opening it.
                        if (!GameApp.isInside(backButtonBounds, touch.x, touch.y)) {
                            GameScreen.openLink(GameScreen.this, false);
                        } else if (pendingPromo != null && pendingPromo.type == 2) {
                            AdManager2.unregister(2, pendingPromo.baseUrl);
                        }
                        Assets.resumeSounds();
                        Assets.playTick();
                        // Every exit resumes sounds and schedules a break: 0.5 in short-break
                        // mode, 0.75 for the first session when lastAdFormat is not 3 or for a
                        // long session when it is not 9, and 0.5 otherwise.
                        if (App.shortBreakMode) {
                            App.scheduleBreak(0.5f);
                        } else if (App.sessionCount == 0 && App.lastAdFormat != 3) {
                            App.scheduleBreak(0.75f);
                        } else if (App.isLongSession() && App.lastAdFormat != 9) {
                            App.scheduleBreak(0.75f);
                        } else {
                            App.scheduleBreak(0.5f);
                        }
                        promoKind = 0;
                        state = STATE_BUILD;
                    } else if (state == 11) {
                        if (GameApp.isInside(backButtonBounds, touch.x, touch.y)) {
                            Assets.playTick();
                            closeShop();
                        } else {
                            // For the locked skin being previewed, a tap on row three branches
                            // three ways. If its requirement is not met, a hint is shown. If its
                            // unlock type is not 7, the 3-second shake starts. Otherwise a
                            // rewarded ad is requested, but only if one is ready and the skin
                            // allows it.
                            if (GameState.skinBits.bitAnd(1 << activeSlot) == 0
                                    && GameApp.isInside(listRow3Bounds, touch.x, touch.y)) {
                                Assets.playTick();
                                if (!GameState.skinSlots[activeSlot].isExpired()) {
                                    showLockedHint();
                                    freeTap = false;
                                    return super.touchUp(screenX, screenY, pointer, button);
                                }
                                if (GameState.skinSlots[activeSlot].mode != 7) {
                                    shakeTimer = 3.0f;
                                    freeTap = false;
                                    return super.touchUp(screenX, screenY, pointer, button);
                                }
                                if (App.isRewardedAvailable() && GameState.skinSlots[activeSlot].isExpired()) {
                                    // rewardKind records which rewarded request is pending: 2 for the
                                    // locked-skin row, 1 for row four.
                                    rewardKind.set(2);
                                    App.showRewarded(2);
                                }
                                freeTap = false;
                                return super.touchUp(screenX, screenY, pointer, button);
                            }
                            if (GameApp.isInside(listRow4Bounds, touch.x, touch.y) && App.isRewardedAvailable()
                                    && isTimeUp()) {
                                rewardKind.set(1);
                                App.showRewarded(1);
                            } else {
                                for (int i = 0; i < shopCellBounds.length; i++) {
                                    if (GameApp.isInside(shopCellBounds[i], touch.x, touch.y)) {
                                        Assets.playTick();
                                        int bit = 1 << i;
                                        if (GameState.skinBits.bitAnd(bit) != 0) {
                                            // Owned skin: select it.
                                            if (skinPreviews != null && skinPreviews[GameState.currentSkin.getValue()] != null
                                                    && skinPreviews[i] != null) {
                                                // Three previews move: the previously viewed one and
                                                // the currently selected one go wide, and the tapped
                                                // one goes compact. activeSlot still holds the old
                                                // index here because it is updated after this block.
                                                skinPreviews[activeSlot].positionWide();
                                                skinPreviews[GameState.currentSkin.getValue()].positionWide();
                                                skinPreviews[i].positionCompact();
                                            }
                                            GameState.currentSkin.setValue(i);
                                            // The check is needed because clearNewSkinFlag toggles
                                            // with XOR, and calling it on a clear bit would set
                                            // that bit.
                                            if ((newSkinMask & bit) != 0) {
                                                clearNewSkinFlag(bit);
                                            }
                                        } else {
                                            // Locked skin: only preview it.
                                            if (activeSlot != GameState.currentSkin.getValue()) {
                                                skinPreviews[activeSlot].positionWide();
                                            }
                                            skinPreviews[i].positionCompact();
                                        }
                                        activeSlot = i;
                                    }
                                }
                            }
                        }
                    }
                } else if (state == 7 && freeTap) {
                    Assets.resumeSounds();
                    App.gameActive = true;
                    Assets.playTick();
                    state = 5;
                }
                // Both flags are cleared on every release, so a queued action lasts only while the
                // finger is down.
                freeTap = false;
                actionQueued = false;
                return super.touchUp(screenX, screenY, pointer, button);
            }
        };
        // The processor is added under App.lock and the multiplexer is set again as the active
        // processor, so the new handler receives input.
        synchronized (App.lock) {
            InputAdapter adapter = inputProcessor;
            if (adapter != null) {
                App.inputMultiplexer.addProcessor(adapter);
                Gdx.input.setInputProcessor(App.inputMultiplexer);
            }
        }
    }


    // Opens the next promoted title's store page in turn, or the link of the pending ad slot.
    static void openLink(GameScreen screen, boolean banner) {
        // promoKind 0 means plain rotation: the store page for titleIndex opens, then titleIndex
        // advances and wraps, so consecutive calls cycle through all five titles. App.platform 0
        // selects the first link set, and the last title's link gets a different query form.
        if (screen.promoKind == 0) {
            if (App.platform == 0) {
                if (screen.titleIndex < gameTitles.length - 1) {
                    if (banner) {
                        App.openUrl(marketUrls[screen.titleIndex] + "&referrer=utm_source%3Dgame11%26utm_medium%3Dbanner11");
                    } else {
                        App.openUrl(marketUrls[screen.titleIndex] + "&referrer=utm_source%3Dgame11%26utm_medium%3Dinter11");
                    }
                } else {
                    if (banner) {
                        App.openUrl(marketUrls[screen.titleIndex] + "?utm_source=inapp-android&utm_medium=banner11x&utm_campaign=game11");
                    } else {
                        App.openUrl(marketUrls[screen.titleIndex] + "?utm_source=inapp-android&utm_medium=inter11x&utm_campaign=game11");
                    }
                }
            } else {
                if (screen.titleIndex < gameTitles.length - 1) {
                    if (banner) {
                        App.openUrl(appStoreUrls[screen.titleIndex] + "?pt=YOUR_PROVIDER_TOKEN&ct=game11banner&mt=8");
                    } else {
                        App.openUrl(appStoreUrls[screen.titleIndex] + "?pt=YOUR_PROVIDER_TOKEN&ct=game11inter&mt=8");
                    }
                } else {
                    if (banner) {
                        App.openUrl(appStoreUrls[screen.titleIndex] + "?pt=YOUR_PROVIDER_TOKEN&ct=game11bannerx&mt=8");
                    } else {
                        App.openUrl(appStoreUrls[screen.titleIndex] + "?pt=YOUR_PROVIDER_TOKEN&ct=game11interx&mt=8");
                    }
                }
            }
            screen.titleIndex++;
            if (screen.titleIndex >= gameTitles.length) {
                screen.titleIndex = 0;
            }
        } else {
            // If no slot is pending, nothing opens and promoKind is left unchanged.
            AdManager2.PromoEntry promo = screen.pendingPromo;
            if (promo != null) {
                screen.promoKind = 0;
                if (promo.type == 1) {
                    // Type 1 entries go to onNewGameButton and are unregistered as type 1. Any
                    // other type goes to onCrossPromoButton and is unregistered as type 2.
                    App.onNewGameButton(promo.buildUrl());
                    // Reads pendingPromo.baseUrl before it is set to null below; swapping those
                    // lines would throw.
                    AdManager2.unregister(1, screen.pendingPromo.baseUrl);
                } else {
                    App.onCrossPromoButton(promo.buildUrl());
                    AdManager2.unregister(2, screen.pendingPromo.baseUrl);
                }
                screen.pendingPromo = null;
            }
        }
    }

    private static final int ddd = 600; 
    /**
     * Apart from these constants, the values of state appear as literals throughout (0, 2, 4 to 9,
     * 11), so searching for a state means searching for its number as well.
     */
    private static final int STATE_PROMO = 10; 


    /**
     * STATE_PROMO (10) is also stored in state, so these values must stay distinct from it.
     */
    private static final int STATE_BUILD = 1; 
    /**
     * The break runs as two states: 3 waits 0.85 s of stateTimer and then shows the break, and 4
     * waits 1500 ms before returning to previousState. resume() ends either one early.
     */
    private static final int STATE_BREAK = 3; 


    // Once the stage threshold is passed, picks a new-game or cross-promotion slot to show.
    private void startAdFlow() {
        // Both conditions must hold; otherwise nothing changes and the state the caller set
        // stands, which is STATE_BUILD after the rate screens and the result screen and 5 after a
        // replay.
        if (GameState.stage.getValue() > App.breakAfterStage.getValue() && App.isBreakDue()) {
            AdManager2.PromoEntry adSlot = AdManager2.findByType(1); 
            // A new-game slot is used only once its image has loaded and its slot count is 0.
            // Incrementing slot afterwards makes the same entry fail this check next time.
            if (adSlot != null && adSlot.primaryImage.texture != null && adSlot.slot == 0) {
                pendingPromo = adSlot;

                Assets.suppressSound();
                state = STATE_PROMO;
                // promoKind records what openLink will act on: 2 for a new-game slot, 1 for
                // cross-promotion, 0 for plain title rotation.
                promoKind = 2;
                // The close button stays inactive for 2 seconds for a new game and 1 second for
                // cross-promotion, counted down by STATE_PROMO in onTick.
                promoCloseDelay = 2;
                adSlot.slot++;
                App.onNewGameScreen(adSlot.baseUrl);
            } else { 
                // At a purchase state of 1920, no cross-promotion is tried.
                if (App.purchaseState.getValue() != 1920) { 

                    if (App.randomPromo) {
                        adSlot = AdManager2.pickRandomByType(2);
                    } else {
                        adSlot = AdManager2.findByType(2);
                    }
                    // && binds tighter than ||, so the slot count and pendingRewardType are checked
                    // only while an interstitial is ready.
                    if (adSlot != null && adSlot.primaryImage.texture != null && (!App.interstitialReady || App.pendingRewardType <= 0 && adSlot.slot == 0)) {
                        pendingPromo = adSlot;

                        Assets.suppressSound();
                        state = STATE_PROMO;
                        promoKind = 1;
                        promoCloseDelay = 1;
                        adSlot.slot++;
                        // Setting pendingRewardType to 2 makes the interstitial-ready side of the
                        // test above fail on later calls until it is lowered again.
                        App.pendingRewardType = 2;
                        if (!App.interstitialReady) {
                            App.logAdNotReady(0);
                        }
                        App.onCrossPromoScreen(adSlot.baseUrl);
                    } else if (!App.interstitialReady) {
                        state = STATE_PROMO;
                        promoKind = 0;
                        promoCloseDelay = 1;
                        App.logAdNotReady(0);
                    } else {
                        // The current state is saved before switching, and stateTimer is reset so the
                        // surfacing motion starts from zero.
                        previousState = state;
                        state = STATE_BREAK;
                        stateTimer = 0;
                    }
                } 
            } 
        } 
    }


    // Marks every skin whose view reports ready; returns true if any did.
    private boolean unlockReadySkins() {
        boolean unlocked = false;
        if (GameState.skinSlots != null) { 
            for (int i = 0, count = GameState.skinSlots.length; i < count; i++) {
                // Every non-null slot's update() runs even after an earlier slot reports ready, so
                // one pass can unlock several skins, each getting its bit in skinBits and in
                // newSkinMask.
                if (GameState.skinSlots[i] != null && GameState.skinSlots[i].update()) {
                    App.logSkinReady(i);
                    GameState.skinBits.setBits((1 << i));
                    newSkinUnlocked = true;
                    newSkinMask |= 1 << i;
                    unlocked = true;
                }
            }
        }
        return unlocked;
    }


    /**
     * Draws the game-over panel inside the caller's open sprite batch in three passes: shadow
     * discs, tinted fill discs, then white outlines and icons on top. It only reads layout and
     * flags; the panel's taps are handled in touchUp.
     */
    private void drawButtons() {
        // Each ring grows by pulse on every side, so its width grows by pulseTwice; with pulse = 5 the
        // shadow spans x-25 and width+50, keeping it centred.
        float pulse = bounce.getValue();
        float pulseTwice = pulse * 2;
        // At a purchaseState of 1920 the noAds button is not drawn at all.
        if (App.purchaseState.getValue() != 1920) {
            App.spriteBatch.setColor(0, 0, 0, 0.25f);
            App.spriteBatch.draw(Assets.whiteCircleFilledRegion, noAdsBounds.x - 20 - pulse, noAdsBounds.y - 20 - pulse, noAdsBounds.width + 40 + pulseTwice, noAdsBounds.height + 40 + pulseTwice);

            App.spriteBatch.setColor(0, 0.45f, 0, 0.85f);
            App.spriteBatch.draw(Assets.whiteCircleFilledRegion, noAdsBounds.x - 1 - pulse, noAdsBounds.y - 1 - pulse, noAdsBounds.width + 2 + pulseTwice, noAdsBounds.height + 2 + pulseTwice);

        }

        // About and share get a 15-unit shadow ring; the settings button has none.
        App.spriteBatch.setColor(0, 0, 0, 0.2f);
        App.spriteBatch.draw(Assets.whiteCircleFilledRegion, panelAboutBounds.x - 15, panelAboutBounds.y - 15, panelAboutBounds.width + 30, panelAboutBounds.height + 30);
        App.spriteBatch.draw(Assets.whiteCircleFilledRegion, shareBounds.x - 15, shareBounds.y - 15, shareBounds.width + 30, shareBounds.height + 30);


        // Fill discs are 1 unit larger than each button on every side, so the outline drawn later
        // sits just inside them.
        App.spriteBatch.setColor(0, 0.25f, 0, 0.85f);

        App.spriteBatch.draw(Assets.whiteCircleFilledRegion, panelSettingsBounds.x - 1, panelSettingsBounds.y - 1, panelSettingsBounds.width + 2, panelSettingsBounds.height + 2);
        App.spriteBatch.draw(Assets.whiteCircleFilledRegion, panelAboutBounds.x - 1, panelAboutBounds.y - 1, panelAboutBounds.width + 2, panelAboutBounds.height + 2);
        App.spriteBatch.draw(Assets.whiteCircleFilledRegion, shareBounds.x - 1, shareBounds.y - 1, shareBounds.width + 2, shareBounds.height + 2);

        if (showExtras) {
            App.spriteBatch.draw(Assets.whiteCircleFilledRegion, panelRestoreBounds.x - 1, panelRestoreBounds.y - 1, panelRestoreBounds.width + 2, panelRestoreBounds.height + 2);

            App.spriteBatch.draw(Assets.whiteCircleFilledRegion, panelVibrationBounds.x - 1, panelVibrationBounds.y - 1, panelVibrationBounds.width + 2, panelVibrationBounds.height + 2);


            App.spriteBatch.draw(Assets.whiteCircleFilledRegion, panelSoundBounds.x - 1, panelSoundBounds.y - 1, panelSoundBounds.width + 2, panelSoundBounds.height + 2);

        }

        App.spriteBatch.setColor(1, 1, 1, 1);
        if (App.purchaseState.getValue() != 1920) {
            App.spriteBatch.draw(Assets.whiteCircleOutlinedRegion, noAdsBounds.x - pulse, noAdsBounds.y - pulse, noAdsBounds.width + pulseTwice, noAdsBounds.height + pulseTwice);

            // Icons are inset 20 on every side, so a 220 button shows a 180 icon. The no-ads icon
            // pulses with the same offset as its ring.
            App.spriteBatch.draw(Assets.noAdsRegion, noAdsBounds.x + 20 - pulse, noAdsBounds.y + 20 - pulse, noAdsBounds.width - 40 + pulseTwice, noAdsBounds.height - 40 + pulseTwice);

        }


        App.spriteBatch.setColor(1, 1, 1, 0.8f);
        App.spriteBatch.draw(Assets.whiteCircleOutlinedRegion, panelSettingsBounds.x, panelSettingsBounds.y, panelSettingsBounds.width, panelSettingsBounds.height);
        App.spriteBatch.draw(Assets.settingsRegion, panelSettingsBounds.x + 20, panelSettingsBounds.y + 20, panelSettingsBounds.width - 40, panelSettingsBounds.height - 40);


        App.spriteBatch.draw(Assets.whiteCircleOutlinedRegion, panelAboutBounds.x, panelAboutBounds.y, panelAboutBounds.width, panelAboutBounds.height);
        App.spriteBatch.draw(Assets.aboutRegion, panelAboutBounds.x + 20, panelAboutBounds.y + 20, panelAboutBounds.width - 40, panelAboutBounds.height - 40);

        App.spriteBatch.draw(Assets.whiteCircleOutlinedRegion, shareBounds.x, shareBounds.y, shareBounds.width, shareBounds.height);
        App.spriteBatch.draw(Assets.shareRegion, shareBounds.x + 20, shareBounds.y + 20, shareBounds.width - 40, shareBounds.height - 40);

        if (showExtras) {
            App.spriteBatch.draw(Assets.whiteCircleOutlinedRegion, panelRestoreBounds.x, panelRestoreBounds.y, panelRestoreBounds.width, panelRestoreBounds.height);
            App.spriteBatch.draw(Assets.restoreRegion, panelRestoreBounds.x + 20, panelRestoreBounds.y + 20, panelRestoreBounds.width - 40, panelRestoreBounds.height - 40);

          
                // The sound icon is drawn before its outline, and in dimmed grey when sound is
                // off. The colour set here carries into the outline drawn next, so that outline
                // dims too.
                if (GameState.soundOn) {
                    App.spriteBatch.setColor(1, 1, 1, 1);
                    App.spriteBatch.draw(Assets.soundOnRegion, panelSoundBounds.x + 20, panelSoundBounds.y + 20, panelSoundBounds.width - 40, panelSoundBounds.height - 40);
                } else {
                    App.spriteBatch.setColor(0.9f, 0.9f, 0.9f, 0.7f);
                    App.spriteBatch.draw(Assets.soundOffRegion, panelSoundBounds.x + 20, panelSoundBounds.y + 20, panelSoundBounds.width - 40, panelSoundBounds.height - 40);
                }
        
            App.spriteBatch.draw(Assets.whiteCircleOutlinedRegion, panelSoundBounds.x, panelSoundBounds.y, panelSoundBounds.width, panelSoundBounds.height);
        

            if (GameState.vibroMode == 1) {
                App.spriteBatch.setColor(1, 1, 1, 1);
                App.spriteBatch.draw(Assets.vibroOnRegion, panelVibrationBounds.x + 20, panelVibrationBounds.y + 20, panelVibrationBounds.width - 40, panelVibrationBounds.height - 40);
            } else {
                App.spriteBatch.setColor(0.9f, 0.9f, 0.9f, 0.7f);
                App.spriteBatch.draw(Assets.vibroOffRegion, panelVibrationBounds.x + 20, panelVibrationBounds.y + 20, panelVibrationBounds.width - 40, panelVibrationBounds.height - 40);
            }
            App.spriteBatch.draw(Assets.whiteCircleOutlinedRegion, panelVibrationBounds.x, panelVibrationBounds.y, panelVibrationBounds.width, panelVibrationBounds.height);
        }

    }


    /**
     * Shared by pause(), render and onTick so that the countdown shown, timed and shortened agree.
     * Change them together.
     */
    private static final float SECOND_CHANCE_CUTOFF = 5.0F;
    private static final float SECOND_CHANCE_SECONDS = 6.55F;
    /**
     * Sizes passed to startPack for the main, burst and background packs.
     */
    private static final int POOL_BUFFER_SIZE = 8192;
    private static final int POOL_BUFFER_SIZE_SMALL = 768;
    private static final int POOL_BUFFER_SIZE_TINY = 128;


    /**
     * Packs every point sprite for the frame in up to four startPack groups: the player's
     * particles with trails, the glow emitters of each tube segment, the background emitter, and
     * the burst in menuMode 8. Each startPack opens a group with its own texture, and end()
     * submits them all.
     */
    private void renderParticles() {
        if (Assets.particleShader == null || !Assets.particleShader.isCompiled()) {
            return;
        }

        if (player != null && player.particles != null && !player.particles.complete) {
            particleBatch.setCamera(App.perspCamera);
            particleBatch.startPack(POOL_BUFFER_SIZE, Assets.particle01Texture, Assets.particleShader);

            // Only living particles are drawn, and each one adds trailLength extra points stepping
            // back along its trail.
            for (int i = 0; i < player.particles.particleCount; ++i) {
                if (player.particles.particles[i].life > 0.0F) {
                    particleBatch.addPoint(player.particles.particles[i].position, player.particles.particles[i].color,
                            player.particles.particles[i].regionU, player.particles.particles[i].regionV,
                            player.particles.particles[i].scale, player.particles.particles[i].regionSpanU,
                            player.particles.particles[i].rotation);

                    // Trail points shrink and fade with each step back
                    float trailScale = player.particles.particles[i].scale;
                    tempColor.set(player.particles.particles[i].color);

                    for (int t = 0; t < player.particles.particles[i].trailLength; ++t) {
                        // Scale and alpha both fall by 15% per step, so a scale-20 particle gives
                        // trail points of 17, 14.45, 12.28 and so on.
                        trailScale *= 0.85F;
                        tempColor.a *= 0.85F;
                        particleBatch.addPoint(player.particles.particles[i].getTrailPoint(-t), tempColor,
                                player.particles.particles[i].regionU, player.particles.particles[i].regionV,
                                trailScale, player.particles.particles[i].regionSpanU, player.particles.particles[i].rotation);
                    }
                }
            }
        }

        particleBatch.setCamera(App.perspCamera);
        particleBatch.startPack(POOL_BUFFER_SIZE, Assets.particle01Texture, Assets.particleShader);

        // Every object from m_firstSegmentIdx onward must be a TubeSegment, or this cast throws.
        for (int i = FogSettings.m_firstSegmentIdx; i < FogSettings.m3DObjects.size(); ++i) {
            TubeSegment block = (TubeSegment) FogSettings.m3DObjects.get(i);

            if (block.glowLarge != null) {
                for (int g = 0, n = block.glowLarge.length; g < n; ++g) {
                    if (block.glowLarge[g] != null && !block.glowLarge[g].complete) {
                        ParticleEmitter fx = block.glowLarge[g];

                        for (int p = 0; p < fx.particleCount; ++p) {
                            if (fx.particles[p].life > 0.0F) {
                                particleBatch.addPoint(fx.particles[p].position, fx.particles[p].color,
                                        fx.particles[p].regionU, fx.particles[p].regionV,
                                        fx.particles[p].scale, fx.particles[p].regionSpanU,
                                        fx.particles[p].rotation);

                                // Segment glows shrink linearly instead: with scale 12 and
                                // trailLength 3, decay is 3 and the trail scales are 9, 6 and 3,
                                // never reaching zero. Alpha falls by 17.5% per step.
                                float decay = fx.particles[p].scale / (fx.particles[p].trailLength + 1);
                                float trailScale = fx.particles[p].scale;
                                tempColor.set(fx.particles[p].color);

                                for (int t = 0; t < fx.particles[p].trailLength; ++t) {
                                    trailScale -= decay;
                                    tempColor.a *= 0.825F;

                                    particleBatch.addPoint(fx.particles[p].getTrailPoint(-t), tempColor,
                                            fx.particles[p].regionU, fx.particles[p].regionV,
                                            trailScale, fx.particles[p].regionSpanU, fx.particles[p].rotation);
                                }
                            }
                        }
                    }
                }
            }

            // Small glows draw only their head point, with no trail.
            if (block.glowSmall != null) {
                for (int g = 0, n = block.glowSmall.length; g < n; ++g) {
                    if (block.glowSmall[g] != null && !block.glowSmall[g].complete) {
                        ParticleEmitter fx = block.glowSmall[g];

                        for (int p = 0; p < fx.particleCount; ++p) {
                            if (fx.particles[p].life > 0.0F) {
                                particleBatch.addPoint(fx.particles[p].position, fx.particles[p].color,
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
            particleBatch.startPack(POOL_BUFFER_SIZE_TINY, backgroundTexture, Assets.particleShader);

            float alphaMod = 1.0F;
            // Mode 8 draws the background at 40% of its alpha; every other mode uses full alpha.
            if (menuMode == 2) {
                alphaMod = 1.0F;
            } else if (menuMode == 8) {
                alphaMod = 0.4F;
            }

            // backgroundEmitter is not null-checked, so it must be assigned whenever backgroundTexture is set.
            for (int i = 0; i < backgroundEmitter.particleCount; ++i) {
                if (backgroundEmitter.particles[i].life > 0.0F) {
                    tempVector.x = backgroundEmitter.particles[i].position.x;
                    tempVector.y = backgroundEmitter.particles[i].position.y;
                    tempVector.z = backgroundEmitter.particles[i].position.z;

                    // tempColor is a copy, so scaling its alpha leaves the particle's own colour
                    // untouched.
                    tempColor.set(backgroundEmitter.particles[i].color);
                    tempColor.a *= alphaMod;

                    particleBatch.addPoint(tempVector, tempColor, backgroundEmitter.particles[i].regionU,
                            backgroundEmitter.particles[i].regionV, backgroundEmitter.particles[i].scale,
                            backgroundEmitter.particles[i].regionSpanU, backgroundEmitter.particles[i].rotation);
                }
            }
        }

        // The mode check is tested first, so burstEmitter is only dereferenced in mode 8 and may be
        // null in other modes.
        if (menuMode == 8 && burstEmitter.particleCount > 0) {
            particleBatch.startPack(POOL_BUFFER_SIZE_SMALL, Assets.starsTexture, Assets.particleShader);

            for (int i = 0; i < burstEmitter.particleCount; ++i) {
                if (burstEmitter.particles[i].life > 0.0F) {
                    tempVector.x = burstEmitter.particles[i].position.x;
                    tempVector.y = burstEmitter.particles[i].position.y;
                    tempVector.z = burstEmitter.particles[i].position.z;

                    particleBatch.addPoint(tempVector, burstEmitter.particles[i].color,
                            burstEmitter.particles[i].regionU, burstEmitter.particles[i].regionV,
                            burstEmitter.particles[i].scale, burstEmitter.particles[i].regionSpanU,
                            burstEmitter.particles[i].rotation);
                }
            }
        }

        particleBatch.end();
    }

    /**
     * Indexes 0 to 2 return what the build step stored. From the fourth revive on (index 3 and up)
     * the answer is 2. revives only rises from 0 in this class.
     */
    private int getReviveKind(int index) {
        if (index < reviveKinds.length) {
            return reviveKinds[index];
        }

        return 2;
    }

    /**
     * activeSlot must index skinSlots and stay below 31 for the bit shifts; the initial -1 would
     * fail on the array access.
     */
    private void unlockActiveSkin() {
        App.logSkinReady(activeSlot);
        GameState.skinBits.setBits(1 << activeSlot);

        Slot view = GameState.skinSlots[activeSlot];
        view.frozen.setOne();

        // In mode 6 the goal doubles as the coin price. In mode 7 it is the number of rewarded
        // views needed, as onRewardEarned compares progress against it.
        int cost = view.goal.getValue();

        // In mode 6 the skin is paid for with its goal, and shownCoins drops by the same
        // amount as the coins.
        if (GameState.skinSlots[activeSlot].mode == 6) {
            GameState.coins.add(-cost);
            shownCoins -= cost;
        }

        // Preview positions are swapped using the old current skin, so this has to run before
        // currentSkin is overwritten below.
        if (skinPreviews != null && skinPreviews[GameState.currentSkin.getValue()] != null &&
                skinPreviews[activeSlot] != null) {
            skinPreviews[GameState.currentSkin.getValue()].positionWide();
            skinPreviews[activeSlot].positionCompact();
        }

        GameState.currentSkin.setValue(activeSlot);

        int mask = 1 << activeSlot;
        if ((newSkinMask & mask) != 0) {
            newSkinMask ^= mask;
        }

        // Every slot's update() runs with its result ignored, unlike unlockReadySkins, which sets
        // bits for the slots that return true.
        int slotCount = GameState.skinSlots.length;

        for (int i = 0; i < slotCount; ++i) {
            GameState.skinSlots[i].update();
        }

        GameState.dirty = true;
        GameState.changed = true;
    }

    /**
     * True once more than waitBaseSeconds + giftWaitSeconds have passed since lastCoinRewardTime.
     * With 240 and 60 that is after 300,000 ms, and exactly at the limit it is still false.
     */
    private boolean isTimeUp() {
        long elapsed = System.currentTimeMillis() - lastCoinRewardTime;
        return (App.waitBaseSeconds + App.giftWaitSeconds) * 1000L < elapsed;
    }

    /**
     * Returns to the state the shop was opened from: 5 from play, or STATE_BUILD after a level
     * result. It reloads the player's skin only when the selection changed, and finishLoading
     * blocks until the new config's assets are loaded so that updateBounds sees them.
     */
    private void closeShop() {
        state = previousState;

        // Reload the player only when the selected skin changed
        if (shopEntrySkin != GameState.currentSkin.getValue()) {
            shopEntrySkin = GameState.currentSkin.getValue();

            if (player != null) {
                player.loadConfig(GameState.getCurrentSkinPath());
                player.skinIndex = GameState.currentSkin.getValue();
                player.state = 0;
                Assets.assetManager.finishLoading();
                player.updateBounds();
                App.logSkinSelect();
            }
        }
    }

    /**
     * Toggles the bit, so callers must only pass a bit that is currently set.
     */
    private void clearNewSkinFlag(int bit) {
        newSkinMask ^= bit;
    }

    /**
     * Reuses the shop shake timer, so the locked-skin hint appears as the same 3-second shake.
     */
    private void showLockedHint() {
        shakeTimer = 3.0f;
    }

    private void requestRewarded(boolean loaded) {
        App.requestRewarded(0);
    }

    /**
     * Adjusts FogSettings' timescale and bias after each level. A loss lowers timescale by 0.2,
     * down to 0.1, and raises the bias by 0.25, up to 2.85. A win raises timescale by 0.15 toward
     * 1.0 (1.25 once daysCounter reaches 3) and lowers the bias by 0.2 toward 1.0.
     */
    private void adaptDifficulty(boolean penalty) {
        FogSettings.resetBreakStreak();

        int phase = FogSettings.m_gamePhase;
        FogSettings.m_camera_shakeIntensity = 0.0F;

        if (penalty) {
            // A loss ends a win streak, and its length is kept in lastWinStreak before the reset.
            if (GameState.winStreak.isPositive()) {
                GameState.lastWinStreak = GameState.winStreak.getValue();
                GameState.winStreak.reset();
            }

            GameState.lostStreak.increment();
            GameState.winLostFactor.decrement();
            GameState.fpsMean.addValue(-1.0F);
            FogSettings.m_level_timescale = FogSettings.m_level_timescale - 0.2F;
            FogSettings.m_difficulty_brn_bias = FogSettings.m_difficulty_brn_bias + 0.25F;

            // Repeated losses from 1.0 give 0.8, 0.6, 0.4 and 0.2; the fifth reaches 0 and is
            // clamped to 0.1.
            if (FogSettings.m_level_timescale < 0.1F) {
                FogSettings.m_level_timescale = 0.1F;
            }

            if (FogSettings.m_difficulty_brn_bias > 2.85F) {
                FogSettings.m_difficulty_brn_bias = 2.85F;
            }

            float timescale = FogSettings.m_level_timescale;
            float brightnessBias = FogSettings.m_difficulty_brn_bias;
            OrthographicCamera cam = App.orthoCamera;
        } else {
            GameState.winStreak.increment();

            // lastLostStreak, set here on a win, is what onTick's difficulty step reads right
            // after calling adaptDifficulty(false).
            if (GameState.lostStreak.isPositive()) {
                GameState.lastLostStreak = GameState.lostStreak.getValue();
                GameState.lostStreak.reset();
            }

            GameState.winLostFactor.increment();
            GameState.fpsMean.addValue(1.0F);

            float target = GameState.daysCounter.getValue() < 3 ? 1.0F : 1.25F;
            float current;

            // Only a timescale below the target rises: from 0.95 with target 1.0 a win gives 1.1,
            // which is capped to 1.0. A value already above the target is left as it is.
            if (FogSettings.m_level_timescale < target) {
                current = FogSettings.m_level_timescale;
                FogSettings.m_level_timescale = current + 0.15F;

                if (FogSettings.m_level_timescale > target) {
                    FogSettings.m_level_timescale = target;
                }
            }

            if (FogSettings.m_difficulty_brn_bias > 1.0F) {
                current = FogSettings.m_difficulty_brn_bias;
                FogSettings.m_difficulty_brn_bias = current - 0.2F;

                if (FogSettings.m_difficulty_brn_bias < 1.0F) {
                    FogSettings.m_difficulty_brn_bias = 1.0F;
                }
            }

        }

        GameState.fpsMean.getMean();
    }

    /**
     * Copies the current score into lastScore and raises the daily and all-time bests when they
     * are exceeded. It reads GameState.score directly, so callers run it before zeroing the score.
     */
    private void recordScore() {
        GameState.lastScore.copyFrom(GameState.score);

        if (GameState.bestDayScore.getValue() < GameState.lastScore.getValue()) {
            GameState.bestDayScore.copyFrom(GameState.lastScore);
        }

        // newRecord marks a new all-time best; a tie with the best score does not count.
        if (GameState.bestScore.getValue() < GameState.lastScore.getValue()) {
            GameState.bestScore.copyFrom(GameState.lastScore);
            newRecord = true;
        } else {
            newRecord = false;
        }
    }

    /**
     * Releases what the constructor created and removes the touch handler under the same lock used
     * to add it, then has FogSettings clear the world. The static skinPreviews and
     * backgroundTexture are not changed here.
     */
    @Override
    public void dispose() {
        if (shapeRenderer != null) {
            shapeRenderer.dispose();
            shapeRenderer = null;
        }

        if (particleBatch != null) {
            particleBatch.dispose();
            particleBatch = null;
        }

        synchronized (App.lock) {
            if (inputProcessor != null) {
                App.inputMultiplexer.removeProcessor(inputProcessor);
                inputProcessor = null;
            }
        }

        FogSettings.clearWorld();
    }

    /**
     * Only during the second-chance countdown (menuMode 6) and outside debug mode, pausing moves
     * the countdown close to its end. For a 6.55 s countdown paused at 2 s, stateTimer jumps to
     * 5.55, leaving one second after resume.
     */
    @Override
    public void pause() {
        if (menuMode == 6 && !App.debugMode) {
            // With gameOversWithoutVideo 1 the target is 5.55; from 2 upward it falls below 5.0 and
            // is set to 4.25.
            float target = SECOND_CHANCE_SECONDS - gameOversWithoutVideo;
            if (target < SECOND_CHANCE_CUTOFF) {
                target = 4.25F;
            }

            // stateTimer is only ever raised, so that it stays no more than 1.0 below the target.
            float diff = target - stateTimer;
            if (diff > 1.0F) {
                stateTimer = target - 1.0F;
            }
        }
    }

    /**
     * Coming back to the app ends either break state at once and restores previousState. Every
     * other state continues unchanged.
     */
    @Override
    public void resume() {
        if (state == STATE_BREAK || state == 4) {
            state = previousState;
            previousState = 0;
        }
    }

    /**
     * Only the shop reacts to back. The method answers true in every state.
     */
    @Override
    public boolean onBackPressed() {
        if (state == 11) {
            closeShop();
        }

        return true;
    }

    /**
     * Leaves the purchase screen for play only once purchaseState reads 1920. In any other state,
     * or before the purchase completes, it does nothing.
     */
    @Override
    public void onNoAdsPurchased() {
        if (App.purchaseState.getValue() == 1920 && state == 6) {
            Assets.playTick();
            Assets.resumeSounds();
            state = 5;
        }
    }

    @Override
    public void onRewardEarned() {
        // rewardKind is read and cleared in one atomic step. 0 revives the player from the
        // second-chance screen, 1 grants the timed coin reward, and any other value advances the
        // previewed skin's progress. The resets at the end re-enable input on every path.
        int action = rewardKind.getAndSet(0);

        if (action == 0) {
            // Kind 0 is set by menuMode 6 just before showRewarded(0). menuMode goes straight to
            // 2, so play resumes without passing through the revive screen.
            player.reset();
            App.onGameStart("second chance");
            Assets.resumeSounds();
            menuMode = 2;
            ballSequence.increment();
            newRecord = false;
        } else if (action == 1) {
            lastCoinRewardTime = System.currentTimeMillis();
            // Two grants totalling 500 coins, mirrored in shownCoins.
            GameState.coins.add(125);
            GameState.coins.add(375);
            shownCoins += 125.0F;
            shownCoins += 375.0F;

            unlockReadySkins();

            GameState.dirty = true;
            GameState.changed = true;
        } else {
            // Uses activeSlot, so it relies on the shop still previewing the skin the ad was
            // requested for. waitStartTime restarts that slot's timer for the next view.
            GameState.skinSlots[activeSlot].progress.increment();
            GameState.skinSlots[activeSlot].waitStartTime.setValue(System.currentTimeMillis());
            int goal = GameState.skinSlots[activeSlot].goal.getValue();

            // The skin is unlocked only once progress reaches its goal; otherwise only
            // waitStartTime is restarted.
            if (goal <= GameState.skinSlots[activeSlot].progress.getValue()) {
                GameState.skinSlots[activeSlot].ready.setOne();
                unlockActiveSkin();
            }
        }

        busy = false;
        actionQueued = false;
        App.inputLocked = false;
    }


    static {
        // tempVector and tempColor are final fields without initialisers, so they must be assigned
        // in this static block.
        tempVector = new Vector3(0.0F, 0.0F, 0.0F);
        tempColor = new Color();
    }

	/**
	 * Frozen while menuMode is 7, because the score is cleared on entering that mode. In every
	 * other mode render refreshes it each frame from GameState.score.
	 */
	private long displayedScore = 0L;
	private int retryCount = 0;
	private float topInset;

/**
 * Scene that draws one full-screen layout per frame, chosen by `state`. All 2D coordinates are in
 * a fixed 1200 x 1920 UI space through App.orthoCamera. App.viewScaleX and viewScaleY stretch icons
 * along one axis so they keep their shape on other screen aspects.
 */
	/**
	 * Draws the current state. Font alignment values are libGDX Align: 1 center, 8 left, 16 right.
	 */
	@Override
	public void render(float delta, boolean clear) {
		// Clearing is optional, but the viewport is always reset to the full screen first, and
		// again after the shop previews draw.
		if (clear) {
			clearScreen();
		}
		Gdx.gl.glViewport(0, 0, App.screenWidth, App.screenHeight);
		int currentState = state;
		// State 5 is the in-game screen. renderQueue must be a DecalManager here, or the casts
		// below throw.
		if (currentState == 5) {
			// The gradient background is drawn first with blending off, filling the screen behind
			// the 3D world.
			Gdx.gl.glDisable(GL20.GL_BLEND);
			this.shapeRenderer.setProjectionMatrix(App.orthoCamera.combined);
			this.shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
			this.shapeRenderer.rect(0.0F, 0.0F, 1200.0F, 1920.0F, FogSettings.m_bgBottomLeft, FogSettings.m_bgBottomRight, FogSettings.m_bgTopRight,
					FogSettings.m_bgTopLeft);
			this.shapeRenderer.end();
			// Three passes follow: opaque geometry with back-face culling, depth test and depth
			// writes; additive geometry (source alpha, one) with depth testing off; then blended
			// geometry tested against depth without writing it, so transparent surfaces do not
			// hide one another.
			Gdx.gl.glEnable(GL20.GL_CULL_FACE);
			Gdx.gl.glCullFace(GL20.GL_BACK);
			Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
			Gdx.gl.glDepthFunc(GL20.GL_LESS);
			Gdx.gl.glDepthMask(true);
			Gdx.gl.glDisable(GL20.GL_BLEND);
			((DecalManager) this.renderQueue).renderOpaque(App.perspCamera);
			int phase = FogSettings.m_gamePhase;
			Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
			Gdx.gl.glEnable(GL20.GL_BLEND);
			Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
			((DecalManager) this.renderQueue).renderAdditive(App.perspCamera);
			Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
			Gdx.gl.glDisable(GL20.GL_CULL_FACE);
			Gdx.gl.glDepthMask(false);
			((DecalManager) this.renderQueue).renderBlended(App.perspCamera);
			((DecalManager) this.renderQueue).resetPool();
			((DecalManager) this.renderQueue).flushBatch(App.perspCamera);
			renderParticles();
			Gdx.gl.glDisable(GL20.GL_CULL_FACE);
			App.spriteBatch.setProjectionMatrix(App.orthoCamera.combined);
			App.spriteBatch.begin();
			if (menuMode != 7) {
				this.displayedScore = GameState.score.getValue();
			}
			int mode = menuMode;
			// Modes 5, 6 and 7 cover the world with a 96% opaque blue sheet, mode 9 uses a lighter
			// blue, and the other modes leave the world uncovered.
			if (mode != 5 && mode != 7 && mode != 6) {
				if (mode == 9) {
					App.spriteBatch.setColor(0.0F, 0.63529414F, 0.99607843F, 0.96F);
					Assets.whiteQuadPatch.draw(App.spriteBatch, 0.0F, 0.0F, 1200.0F, 1920.0F);
				}
			} else {
				App.spriteBatch.setColor(0.078431375F, 0.4509804F, 0.9647059F, 0.96F);
				Assets.whiteQuadPatch.draw(App.spriteBatch, 0.0F, 0.0F, 1200.0F, 1920.0F);
			}
			// Power ring, centred at x 600, y 760: a 148-wide shadow disc (526 + 74 = 600), a
			// 130-wide inner disc and a 138-wide pie. Heights are multiplied by viewScaleY so the
			// circles stay round.
			if (menuMode == 2 && FogSettings.powerLevel != 0.0) {
				App.spriteBatch.setColor(0.0F, 0.0F, 0.0F, 0.2F);
				float outerHalf = App.viewScaleY * 74.0F;
				App.spriteBatch.draw(Assets.whiteCircleFilledRegion, 526.0F, 760.0F - outerHalf, 148.0F, outerHalf * 2.0F);
				float innerHalf = App.viewScaleY * 65.0F;
				App.spriteBatch.draw(Assets.whiteCircleFilledRegion, 535.0F, 760.0F - innerHalf, 130.0F, innerHalf * 2.0F);
				powerRing.setProgress(FogSettings.powerLevel);
				powerRing.setColor(Color.WHITE);
				float pieHalf = App.viewScaleY * 69.0F;
				powerRing.draw(App.spriteBatch, 531.0F, 760.0F - pieHalf, 138.0F, pieHalf * 2.0F);
			}
			// Fraction of breakable pieces broken, so 7 of 20 gives 0.35 and the bar fills that
			// fraction of its width. In float division a zero m_breakableCount yields NaN or
			// infinity instead of throwing.
			float progressRatio = (float) FogSettings.m_breakCount / FogSettings.m_breakableCount;
			Color theme = FogSettings.m_contrastColor;
			App.spriteBatch.setColor(theme.r, theme.g, theme.b, 0.35F);
			Assets.whiteQuadPatch.draw(App.spriteBatch, progressBarBounds.x, progressBarBounds.y, progressBarBounds.width, progressBarBounds.height);
			App.spriteBatch.setColor(FogSettings.m_contrastColor);
			Assets.whiteQuadPatch.draw(App.spriteBatch, progressBarBounds.x, progressBarBounds.y, progressBarBounds.width * progressRatio,
					progressBarBounds.height);
			App.spriteBatch.setColor(FogSettings.m_contrastColor);
			App.spriteBatch.draw(Assets.whiteCircleFilledRegion, leftBadgeBounds.x, leftBadgeBounds.y, leftBadgeBounds.width,
					leftBadgeBounds.height);
			App.spriteBatch.draw(Assets.whiteCircleFilledRegion, rightBadgeBounds.x, rightBadgeBounds.y, rightBadgeBounds.width,
					rightBadgeBounds.height);
			Assets.boldFont.getData().setScale(1.0F, 1.0F);
			Assets.boldFont.setColor(1.0F, 1.0F, 1.0F, 1.0F);
			// levelStage is zero-based: levelStage 0 shows "1" on the left badge and "2" on the right.
			Assets.boldFont.draw(App.spriteBatch, "" + (this.levelStage + 1L), leftCenterX, labelY, 0.0F, 1, false);
			Assets.boldFont.draw(App.spriteBatch, "" + (this.levelStage + 2L), rightCenterX, labelY, 0.0F, 1, false);
			Assets.boldFont.getData().setScale(2.0F, 2.0F);
			Assets.boldFont.setColor(1.0F, 1.0F, 1.0F, 1.0F);
			Assets.boldFont.draw(App.spriteBatch, "" + this.displayedScore, 600.0F, leftBadgeBounds.y - 20.0F, 0.0F, 1,
					false);
			// Floating texts kept in FogSettings.m_particles draw themselves while the sprite
			// batch is open.
			int textCount = FogSettings.m_particles.size();
			for (int i = 0; i < textCount; i++) {
				FogSettings.m_particles.get(i).draw();
			}
			// With settingsOpen set, the full button row is drawn. Otherwise only the corner and
			// coin buttons appear, with icons dimmed further in modes 1, 2 and 8.
			if (settingsOpen) {
				int buttonMode = menuMode;
				if (buttonMode != 2 && buttonMode != 1) {
					App.spriteBatch.setColor(1.0F, 1.0F, 1.0F, 0.25F);
				} else {
					App.spriteBatch.setColor(0.1F, 0.1F, 0.1F, 0.35F);
				}
				App.spriteBatch.draw(Assets.whiteCircleFilledRegion, backButtonBounds.x - 10.0F, backButtonBounds.y - 10.0F,
						backButtonBounds.width + 20.0F, backButtonBounds.height + 20.0F);
				App.spriteBatch.draw(Assets.whiteCircleFilledRegion, aboutBounds.x - 8.0F, aboutBounds.y - 8.0F,
						aboutBounds.width + 16.0F, aboutBounds.height + 16.0F);
				App.spriteBatch.draw(Assets.whiteCircleFilledRegion, restoreBounds.x - 8.0F, restoreBounds.y - 8.0F,
						restoreBounds.width + 16.0F, restoreBounds.height + 16.0F);
				App.spriteBatch.draw(Assets.whiteCircleFilledRegion, soundBounds.x - 8.0F, soundBounds.y - 8.0F,
						soundBounds.width + 16.0F, soundBounds.height + 16.0F);
				if (App.canVibrate()) {
					App.spriteBatch.draw(Assets.whiteCircleFilledRegion, vibrationBounds.x - 8.0F, vibrationBounds.y - 8.0F,
							vibrationBounds.width + 16.0F, vibrationBounds.height + 16.0F);
				}
				App.spriteBatch.draw(Assets.whiteCircleFilledRegion, shopBounds.x - 10.0F, shopBounds.y - 10.0F,
						shopBounds.width + 20.0F, shopBounds.height + 20.0F);
				App.spriteBatch.setColor(1.0F, 1.0F, 1.0F, 0.85F);
				App.spriteBatch.draw(Assets.coinRegion, shopBounds.x + 15.0F, shopBounds.y + 15.0F,
						shopBounds.width - 30.0F, shopBounds.height - 30.0F);
				App.spriteBatch.draw(Assets.settingsRegion, backButtonBounds.x + 2.0F, backButtonBounds.y + 2.0F,
						backButtonBounds.width - 4.0F, backButtonBounds.height - 4.0F);
				App.spriteBatch.draw(Assets.aboutRegion, aboutBounds.x + 2.0F, aboutBounds.y + 2.0F,
						aboutBounds.width - 4.0F, aboutBounds.height - 4.0F);
				App.spriteBatch.draw(Assets.restoreRegion, restoreBounds.x + 2.0F, restoreBounds.y + 2.0F,
						restoreBounds.width - 4.0F, restoreBounds.height - 4.0F);
				if (GameState.soundOn) {
					App.spriteBatch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
					App.spriteBatch.draw(Assets.soundOnRegion, soundBounds.x + 2.0F, soundBounds.y + 2.0F,
							soundBounds.width - 4.0F, soundBounds.height - 4.0F);
				} else {
					App.spriteBatch.setColor(0.9F, 0.9F, 0.9F, 0.7F);
					App.spriteBatch.draw(Assets.soundOffRegion, soundBounds.x + 2.0F, soundBounds.y + 2.0F,
							soundBounds.width - 4.0F, soundBounds.height - 4.0F);
				}
				if (App.canVibrate()) {
					if (GameState.vibroMode == 1) {
						App.spriteBatch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
						App.spriteBatch.draw(Assets.vibroOnRegion, vibrationBounds.x + 2.0F, vibrationBounds.y + 2.0F,
								vibrationBounds.width - 4.0F, vibrationBounds.height - 4.0F);
					} else {
						App.spriteBatch.setColor(0.9F, 0.9F, 0.9F, 0.7F);
						App.spriteBatch.draw(Assets.vibroOffRegion, vibrationBounds.x + 2.0F, vibrationBounds.y + 2.0F,
								vibrationBounds.width - 4.0F, vibrationBounds.height - 4.0F);
					}
				}
			} else {
				int buttonMode = menuMode;
				if (buttonMode != 2 && buttonMode != 1 && buttonMode != 8) {
					App.spriteBatch.setColor(1.0F, 1.0F, 1.0F, 0.25F);
				} else {
					App.spriteBatch.setColor(0.1F, 0.1F, 0.1F, 0.1F);
				}
				App.spriteBatch.draw(Assets.whiteCircleFilledRegion, backButtonBounds.x - 10.0F, backButtonBounds.y - 10.0F,
						backButtonBounds.width + 20.0F, backButtonBounds.height + 20.0F);
				App.spriteBatch.draw(Assets.whiteCircleFilledRegion, shopBounds.x - 10.0F, shopBounds.y - 10.0F,
						shopBounds.width + 20.0F, shopBounds.height + 20.0F);
				int iconMode = menuMode;
				if (iconMode != 2 && iconMode != 1 && iconMode != 8) {
					App.spriteBatch.setColor(1.0F, 1.0F, 1.0F, 0.35F);
				} else {
					App.spriteBatch.setColor(1.0F, 1.0F, 1.0F, 0.15F);
				}
				App.spriteBatch.draw(Assets.settingsRegion, backButtonBounds.x + 2.0F, backButtonBounds.y + 2.0F,
						backButtonBounds.width - 4.0F, backButtonBounds.height - 4.0F);
				if (menuMode == 9) {
					App.spriteBatch.setColor(1.0F, 1.0F, 1.0F, 0.85F);
					// While coinsToCount is positive, the coin icon is shifted sideways by the
					// oscillator value.
					if (coinsToCount > 0.0F) {
						float shakenX = shopBounds.x + 15.0F + coinShake.getValue();
						App.spriteBatch.draw(Assets.coinRegion, shakenX, shopBounds.y + 15.0F, shopBounds.width - 30.0F,
								shopBounds.height - 30.0F);
					} else {
						App.spriteBatch.draw(Assets.coinRegion, shopBounds.x + 15.0F, shopBounds.y + 15.0F,
								shopBounds.width - 30.0F, shopBounds.height - 30.0F);
					}
				} else {
					App.spriteBatch.draw(Assets.coinRegion, shopBounds.x + 15.0F, shopBounds.y + 15.0F,
							shopBounds.width - 30.0F, shopBounds.height - 30.0F);
				}
			}
			App.spriteBatch.setColor(1.0F, 1.0F, 1.0F, 0.9F);
			// The warning badge hangs off the coin button's lower-left corner. In mode 9 it grows
			// by twice 45% of the bounce, so bounce 10 gives an offset of 4.5 and a 79-unit badge.
			if (newSkinUnlocked) {
				float bounceOffset;
				float bounceGrow;
				if (menuMode == 9) {
					bounceOffset = bounce.getValue() * 0.45F;
					bounceGrow = bounceOffset + bounceOffset;
				} else {
					bounceGrow = 0.0F;
					bounceOffset = 0.0F;
				}
				float badgeX = shopBounds.x - 15.0F - bounceOffset;
				float badgeY = shopBounds.y - 45.0F - bounceOffset;
				float badgeSize = bounceGrow + 70.0F;
				App.spriteBatch.draw(Assets.warningIconRegion, badgeX, badgeY, badgeSize, badgeSize * App.viewScaleY);
			}
			int bestMode = menuMode;
			// The best score appears only in modes 6, 7 and 9 and only once it is above zero.
			// With newRecord, string 10 replaces it.
			if (bestMode == 9 || bestMode == 6 || bestMode == 7) {
				long best = GameState.bestScore.getValue();
				if (best > 0L) {
					Assets.boldFont.getData().setScale(1.25F, 1.25F);
					Assets.boldFont.setColor(1.0F, 1.0F, 1.0F, 0.9F);
					if (!newRecord) {
						Assets.boldFont.draw(App.spriteBatch, StringTable.getString(9) + best, 600.0F,
								leftBadgeBounds.y - 130.0F, 0.0F, 1, false);
					} else {
						Assets.boldFont.draw(App.spriteBatch, StringTable.getString(10), 600.0F, leftBadgeBounds.y - 130.0F,
								0.0F, 1, false);
					}
				}
			}
			int hintMode = menuMode;
			// Modes 1 and 3 show string 0 in a dark box across the middle, and mode 3 also shows
			// the pause label above it.
			if (hintMode == 1 || hintMode == 3) {
				App.spriteBatch.setColor(0.0F, 0.0F, 0.0F, 0.85F);
				Assets.whiteQuadPatch.draw(App.spriteBatch, 50.0F, 580.0F, 1100.0F, 200.0F);
				Assets.boldFont.getData().setScale(1.0F, 1.0F);
				Assets.boldFont.setColor(1.0F, 1.0F, 1.0F, 1.0F);
				Assets.boldFont.draw(App.spriteBatch, StringTable.getString(0), 600.0F, 730.0F, 0.0F, 1, false);
			}
			int overlayMode = menuMode;
			if (overlayMode == 3) {
				App.spriteBatch.setColor(0.0F, 0.0F, 0.0F, 0.85F);
				Assets.whiteQuadPatch.draw(App.spriteBatch, 450.0F, 960.0F, 300.0F, 100.0F);
				Assets.boldFont.getData().setScale(1.0F, 1.0F);
				Assets.boldFont.setColor(1.0F, 1.0F, 1.0F, 0.9F);
				Assets.boldFont.draw(App.spriteBatch, "PAUSED", 600.0F, 1030.0F, 0.0F, 1, false);
			} else if (overlayMode != 8) {
				if (overlayMode == 9) {
					Assets.boldFont.getData().setScale(1.65F, 1.65F);
					Assets.boldFont.setColor(1.0F, 1.0F, 0.6F, 1.0F);
					// formatText appends to the shared RandomSource.logBuffer. Every formatted
					// draw must clear it afterwards, or the next text is appended to this one.
					RandomSource.formatText(StringTable.getString(64), this.levelStage + 1L);
					Assets.boldFont.draw(App.spriteBatch, RandomSource.logBuffer.toString(), 600.0F, 1530.0F, 0.0F, 1,
							false);
					RandomSource.logBuffer.setLength(0);
					// The coin banner appears only when the level earned coins. The number shown
					// is shownCoins rounded, which climbs as onTick counts up.
					if (FogSettings.m_earnedCoins.getValue() > 0) {
						App.spriteBatch.setColor(0.078431375F, 0.4509804F, 0.9647059F, 1.0F);
						Assets.whiteQuadPatch.draw(App.spriteBatch, 0.0F, 1000.0F, 1200.0F, 300.0F);
						App.spriteBatch.setColor(1.0F, 1.0F, 1.0F, 0.85F);
						Assets.whiteQuadPatch.draw(App.spriteBatch, 0.0F, 1000.0F, 1200.0F, 2.0F);
						Assets.whiteQuadPatch.draw(App.spriteBatch, 0.0F, 1299.0F, 1200.0F, 2.0F);
						float scaleY = App.viewScaleY;
						// vertical centre of the coin icon drawn at y = 1125
						float raysCenterY = scaleY * 170.0F * 0.5F + 1125.0F;
						// The outer and inner ray sprites spin in opposite directions at different
						// speeds (20 and -35 times stateTimer). Both are centred on the coin icon.
						float outerRaysHalf = 312.0F * scaleY;
						float innerRaysHalf = scaleY * 300.0F;
						App.spriteBatch.setColor(1.0F, 1.0F, 1.0F, 0.7F);
						RandomSource.drawCentred(Assets.coronaFlareTexture, 340.0F, raysCenterY - outerRaysHalf, 520.0F,
								outerRaysHalf * 2.0F, stateTimer * 20.0F);
						App.spriteBatch.setColor(1.0F, 1.0F, 1.0F, 0.4F);
						RandomSource.drawCentred(Assets.coronaFlareTexture, 350.0F, raysCenterY - innerRaysHalf, 500.0F,
								innerRaysHalf * 2.0F, stateTimer * -35.0F);
						App.spriteBatch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
						if (coinsToCount > 0.0F) {
							App.spriteBatch.draw(Assets.coinRegion, coinShake.getValue() + 515.0F, 1125.0F, 170.0F,
									App.viewScaleY * 170.0F);
						} else {
							App.spriteBatch.draw(Assets.coinRegion, 515.0F, 1125.0F, 170.0F, App.viewScaleY * 170.0F);
						}
						Assets.boldFont.setColor(1.0F, 1.0F, 1.0F, 0.95F);
						Assets.boldFont.getData().setScale(2.0F, App.viewScaleY * 2.0F);
						RandomSource.formatText("%d", MathUtils.round(shownCoins));
						Assets.boldFont.draw(App.spriteBatch, RandomSource.logBuffer.toString(), 600.0F, 1105.0F, 0.0F, 1,
								false);
						RandomSource.logBuffer.setLength(0);
						RandomSource.logBuffer.setLength(0);
					}
					// The caption sits 85 below the no-ads button's bottom edge.
					Assets.boldFont.setColor(1.0F, 1.0F, 1.0F, 0.9F);
					Assets.boldFont.getData().setScale(1.2F, 1.2F);
					Assets.boldFont.draw(App.spriteBatch, StringTable.getString(66), 600.0F, noAdsBounds.y - 85.0F, 0.0F, 1,
							false);
					drawButtons();
				} else if (overlayMode == 5) {
					Assets.boldFont.getData().setScale(1.85F, 1.85F);
					Assets.boldFont.setColor(1.0F, 1.0F, 0.6F, 1.0F);
					Assets.boldFont.draw(App.spriteBatch, StringTable.getString(65), 600.0F, leftBadgeBounds.y - 300.0F, 0.0F,
							1, false);
					Assets.boldFont.getData().setScale(1.25F, 1.25F);
					Assets.boldFont.setColor(1.0F, 1.0F, 1.0F, 0.9F);
					Assets.boldFont.draw(App.spriteBatch, StringTable.getString(9) + GameState.bestScore.getValue(), 600.0F,
							leftBadgeBounds.y - 130.0F, 0.0F, 1, false);
					Assets.boldFont.setColor(1.0F, 1.0F, 1.0F, 1.0F);
					// With purchaseState at 1920 and no revive used yet, only string 2 is shown and the
					// revive offer lines are skipped.
					if (App.purchaseState.getValue() == 1920 && revives == 0) {
						Assets.boldFont.draw(App.spriteBatch, StringTable.getString(2), 600.0F, 1152.0F, 0.0F, 1, false);
					} else {
						// The revive line depends on the kind stored for the next revive: kind 3
						// on the gift day gives string 63, kind 2 on any day but the first gives
						// string 3, and every other case gives string 4.
						if (getReviveKind(revives) == 3 && GameState.getDays() == this.giftDay) {
							Assets.boldFont.draw(App.spriteBatch, StringTable.getString(63), 600.0F, 1267.2001F, 0.0F, 1,
									false);
						} else if (getReviveKind(revives) == 2 && !GameState.daysCounter.isOne()) {
							Assets.boldFont.draw(App.spriteBatch, StringTable.getString(3), 600.0F, 1267.2001F, 0.0F, 1,
									false);
						} else {
							Assets.boldFont.draw(App.spriteBatch, StringTable.getString(4), 600.0F, 1267.2001F, 0.0F, 1,
									false);
						}
						Assets.boldFont.setColor(0.95F, 0.95F, 0.55F, 1.0F);
						// language 1 uses a smaller scale for the same string, presumably because
						// its text runs longer.
						if (GameState.language != 1) {
							Assets.boldFont.getData().setScale(1.3F, 1.3F);
						} else {
							Assets.boldFont.getData().setScale(1.1F, 1.1F);
						}
						Assets.boldFont.draw(App.spriteBatch, StringTable.getString(5), 600.0F, 960.0F, 0.0F, 1, false);
					}
				} else if (overlayMode == 6) {
					Assets.boldFont.getData().setScale(1.25F, 1.25F);
					Assets.boldFont.setColor(1.0F, 1.0F, 1.0F, 0.9F);
					// The progress percentage is truncated, so a ratio of 0.357 shows 35.
					RandomSource.formatText(StringTable.getString(34), (int) (progressRatio * 100.0F));
					Assets.boldFont.draw(App.spriteBatch, RandomSource.logBuffer.toString(), 600.0F,
							leftBadgeBounds.y - 300.0F, 0.0F, 1, false);
					RandomSource.logBuffer.setLength(0);
					Assets.boldFont.getData().setScale(1.25F, 1.25F);
					// Countdown length in seconds. With gameOversWithoutVideo 0 it is 6.55 and with 1 it
					// is 5.55. From 2 upward the result drops below 5 and is pinned to 4.25.
					float countdownLength = SECOND_CHANCE_SECONDS - this.gameOversWithoutVideo;
					if (countdownLength < SECOND_CHANCE_CUTOFF) {
						countdownLength = 4.25F;
					}
					float time = stateTimer;
					float remaining = countdownLength - time;
					float fade;
					// Text and icon stay opaque until 3 seconds remain, then fade linearly: 1.5 s
					// left gives alpha 0.5.
					if (remaining <= 3.0F) {
						fade = remaining / 3.0F;
					} else {
						fade = 1.0F;
					}
					float fill = time / countdownLength;
					Assets.boldFont.setColor(0.9F, 0.9F, 0.9F, fade);
					Assets.boldFont.getData().setScale(1.4F, 1.4F);
					// The seconds shown are truncated: 6.55 - 1.2 = 5.35 shows 5.
					Assets.boldFont.draw(App.spriteBatch, StringTable.getString(6) + (int) (countdownLength - stateTimer),
							600.0F, 960.0F, 0.0F, 1, false);
					Color pieColor = FogSettings.m_contrastColor;
					App.spriteBatch.setColor(pieColor.r, pieColor.g, pieColor.b, fade);
					App.spriteBatch.draw(Assets.adsRewardedRegion, 510.0F, 1040.0F, 180.0F, 180.0F);
					this.countdownPie.setProgress(fill);
					this.countdownPie.setClockwise(true);
					this.countdownPie.setColor(FogSettings.m_contrastColor);
					// The pie is centred at (600, 1130), is 320 wide, and its height is scaled by
					// viewScaleY to stay circular. Its fill runs from 0 to 1 over the countdown.
					float pieHalf = App.viewScaleY * 160.0F;
					this.countdownPie.draw(App.spriteBatch, 440.0F, 1130.0F - pieHalf, 320.0F, pieHalf * 2.0F);
				} else if (overlayMode == 7) {
					Assets.boldFont.getData().setScale(1.85F, 1.85F);
					Assets.boldFont.setColor(1.0F, 1.0F, 0.6F, 1.0F);
					Assets.boldFont.draw(App.spriteBatch, StringTable.getString(65), 600.0F, leftBadgeBounds.y - 300.0F, 0.0F,
							1, false);
					Assets.boldFont.setColor(1.0F, 1.0F, 1.0F, 1.0F);
					Assets.boldFont.getData().setScale(1.2F, 1.2F);
					Assets.boldFont.draw(App.spriteBatch, StringTable.getString(7), 600.0F, 560.0F, 0.0F, 1, false);
					drawButtons();
				}
			}
			// A white strip covers the banner area with a 6-unit blue rule on top. Its height is
			// App.bannerHeight, or 130 when no height is known.
			if (App.bannerShown) {
				float bannerTop;
				if (App.bannerHeight > 0) {
					bannerTop = App.bannerHeight;
				} else {
					bannerTop = 130.0F;
				}
				App.spriteBatch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
				Assets.whiteQuadPatch.draw(App.spriteBatch, 0.0F, 0.0F, 1200.0F, bannerTop);
				App.spriteBatch.setColor(0.1317F, 0.4549F, 0.9922F, 1.0F);
				Assets.whiteQuadPatch.draw(App.spriteBatch, 0.0F, bannerTop, 1200.0F, 6.0F);
			}
			// The self-promotion bar appears from the second level on, only when no banner is
			// shown and promos are enabled. It is also skipped when purchaseState is 1920.
			if (this.levelStage > 0L && !App.bannerShown && App.purchaseState.getValue() != 1920 && App.shouldShowAds) {
				App.spriteBatch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
				Assets.whiteQuadPatch.draw(App.spriteBatch, 0.0F, 0.0F, 1200.0F, 130.0F);
				App.spriteBatch.setColor(0.75F, 0.75F, 0.75F, 1.0F);
				Assets.whiteQuadPatch.draw(App.spriteBatch, 1130.0F, 100.0F, 70.0F, 30.0F);
				Assets.boldFont.setColor(0.0F, 0.0F, 0.0F, 1.0F);
				Assets.boldFont.getData().setScale(0.6F, 0.6F);
				Assets.boldFont.draw(App.spriteBatch, "Ad", 1184.0F, 126.0F, 0.0F, 16, false);
				AdManager2.PromoEntry promo = pendingPromo;
				// A pending promotion whose small image has loaded replaces the rotating built-in
				// title. Its image is drawn 126 high with the width scaled by viewScaleX.
				if (promo != null && promo.secondaryImage.texture != null) {
					Assets.boldFont.getData().setScale(1.1F, 1.05F);
					Assets.boldFont.draw(App.spriteBatch, pendingPromo.title, 600.0F, 105.3F, 0.0F, 1, false);
					Assets.boldFont.setColor(0.0F, 0.0F, 0.0F, 0.8F);
					Assets.boldFont.getData().setScale(0.65F, 0.65F);
					if (GameState.language != 1) {
						Assets.boldFont.draw(App.spriteBatch, "My NEW game just released. Tap to learn more", 600.0F, 45.5F,
								0.0F, 1, false);
					} else {
						Assets.boldFont.draw(App.spriteBatch,
								"\u042f \u0432\u044b\u043f\u0443\u0441\u0442\u0438\u043b \u041d\u043e\u0432\u0443\u044e \u0418\u0433\u0440\u0443! \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0435\u0448\u044c?",
								600.0F, 45.5F, 0.0F, 1, false);
					}
					App.spriteBatch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
					App.spriteBatch.draw(pendingPromo.secondaryImage.texture, 2.0F, 2.0F, App.viewScaleX * 126.0F, 126.0F);
				} else {
					if (titleIndex == 0) {
						Assets.boldFont.getData().setScale(1.1F, 1.1F);
					} else {
						Assets.boldFont.getData().setScale(0.94F, 0.94F);
					}
					Assets.boldFont.draw(App.spriteBatch, gameTitles[titleIndex], 600.0F, 105.3F, 0.0F, 1, false);
					Assets.boldFont.setColor(0.0F, 0.0F, 0.0F, 0.8F);
					Assets.boldFont.getData().setScale(0.65F, 0.65F);
					if (GameState.language != 1) {
						Assets.boldFont.draw(App.spriteBatch, gameDescriptions[titleIndex], 600.0F, 45.5F, 0.0F, 1, false);
					} else {
						Assets.boldFont.draw(App.spriteBatch, localizedTaglines[titleIndex], 600.0F, 45.5F, 0.0F, 1,
								false);
					}
					App.spriteBatch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
					// Icons are fixed at 126 px tall; width is scaled by viewScaleX to keep them
					// square on screen.
					int index = titleIndex;
					if (index == 0) {
						App.spriteBatch.draw(Assets.game004IconTexture, 2.0F, 2.0F, App.viewScaleX * 126.0F, 126.0F);
					} else if (index == 1) {
						App.spriteBatch.draw(Assets.game007IconTexture, 2.0F, 2.0F, App.viewScaleX * 126.0F, 126.0F);
					} else if (index == 2) {
						App.spriteBatch.draw(Assets.game009IconTexture, 2.0F, 2.0F, App.viewScaleX * 126.0F, 126.0F);
					} else if (index == 3) {
						App.spriteBatch.draw(Assets.game010IconTexture, 2.0F, 2.0F, App.viewScaleX * 126.0F, 126.0F);
					} else {
						App.spriteBatch.draw(Assets.warlockIconTexture, 2.0F, 2.0F, App.viewScaleX * 126.0F, 126.0F);
					}
				}
			}
			// formatter writes into RandomSource.logBuffer, so the buffer is cleared after
			// drawing, like the formatText calls.
			if (debugOverlay) {
				Assets.boldFont.getData().setScale(1.0F, 1.0F);
				Assets.boldFont.setColor(1.0F, 1.0F, 1.0F, 1.0F);
				RandomSource.formatter.format("FPS: %d/%d", Integer.valueOf(Gdx.graphics.getFramesPerSecond()),
						Integer.valueOf(App.fpsSmoother.getIntValue()));
				Assets.boldFont.draw(App.spriteBatch, RandomSource.logBuffer.toString(), 480.0F, 1910.0F - topInset, 0.0F,
						8, false);
				RandomSource.logBuffer.setLength(0);
			}
			App.spriteBatch.end();
		} else if (currentState == 7) {
			Gdx.gl.glDisable(GL20.GL_CULL_FACE);
			App.spriteBatch.setProjectionMatrix(App.orthoCamera.combined);
			App.spriteBatch.begin();
			App.spriteBatch.setColor(0.078431375F, 0.4509804F, 0.9647059F, 0.96F);
			Assets.whiteQuadPatch.draw(App.spriteBatch, 0.0F, 0.0F, 1200.0F, 1920.0F);
			Assets.boldFont.setColor(1.0F, 1.0F, 1.0F, 1.0F);
			Assets.boldFont.getData().setScale(2.65F, 2.65F);
			Assets.boldFont.draw(App.spriteBatch, StringTable.getString(16), 600.0F, 1840.0F, 0.0F, 1, false);
			Assets.boldFont.getData().setScale(1.0F, 1.0F);
			Assets.boldFont.draw(App.spriteBatch, StringTable.getString(17), 600.0F, 1660.0F, 0.0F, 1, false);
			App.spriteBatch.setColor(0.0627451F, 0.38431373F, 0.8235294F, 1.0F);
			App.spriteBatch.draw(Assets.whiteSquareRegion, listRow1Bounds.x + 5.0F, listRow1Bounds.y + 5.0F, listRow1Bounds.width - 10.0F,
					listRow1Bounds.height - 10.0F);
			App.spriteBatch.draw(Assets.whiteSquareRegion, listRow2Bounds.x + 5.0F, listRow2Bounds.y + 5.0F, listRow2Bounds.width - 10.0F,
					listRow2Bounds.height - 10.0F);
			App.spriteBatch.draw(Assets.whiteSquareRegion, listRow3Bounds.x + 5.0F, listRow3Bounds.y + 5.0F, listRow3Bounds.width - 10.0F,
					listRow3Bounds.height - 10.0F);
			App.spriteBatch.setColor(1.0F, 1.0F, 1.0F, 0.65F);
			Assets.whiteRoundedPatch.draw(App.spriteBatch, listRow1Bounds.x, listRow1Bounds.y, listRow1Bounds.width, listRow1Bounds.height);
			Assets.whiteRoundedPatch.draw(App.spriteBatch, listRow2Bounds.x, listRow2Bounds.y, listRow2Bounds.width, listRow2Bounds.height);
			Assets.whiteRoundedPatch.draw(App.spriteBatch, listRow3Bounds.x, listRow3Bounds.y, listRow3Bounds.width, listRow3Bounds.height);
			App.spriteBatch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
			App.spriteBatch.draw(Assets.facebookRegion, facebookBounds.x, facebookBounds.y, facebookBounds.width,
					facebookBounds.height);
			App.spriteBatch.draw(Assets.twitterRegion, twitterBounds.x, twitterBounds.y, twitterBounds.width,
					twitterBounds.height);
			Assets.boldFont.getData().setScale(1.15F, 1.15F);
			// Labels are centred on each row by adding half the height of "w" to the row's centre
			// y, the same method used for labelY.
			glyphLayout.setText(Assets.boldFont, "w");
			Assets.boldFont.draw(App.spriteBatch, "www.studio.example", 600.0F,
					glyphLayout.height * 0.5F + (listRow1Bounds.height * 0.5F + listRow1Bounds.y), 0.0F, 1, false);
			Assets.boldFont.draw(App.spriteBatch, StringTable.getString(15), 600.0F,
					glyphLayout.height * 0.5F + (listRow2Bounds.height * 0.5F + listRow2Bounds.y), 0.0F, 1, false);
			Assets.boldFont.setColor(1.0F, 1.0F, 0.0F, 1.0F);
			Assets.boldFont.draw(App.spriteBatch, StringTable.getString(62), 600.0F,
					glyphLayout.height * 0.5F + (listRow3Bounds.height * 0.5F + listRow3Bounds.y), 0.0F, 1, false);
			Assets.boldFont.setColor(1.0F, 1.0F, 1.0F, 1.0F);
			// The two lines under the third row are placed relative to it: one row height minus 30
			// down, and 1.8 row heights down.
			Assets.boldFont.draw(App.spriteBatch, StringTable.getString(18), 600.0F, listRow3Bounds.y - listRow3Bounds.height + 30.0F,
					0.0F, 1, false);
			Assets.boldFont.getData().setScale(0.8F, 0.8F);
			Assets.boldFont.draw(App.spriteBatch, "v1.0.09 build:250", 600.0F, listRow3Bounds.y - listRow3Bounds.height * 1.8F, 0.0F, 1,
					false);
			App.spriteBatch.end();
		} else if (currentState == 6) {
			Gdx.gl.glDisable(GL20.GL_CULL_FACE);
			App.spriteBatch.setProjectionMatrix(App.orthoCamera.combined);
			App.spriteBatch.begin();
			App.spriteBatch.setColor(0.078431375F, 0.4509804F, 0.9647059F, 0.96F);
			Assets.whiteQuadPatch.draw(App.spriteBatch, 0.0F, 0.0F, 1200.0F, 1920.0F);
			Assets.boldFont.setColor(1.0F, 1.0F, 1.0F, 1.0F);
			Assets.boldFont.getData().setScale(2.65F, 2.65F);
			Assets.boldFont.draw(App.spriteBatch, StringTable.getString(19), 600.0F, 1840.0F, 0.0F, 1, false);
			Assets.boldFont.getData().setScale(1.0F, 1.0F);
			Assets.boldFont.draw(App.spriteBatch, StringTable.getString(20), 600.0F, 1660.0F, 0.0F, 1, false);
			App.spriteBatch.setColor(0.0F, 0.4F, 0.0F, 0.85F);
			App.spriteBatch.draw(Assets.whiteSquareRegion, listRow1Bounds.x + 5.0F, listRow1Bounds.y + 5.0F, listRow1Bounds.width - 10.0F,
					listRow1Bounds.height - 10.0F);
			App.spriteBatch.setColor(0.0627451F, 0.38431373F, 0.8235294F, 1.0F);
			App.spriteBatch.draw(Assets.whiteSquareRegion, listRow2Bounds.x + 5.0F, listRow2Bounds.y + 5.0F, listRow2Bounds.width - 10.0F,
					listRow2Bounds.height - 10.0F);
			App.spriteBatch.setColor(1.0F, 1.0F, 1.0F, 0.85F);
			Assets.whiteRoundedPatch.draw(App.spriteBatch, listRow1Bounds.x, listRow1Bounds.y, listRow1Bounds.width, listRow1Bounds.height);
			Assets.whiteRoundedPatch.draw(App.spriteBatch, listRow2Bounds.x, listRow2Bounds.y, listRow2Bounds.width, listRow2Bounds.height);
			Assets.boldFont.getData().setScale(1.25F, 1.25F);
			glyphLayout.setText(Assets.boldFont, "w");
			// The price suffix is shown only when a non-empty first price exists. When
			// noAdsState is 1920, the second price is shown instead.
			if (App.prices != null && App.prices[0] != null && App.prices[0].length() > 0) {
				if (App.noAdsState.getValue() != 1920) {
					String label = StringTable.getString(21) + " (" + App.prices[0] + ")";
					Assets.boldFont.draw(App.spriteBatch, label, 600.0F,
							glyphLayout.height * 0.5F + (listRow1Bounds.height * 0.5F + listRow1Bounds.y), 0.0F, 1, false);
				} else {
					String label = StringTable.getString(21) + " (" + App.prices[1] + ")";
					Assets.boldFont.draw(App.spriteBatch, label, 600.0F,
							glyphLayout.height * 0.5F + (listRow1Bounds.height * 0.5F + listRow1Bounds.y), 0.0F, 1, false);
				}
			} else {
				Assets.boldFont.draw(App.spriteBatch, StringTable.getString(21), 600.0F,
						glyphLayout.height * 0.5F + (listRow1Bounds.height * 0.5F + listRow1Bounds.y), 0.0F, 1, false);
			}
			Assets.boldFont.getData().setScale(1.15F, 1.15F);
			glyphLayout.setText(Assets.boldFont, "w");
			Assets.boldFont.draw(App.spriteBatch, StringTable.getString(22), 600.0F,
					glyphLayout.height * 0.5F + (listRow2Bounds.height * 0.5F + listRow2Bounds.y), 0.0F, 1, false);
			// The red strip above the first row shows string 47 followed by the first price. It
			// appears only in the discount case while purchaseState is not 1920.
			if (App.purchaseState.getValue() != 1920 && App.noAdsState.getValue() == 1920) {
				float rowTop = listRow1Bounds.y + listRow1Bounds.height;
				// For a 130-high row the strip is 81 high. Its red fill starts 10 above the row's
				// top and is 61 tall, so fill and text are both centred 40.5 above the row.
				float stripHeight = listRow1Bounds.height / 2.0F + 16.0F;
				App.spriteBatch.setColor(1.0F, 0.0F, 0.0F, 1.0F);
				App.spriteBatch.draw(Assets.whiteSquareRegion, 0.0F, rowTop + 10.0F, 1200.0F, stripHeight - 20.0F);
				Assets.boldFont.getData().setScale(0.85F, 0.85F);
				glyphLayout.setText(Assets.boldFont, "w");
				Assets.boldFont.draw(App.spriteBatch, StringTable.getString(47) + App.prices[0], 600.0F,
						glyphLayout.height * 0.5F + (stripHeight * 0.5F + rowTop), 0.0F, 1, false);
			}
			App.spriteBatch.end();
		} else if (currentState == 8) {
			Gdx.gl.glDisable(GL20.GL_CULL_FACE);
			App.spriteBatch.setProjectionMatrix(App.orthoCamera.combined);
			App.spriteBatch.begin();
			App.spriteBatch.setColor(0.078431375F, 0.4509804F, 0.9647059F, 0.96F);
			Assets.whiteQuadPatch.draw(App.spriteBatch, 0.0F, 0.0F, 1200.0F, 1920.0F);
			Assets.boldFont.setColor(1.0F, 1.0F, 1.0F, 1.0F);
			Assets.boldFont.getData().setScale(2.65F, 2.65F);
			Assets.boldFont.draw(App.spriteBatch, StringTable.getString(26), 600.0F, 1540.0F, 0.0F, 1, false);
			Assets.boldFont.getData().setScale(1.25F, 1.25F);
			App.spriteBatch.setColor(0.0F, 0.4F, 0.0F, 0.9F);
			App.spriteBatch.draw(Assets.whiteSquareRegion, listRow1Bounds.x + 5.0F, listRow1Bounds.y + 5.0F, listRow1Bounds.width - 10.0F,
					listRow1Bounds.height - 10.0F);
			App.spriteBatch.setColor(0.0627451F, 0.38431373F, 0.8235294F, 1.0F);
			App.spriteBatch.draw(Assets.whiteSquareRegion, listRow2Bounds.x + 5.0F, listRow2Bounds.y + 5.0F, listRow2Bounds.width - 10.0F,
					listRow2Bounds.height - 10.0F);
			Assets.boldFont.setColor(1.0F, 1.0F, 1.0F, 1.0F);
			Assets.boldFont.getData().setScale(1.35F, 1.35F);
			glyphLayout.setText(Assets.boldFont, "w");
			Assets.boldFont.draw(App.spriteBatch, StringTable.getString(27), 600.0F,
					glyphLayout.height * 0.5F + (listRow1Bounds.height * 0.5F + listRow1Bounds.y), 0.0F, 1, false);
			Assets.boldFont.setColor(1.0F, 1.0F, 1.0F, 0.85F);
			Assets.boldFont.getData().setScale(1.15F, 1.15F);
			glyphLayout.setText(Assets.boldFont, "w");
			Assets.boldFont.draw(App.spriteBatch, StringTable.getString(28), 600.0F,
					glyphLayout.height * 0.5F + (listRow2Bounds.height * 0.5F + listRow2Bounds.y), 0.0F, 1, false);
			App.spriteBatch.setColor(1.0F, 1.0F, 1.0F, 0.85F);
			Assets.whiteRoundedPatch.draw(App.spriteBatch, listRow1Bounds.x, listRow1Bounds.y, listRow1Bounds.width, listRow1Bounds.height);
			Assets.whiteRoundedPatch.draw(App.spriteBatch, listRow2Bounds.x, listRow2Bounds.y, listRow2Bounds.width, listRow2Bounds.height);
			App.spriteBatch.end();
		} else if (currentState == 9) {
			Gdx.gl.glDisable(GL20.GL_CULL_FACE);
			App.spriteBatch.setProjectionMatrix(App.orthoCamera.combined);
			App.spriteBatch.begin();
			App.spriteBatch.setColor(0.078431375F, 0.4509804F, 0.9647059F, 0.96F);
			Assets.whiteQuadPatch.draw(App.spriteBatch, 0.0F, 0.0F, 1200.0F, 1920.0F);
			Assets.boldFont.setColor(1.0F, 1.0F, 1.0F, 1.0F);
			Assets.boldFont.getData().setScale(1.25F, 1.25F);
			// Markup is enabled only for string 31, whose text may carry colour tags, and switched
			// off again so other draws print brackets literally.
			Assets.boldFont.getData().markupEnabled = true;
			if (GameState.language == 0) {
				Assets.boldFont.draw(App.spriteBatch, StringTable.getString(31), 600.0F, 1700.0F, 0.0F, 1, false);
			} else {
				Assets.boldFont.draw(App.spriteBatch, StringTable.getString(31), 600.0F, 1770.0F, 0.0F, 1, false);
			}
			Assets.boldFont.getData().markupEnabled = false;
			App.spriteBatch.setColor(0.0F, 0.4F, 0.0F, 0.85F);
			App.spriteBatch.draw(Assets.whiteSquareRegion, listRow1Bounds.x + 5.0F, listRow1Bounds.y + 5.0F, listRow1Bounds.width - 10.0F,
					listRow1Bounds.height - 10.0F);
			App.spriteBatch.setColor(0.0627451F, 0.38431373F, 0.8235294F, 1.0F);
			App.spriteBatch.draw(Assets.whiteSquareRegion, listRow2Bounds.x + 5.0F, listRow2Bounds.y + 5.0F, listRow2Bounds.width - 10.0F,
					listRow2Bounds.height - 10.0F);
			Assets.boldFont.setColor(1.0F, 1.0F, 1.0F, 1.0F);
			Assets.boldFont.getData().setScale(1.35F, 1.35F);
			glyphLayout.setText(Assets.boldFont, "w");
			Assets.boldFont.draw(App.spriteBatch, StringTable.getString(29), 600.0F,
					glyphLayout.height * 0.5F + (listRow1Bounds.height * 0.5F + listRow1Bounds.y), 0.0F, 1, false);
			Assets.boldFont.setColor(1.0F, 1.0F, 1.0F, 0.9F);
			Assets.boldFont.getData().setScale(1.15F, 1.15F);
			glyphLayout.setText(Assets.boldFont, "w");
			Assets.boldFont.draw(App.spriteBatch, StringTable.getString(30), 600.0F,
					glyphLayout.height * 0.5F + (listRow2Bounds.height * 0.5F + listRow2Bounds.y), 0.0F, 1, false);
			App.spriteBatch.setColor(1.0F, 1.0F, 1.0F, 0.85F);
			Assets.whiteRoundedPatch.draw(App.spriteBatch, listRow1Bounds.x, listRow1Bounds.y, listRow1Bounds.width, listRow1Bounds.height);
			Assets.whiteRoundedPatch.draw(App.spriteBatch, listRow2Bounds.x, listRow2Bounds.y, listRow2Bounds.width, listRow2Bounds.height);
			App.spriteBatch.end();
		} else if (currentState == STATE_PROMO) {
			Gdx.gl.glDisable(GL20.GL_CULL_FACE);
			App.spriteBatch.setProjectionMatrix(App.orthoCamera.combined);
			App.spriteBatch.begin();
			App.spriteBatch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
			Assets.whiteQuadPatch.draw(App.spriteBatch, 0.0F, 0.0F, 1200.0F, 1920.0F);
			App.spriteBatch.setColor(0.75F, 0.75F, 0.75F, 1.0F);
			Assets.whiteQuadPatch.draw(App.spriteBatch, 1130.0F, 1890.0F, 70.0F, 30.0F);
			Assets.boldFont.setColor(0.0F, 0.0F, 0.0F, 1.0F);
			Assets.boldFont.getData().setScale(0.6F, 0.6F);
			Assets.boldFont.draw(App.spriteBatch, "Ad", 1184.0F, 1916.0F, 0.0F, 16, false);
			// promoKind 0 shows a built-in title chosen by titleIndex. Any other value shows the
			// loaded promo entry, which must then be non-null with a loaded image.
			if (this.promoKind == 0) {
				if (titleIndex == 0) {
					Assets.boldFont.getData().setScale(1.1F, 1.1F);
				} else {
					Assets.boldFont.getData().setScale(1.05F, 1.1F);
				}
				Assets.boldFont.draw(App.spriteBatch, gameTitles[titleIndex], 600.0F, 1040.0F, 0.0F, 1, false);
			} else {
				Assets.boldFont.getData().setScale(1.0F, 1.05F);
				Assets.boldFont.draw(App.spriteBatch, pendingPromo.title, 600.0F, 1040.0F, 0.0F, 1, false);
			}
			Assets.boldFont.setColor(0.0F, 0.0F, 0.0F, 0.7F);
			Assets.boldFont.getData().setScale(0.95F, 0.95F);
			int kind = this.promoKind;
			if (kind == 0) {
				if (GameState.language != 1) {
					Assets.boldFont.draw(App.spriteBatch, gameDescriptions[titleIndex], 600.0F, 940.0F, 0.0F, 1, false);
				} else {
					Assets.boldFont.draw(App.spriteBatch, localizedTaglines[titleIndex], 600.0F, 940.0F, 0.0F, 1, false);
				}
			} else if (kind == 1) {
				Assets.boldFont.draw(App.spriteBatch, StringTable.getString(24), 600.0F, 940.0F, 0.0F, 1, false);
			} else {
				Assets.boldFont.draw(App.spriteBatch, StringTable.getString(23), 600.0F, 940.0F, 0.0F, 1, false);
			}
			App.spriteBatch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
			if (this.promoKind == 0) {
				int index = titleIndex;
				float scaleX = App.viewScaleX;
				if (index == 0) {
					App.spriteBatch.draw(Assets.game004IconTexture, 600.0F - 120.0F * scaleX, 1090.0F, scaleX * 240.0F, 240.0F);
				} else if (index == 1) {
					App.spriteBatch.draw(Assets.game007IconTexture, 600.0F - 120.0F * scaleX, 1090.0F, scaleX * 240.0F, 240.0F);
				} else if (index == 2) {
					App.spriteBatch.draw(Assets.game009IconTexture, 600.0F - 120.0F * scaleX, 1090.0F, 240.0F * scaleX,
							240.0F);
				} else if (index == 3) {
					App.spriteBatch.draw(Assets.game010IconTexture, 600.0F - 120.0F * scaleX, 1090.0F, scaleX * 240.0F, 240.0F);
				} else {
					App.spriteBatch.draw(Assets.warlockIconTexture, 600.0F - 120.0F * scaleX, 1090.0F, scaleX * 240.0F, 240.0F);
				}
			} else if (pendingPromo.primaryImage.texture.getWidth() > pendingPromo.primaryImage.texture.getHeight()) {
				float scaledHeight = (float) pendingPromo.primaryImage.texture.getHeight() / pendingPromo.primaryImage.texture.getWidth()
						* 1197.0F * App.viewScaleY;
				App.spriteBatch.draw(pendingPromo.primaryImage.texture, 1.5F, 1090.0F, 1197.0F, scaledHeight);
			} else if (pendingPromo.primaryImage.texture.getWidth() < pendingPromo.primaryImage.texture.getHeight()) {
				float scaledWidth = (float) pendingPromo.primaryImage.texture.getWidth() / pendingPromo.primaryImage.texture.getHeight()
						* 664.0F * App.viewScaleX;
				App.spriteBatch.draw(pendingPromo.primaryImage.texture, 600.0F - 0.5F * scaledWidth, 1090.0F, scaledWidth, 664.0F);
			} else {
				float scaleX = App.viewScaleX;
				App.spriteBatch.draw(pendingPromo.primaryImage.texture, 600.0F - 120.0F * scaleX, 1090.0F, scaleX * 240.0F, 240.0F);
			}
			// The close icon is drawn fainter while promoCloseDelay is positive.
			App.spriteBatch.setColor(0.5F, 0.5F, 0.5F, promoCloseDelay > 0.0F ? 0.6F : 1.0F);
			App.spriteBatch.draw(Assets.menuExitRegion, backButtonBounds.x, backButtonBounds.y, backButtonBounds.width,
					backButtonBounds.height);
			App.spriteBatch.end();
		} else if (currentState != STATE_BREAK && currentState != 4) {
			if (currentState == 11) {
				Gdx.gl.glDisable(GL20.GL_CULL_FACE);
				App.spriteBatch.setProjectionMatrix(App.orthoCamera.combined);
				App.spriteBatch.begin();
				App.spriteBatch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
				Assets.whiteQuadPatch.draw(App.spriteBatch, 0.0F, 0.0F, 1200.0F, 1920.0F);
				Assets.boldFont.setColor(1.0F, 1.0F, 1.0F, 1.0F);
				Assets.boldFont.getData().setScale(RandomSource.getScale() * 1.5F, 1.5F);
				glyphLayout.setText(Assets.boldFont, "" + GameState.coins.getValue());
				float buttonWidth = shopBounds.width;
				// The box's x is 1200 minus the button width, the text width and 50, so the box
				// grows leftward as the coin count gains digits.
				float boxX = 1200.0F - buttonWidth - glyphLayout.width - 50.0F;
				float boxY = 1790.0F - 0 * 0.5F;
				float iconWidth = buttonWidth * 0.75F;
				// The box shakes only while shakeTimer is above 1.85. The reward label shakes in the
				// separate window between 0 and 1.15.
				if (this.shakeTimer > 1.85F) {
					boxX += shopShake.getValue();
				}
				App.spriteBatch.setColor(0.03F, 0.06F, 0.1F, 0.21F);
				App.spriteBatch.draw(Assets.whiteSquareRegion, boxX - 2.0F, boxY - 2.0F,
						shopBounds.width + glyphLayout.width + 60.0F + 8.0F, 94.0F);
				App.spriteBatch.setColor(0.03F, 0.06F, 0.1F, 0.6F);
				App.spriteBatch.draw(Assets.whiteSquareRegion, boxX, boxY, shopBounds.width + glyphLayout.width + 60.0F,
						90.0F);
				App.spriteBatch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
				App.spriteBatch.draw(Assets.coinRegion, boxX + 15.0F, boxY, iconWidth, shopBounds.height * 0.75F);
				Assets.boldFont.setColor(1.0F, 1.0F, 1.0F, 1.0F);
				String coinsText = "" + GameState.coins.getValue();
				float textHeight = glyphLayout.height;
				// text vertically centred in the 90 px box
				Assets.boldFont.draw(App.spriteBatch, coinsText, boxX + iconWidth + 35.0F,
						(90.0F - textHeight) * 0.5F + (boxY + textHeight), 0.0F, 8, false);
				App.spriteBatch.setColor(1.0F, 1.0F, 1.0F, 0.05F);
				// shopCellBounds, GameState.skinSlots and, when it is set, skinPreviews are all indexed
				// by the same skin index.
				int length = this.shopCellBounds.length;
				for (int i = 0; i < length; i++) {
					// Java masks the shift distance to 5 bits, so only cells 0..31 get distinct
					// bits in newSkinMask.
					int bit = 1 << i;
					// Owned cells are lavender, cells whose slot is not ready are dark grey, and
					// ready but unowned cells are pink.
					if (GameState.skinBits.bitAnd(bit) != 0) {
						App.spriteBatch.setColor(0.59607846F, 0.59607846F, 1.0F, 1.0F);
					} else if (!GameState.skinSlots[i].isReady()) {
						App.spriteBatch.setColor(0.27450982F, 0.27450982F, 0.28627452F, 1.0F);
					} else {
						App.spriteBatch.setColor(0.98039216F, 0.5568628F, 0.6039216F, 1.0F);
					}
					Rectangle cell = this.shopCellBounds[i];
					Assets.whiteQuadPatch.draw(App.spriteBatch, cell.x + 5.0F, cell.y + 5.0F, cell.width - 10.0F,
							cell.height - 10.0F);
					int selectionChanged;
					// True while a skin other than the selected one is previewed. The selected
					// cell then gets a dimmer frame and the previewed cell a red one.
					if (this.activeSlot != GameState.currentSkin.getValue()) {
						selectionChanged = 1;
					} else {
						selectionChanged = 0;
					}
					if (i == GameState.currentSkin.getValue()) {
						if (selectionChanged != 0) {
							App.spriteBatch.setColor(0.6F, 0.6F, 0.6F, 1.0F);
							Assets.whiteRoundedPatch.draw(App.spriteBatch, cell.x + 2.0F, cell.y + 2.0F, cell.width - 4.0F,
									cell.height - 4.0F);
							App.spriteBatch.setColor(0.0F, 0.8F, 0.0F, 0.85F);
							Assets.whiteRoundedPatch.draw(App.spriteBatch, cell.x - 2.0F, cell.y - 2.0F, cell.width + 4.0F,
									cell.height + 4.0F);
						} else {
							App.spriteBatch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
							Assets.whiteRoundedPatch.draw(App.spriteBatch, cell.x + 2.0F, cell.y + 2.0F, cell.width - 4.0F,
									cell.height - 4.0F);
							App.spriteBatch.setColor(0.0F, 1.0F, 0.0F, 1.0F);
							Assets.whiteRoundedPatch.draw(App.spriteBatch, cell.x - 2.0F, cell.y - 2.0F, cell.width + 4.0F,
									cell.height + 4.0F);
						}
						App.spriteBatch.setColor(1.0F, 1.0F, 1.0F, 0.05F);
					}
					if (this.activeSlot == i && selectionChanged != 0) {
						App.spriteBatch.setColor(1.0F, 0.0F, 0.0F, 1.0F);
						Assets.whiteRoundedPatch.draw(App.spriteBatch, cell.x + 2.0F, cell.y + 2.0F, cell.width - 4.0F,
								cell.height - 4.0F);
						App.spriteBatch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
						Assets.whiteRoundedPatch.draw(App.spriteBatch, cell.x - 2.0F, cell.y - 2.0F, cell.width + 4.0F,
								cell.height + 4.0F);
						App.spriteBatch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
					}
					// The badge marks cells whose bit is set in newSkinMask.
					if ((newSkinMask & bit) != 0) {
						App.spriteBatch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
						App.spriteBatch.draw(Assets.warningIconRegion, cell.x + 3.0F, cell.y + 3.0F, 60.0F,
								App.viewScaleY * 60.0F);
					}
					Assets.boldFont.getData().setScale(0.65F, 0.65F);
					Assets.boldFont.draw(App.spriteBatch, "" + i, cell.x + 20.0F, cell.y + cell.height - 20.0F, 0.0F, 8,
							false);
					Slot[] skins = GameState.skinSlots;
					// Locked mode-7 cells show progress/goal right-aligned, with the rewarded icon
					// to its left. The text is measured first so the icon can be placed left of
					// its width.
					if (skins != null && skins[i] != null && GameState.skinBits.bitAnd(bit) == 0 && GameState.skinSlots[i].mode == 7) {
						Assets.boldFont.getData().setScale(0.8F, 0.7F);
						Assets.boldFont.setColor(1.0F, 1.0F, 1.0F, 1.0F);
						long progress = GameState.skinSlots[i].progress.getValue();
						long goal = GameState.skinSlots[i].goal.getValue();
						glyphLayout.setText(Assets.boldFont,
								RandomSource.formatText("%d/%d", Long.valueOf(progress), Long.valueOf(goal)).toString());
						Assets.boldFont.draw(App.spriteBatch, RandomSource.logBuffer.toString(),
								cell.x + cell.width - 20.0F, cell.y + 44.0F, 0.0F, 16, false);
						RandomSource.logBuffer.setLength(0);
						App.spriteBatch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
						float textH = glyphLayout.height;
						float iconSize = textH * 1.65F;
						App.spriteBatch.draw(Assets.adsRewardedRegion, cell.x + cell.width - 30.0F - glyphLayout.width - iconSize,
								cell.y + 44.0F - textH - 6.0F, iconSize, iconSize);
					}
				}
				float lastRowY = this.shopCellBounds[length - 1].y;
				Assets.boldFont.setColor(1.0F, 1.0F, 1.0F, 1.0F);
				Assets.boldFont.getData().setScale(0.85F, 0.85F);
				int slot = this.activeSlot;
				if (slot >= 0) {
					Slot[] skins = GameState.skinSlots;
					if (skins != null && skins[slot] != null) {
						// The row-three text is chosen by the previewed slot's mode, and modes 0
						// and 1 use a shorter text when the goal is under 4. Mode 7 shows a
						// countdown (74) while not expired, 76 when a rewarded ad is ready, and 73
						// otherwise. Unknown modes keep 38.
						int textId = 38;
						long progress = skins[slot].progress.getValue();
						long goal = GameState.skinSlots[this.activeSlot].goal.getValue();
						Slot[] allSkins = GameState.skinSlots;
						int selected = this.activeSlot;
						if (allSkins[selected].mode == 0) {
							if (goal < 4L) {
								textId = 44;
							} else {
								textId = 38;
							}
						} else if (allSkins[selected].mode == 1) {
							if (goal < 4L) {
								textId = 45;
							} else {
								textId = 39;
							}
						} else if (allSkins[selected].mode == 2) {
							textId = 40;
						} else if (allSkins[selected].mode == 3) {
							textId = 41;
						} else if (allSkins[selected].mode == 4) {
							textId = 42;
						} else if (allSkins[selected].mode == 5) {
							textId = 43;
						} else if (allSkins[selected].mode == 6) {
							textId = 75;
						} else if (allSkins[selected].mode == 7) {
							if (!allSkins[selected].isExpired()) {
								textId = 74;
							} else if (App.isRewardedAvailable()) {
								textId = 76;
							} else {
								textId = 73;
							}
						}
						// Row three is drawn only for a locked preview. Texts 73 and 74, where no
						// rewarded view can start, get a grey fill instead of purple.
						if (GameState.skinBits.bitAnd(1 << this.activeSlot) == 0) {
							if (textId != 73 && textId != 74) {
								App.spriteBatch.setColor(0.57254905F, 0.0627451F, 0.9372549F, 0.85F);
							} else {
								App.spriteBatch.setColor(0.2509804F, 0.2509804F, 0.2509804F, 0.85F);
							}
							App.spriteBatch.draw(Assets.whiteSquareRegion, listRow3Bounds.x + 5.0F, listRow3Bounds.y + 5.0F,
									listRow3Bounds.width - 10.0F, listRow3Bounds.height - 10.0F);
							App.spriteBatch.setColor(0.07058824F, 0.11764706F, 0.20392157F, 0.65F);
							Assets.whiteRoundedPatch.draw(App.spriteBatch, listRow3Bounds.x, listRow3Bounds.y, listRow3Bounds.width,
									listRow3Bounds.height);
							Assets.boldFont.getData().setScale(1.45F, 1.5F);
							float halfWidth;
							if (textId == 75) {
								glyphLayout.setText(Assets.boldFont,
										RandomSource.formatText(StringTable.getString(textId), Long.valueOf(goal)).toString());
								halfWidth = glyphLayout.width * 0.5F;
							} else if (textId == 74) {
								// Hours, minutes and seconds come from modulo arithmetic, so a day
								// or more wraps: 90,061,000 ms shows 1:01:01. halfWidth is
								// measured with zeros, so the icon beside the text does not move
								// as digits change, and the buffer is cleared between the two
								// formats because formatText appends.
								long remaining = GameState.skinSlots[this.activeSlot].getNextTime() - System.currentTimeMillis();
								long millis = remaining % 1000L;
								long seconds = remaining / 1000L % 60L;
								long minutes = remaining / 60000L % 60L;
								long hours = remaining / 3600000L % 24L;
								glyphLayout.setText(Assets.boldFont, RandomSource.formatText(StringTable.getString(textId),
										Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0)).toString());
								halfWidth = glyphLayout.width * 0.5F;
								RandomSource.logBuffer.setLength(0);
								glyphLayout.setText(Assets.boldFont, RandomSource.formatText(StringTable.getString(textId),
										Long.valueOf(hours), Long.valueOf(minutes), Long.valueOf(seconds)).toString());
							} else {
								glyphLayout.setText(Assets.boldFont, RandomSource.formatText(StringTable.getString(textId),
										Long.valueOf(progress), Long.valueOf(goal)).toString());
								halfWidth = glyphLayout.width * 0.5F;
							}
							Assets.boldFont.draw(App.spriteBatch, RandomSource.logBuffer.toString(), 600.0F,
									glyphLayout.height * 0.5F + (listRow3Bounds.height * 0.5F + listRow3Bounds.y), 0.0F, 1, false);
							RandomSource.logBuffer.setLength(0);
							App.spriteBatch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
							if (textId == 75) {
								float iconHeight = shopBounds.height * 0.85F;
								App.spriteBatch.draw(Assets.coinRegion, halfWidth + 600.0F + 15.0F,
										(listRow3Bounds.height - iconHeight) * 0.5F + listRow3Bounds.y, shopBounds.width * 0.85F,
										iconHeight);
							} else {
								float buttonHeight = shopBounds.height;
								float iconHeight = buttonHeight * 0.85F;
								App.spriteBatch.draw(Assets.adsRewardedRegion, 600.0F - halfWidth - buttonHeight - 35.0F,
										(this.listRow2Bounds.height - iconHeight) * 0.5F + this.listRow3Bounds.y,
										shopBounds.width * 0.85F, iconHeight);
							}
						}
						// Row four, the timed coin reward, appears only while a rewarded ad is
						// available. It shows either the 500 reward or the time left.
						if (App.isRewardedAvailable()) {
							App.spriteBatch.setColor(0.21176471F, 0.56078434F, 0.09803922F, 1.0F);
							App.spriteBatch.draw(Assets.whiteSquareRegion, listRow4Bounds.x + 5.0F, listRow4Bounds.y + 5.0F,
									listRow4Bounds.width - 10.0F, listRow4Bounds.height - 10.0F);
							App.spriteBatch.setColor(0.07058824F, 0.11764706F, 0.20392157F, 0.65F);
							Assets.whiteRoundedPatch.draw(App.spriteBatch, listRow4Bounds.x, listRow4Bounds.y, listRow4Bounds.width,
									listRow4Bounds.height);
							float currentShakeTimer = this.shakeTimer;
							// The reward label shakes only while shakeTimer is between 0 and 1.15.
							float shake = currentShakeTimer < 1.15F && currentShakeTimer > 0.0F ? shopShake.getValue() : 0.0F;
							Assets.boldFont.getData().setScale(1.55F, 1.6F);
							float halfWidth;
							if (isTimeUp()) {
								glyphLayout.setText(Assets.boldFont,
										RandomSource.formatText(StringTable.getString(72), Integer.valueOf(500)).toString());
								halfWidth = glyphLayout.width * 0.5F;
							} else {
								// Cooldown seconds converted to a deadline. For example, 300 s
								// plus 0 bonus ends 300,000 ms after lastCoinRewardTime.
								long remaining = (App.waitBaseSeconds + App.giftWaitSeconds) * 1000L
										+ this.lastCoinRewardTime - System.currentTimeMillis();
								long millis = remaining % 1000L;
								long seconds = remaining / 1000L % 60L;
								long minutes = remaining / 60000L % 60L;
								long hours = remaining / 3600000L % 24L;
								glyphLayout.setText(Assets.boldFont, RandomSource.formatText(StringTable.getString(74),
										Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0)).toString());
								halfWidth = glyphLayout.width * 0.5F;
								RandomSource.logBuffer.setLength(0);
								glyphLayout.setText(Assets.boldFont, RandomSource.formatText(StringTable.getString(74),
										Long.valueOf(hours), Long.valueOf(minutes), Long.valueOf(seconds)).toString());
							}
							Assets.boldFont.draw(App.spriteBatch, RandomSource.logBuffer.toString(), 600.0F + shake,
									glyphLayout.height * 0.5F + (listRow4Bounds.height * 0.5F + listRow4Bounds.y), 0.0F, 1,
									false);
							RandomSource.logBuffer.setLength(0);
							App.spriteBatch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
							float buttonHeight = shopBounds.height;
							float videoHeight = buttonHeight * 0.85F;
							// The video icon sits left of the centred text and the coin icon right
							// of it, both offset by halfWidth, so a wider text pushes them apart.
							App.spriteBatch.draw(Assets.adsRewardedRegion, 600.0F - halfWidth - buttonHeight - 35.0F,
									(listRow4Bounds.height - videoHeight) * 0.5F + listRow4Bounds.y, shopBounds.width * 0.85F,
									videoHeight);
							float coinHeight = shopBounds.height * 0.9F;
							App.spriteBatch.draw(Assets.coinRegion, halfWidth + 600.0F + 15.0F,
									(listRow4Bounds.height - coinHeight) * 0.5F + listRow4Bounds.y, shopBounds.width * 0.9F,
									coinHeight);
						}
					}
				}
				// The back button is drawn last. After the batch ends, the skin previews render
				// with their own viewports, so they appear over the cells.
				App.spriteBatch.setColor(0.5F, 0.5F, 0.5F, 1.0F);
				App.spriteBatch.draw(Assets.whiteCircleFilledRegion, backButtonBounds.x + 3.0F, backButtonBounds.y + 3.0F,
						backButtonBounds.width - 6.0F, backButtonBounds.height - 6.0F);
				App.spriteBatch.draw(Assets.whiteCircleFilledRegion, backButtonBounds.x + 4.0F, backButtonBounds.y + 4.0F,
						backButtonBounds.width - 8.0F, backButtonBounds.height - 8.0F);
				App.spriteBatch.draw(Assets.backRegion, backButtonBounds.x + 20.0F, 20.0F + backButtonBounds.y,
						backButtonBounds.width - 40.0F, backButtonBounds.height - 40.0F);
				App.spriteBatch.end();
				if (skinPreviews != null) {
					for (int i = 0; i < GameState.skinCount; i++) {
						StencilSceneView[] views = skinPreviews;
						if (views[i] != null) {
							views[i].render(delta);
						}
					}
					Gdx.gl.glViewport(0, 0, App.screenWidth, App.screenHeight);
				}
			}
		} else {
			App.spriteBatch.begin();
			App.spriteBatch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
			Assets.whiteQuadPatch.draw(App.spriteBatch, 0.0F, 0.0F, 1200.0F, 1920.0F);
			Assets.boldFont.setColor(0.0F, 0.0F, 0.0F, 0.3F);
			Assets.boldFont.getData().setScale(1.6F, 1.6F);
			Assets.boldFont.draw(App.spriteBatch, StringTable.getString(71), 600.0F, 1045.0F, 0.0F, 1, false);
			App.spriteBatch.end();
		}
	}


    /**
     * Runs one state step per frame and returns true only from states 5 and 11. A transition made
     * here takes effect on the next tick: STATE_BUILD, for example, sets state 2 and returns, and
     * assets then load over the following ticks.
     */
    @Override
    public boolean onTick(float delta) {
        // stateTimer accumulates on every tick in every state. It is zeroed at transitions that use it
        // as a timer.
        this.stateTimer += delta;
        // While AdManager2 reports an active promo and none is pending, the first type 1 entry is
        // adopted as a new-game promotion (promoKind 2). openLink later opens and clears it.
        if (AdManager2.isPromoActive() && this.pendingPromo == null) {
            this.pendingPromo = AdManager2.findByType(1);
            this.promoKind = 2;
        }
        if (this.state == 5) {
            // Debug camera: arrow keys orbit, shift + arrows move the target.
            boolean moved = true;
            if (Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT) && Gdx.input.isKeyPressed(Input.Keys.UP)) {
                this.cameraTarget.y += 0.5f * delta;
            } else if (Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT) && Gdx.input.isKeyPressed(Input.Keys.DOWN)) {
                this.cameraTarget.y -= 0.5f * delta;
            } else if (Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT) && Gdx.input.isKeyPressed(Input.Keys.LEFT)) {
                this.cameraTarget.x += 0.5f * delta;
            } else if (Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT) && Gdx.input.isKeyPressed(Input.Keys.RIGHT)) {
                this.cameraTarget.x -= 0.5f * delta;
            } else if (Gdx.input.isKeyPressed(Input.Keys.UP)) {
                this.cameraPitch += 10.0f * delta;
            } else if (Gdx.input.isKeyPressed(Input.Keys.DOWN)) {
                this.cameraPitch -= 10.0f * delta;
            } else if (Gdx.input.isKeyPressed(Input.Keys.LEFT)) {
                this.cameraYaw += 10.0f * delta;
            } else if (Gdx.input.isKeyPressed(Input.Keys.RIGHT)) {
                this.cameraYaw -= 10.0f * delta;
            } else {
                moved = false;
            }
            // The orbit offset is cameraPosition rotated by pitch about X and then by yaw about Y.
            // The camera sits at the target, raised by the player's height, plus that offset and
            // looks at the same raised point, so it follows the player vertically.
            tempVectorA.set(this.cameraPosition);
            tempVectorA.rotate(this.cameraPitch, 1.0f, 0.0f, 0.0f);
            tempVectorA.rotate(this.cameraYaw, 0.0f, 1.0f, 0.0f);
            if (moved) {
                float positionX = this.cameraPosition.x;
                float targetX = this.cameraTarget.x;
            }
            App.perspCamera.position.set(this.cameraTarget.x, this.cameraTarget.y + this.player.getHeight(), this.cameraTarget.z);
            App.perspCamera.position.add(tempVectorA);
            App.perspCamera.lookAt(this.cameraTarget.x, this.cameraTarget.y + this.player.getHeight(), this.cameraTarget.z);
            App.perspCamera.up.x = 0.0f;
            App.perspCamera.up.y = 1.0f;
            App.perspCamera.up.z = 0.0f;
            App.perspCamera.update();
            if (Gdx.input.isButtonJustPressed(Input.Buttons.RIGHT)) {
                FogSettings.restartWorld();
                // The particle colours are derived from FogSettings.m_invertedSkyColor, so they are recomputed after
                // the world restarts.
                applyColorScheme();
            }
            if (this.actionQueued && this.menuMode == 2) {
                // While the settings column is open, a queued action only closes it. Otherwise a
                // queued action releases the player on every tick while the flag stays set.
                if (this.settingsOpen) {
                    this.settingsOpen = false;
                    this.actionQueued = false;
                } else {
                    this.player.release();
                }
            } else if (this.player.dropping && this.player.state == 3) {
                this.player.dropping = false;
            }
            FogSettings.updateWorld(delta, this.renderQueue);
            // The background emitter stays a fixed 3.35 units below the player's current height.
            this.backgroundEmitter.position.y = this.backgroundOffsetY + this.player.getHeight();
            this.backgroundEmitter.update(delta);
            if (2 == this.menuMode) {
                this.playTime += delta;
                // A player state above 7 is treated as failure: the fail event is reported,
                // difficulty eases, and menuMode 4 decides on the next tick what follows.
                if (this.player.state > 7) {
                    this.actionQueued = false;
                    this.menuMode = 4;
                    // Integer percentage, truncated: 7 breaks of 20 breakables gives 35. This
                    // needs m_breakableCount above zero.
                    App.onGameFail((FogSettings.m_breakCount * 100) / FogSettings.m_breakableCount, FogSettings.m_breakCount, this.playTime);
                    adaptDifficulty(true);
                    App.showAd(true);
                }
                // Completion is detected when playerSegmentBase equals the number of world
                // objects. It plays the sound, reports completion, tightens difficulty and records
                // the score.
                if (FogSettings.playerSegmentBase == FogSettings.m3DObjects.size()) {
                    if (GameState.soundOn && Assets.magicSound != null) {
                        Assets.magicSound.play(1.0f, 0.5f, 0.0f);
                    }
                    this.menuMode = 8;
                    App.onGameComplete(this.playTime);
                    adaptDifficulty(false);
                    recordScore();
                    // From stage 5 on, a win streak above 1 adds defaultDifficulty to
                    // diskDifficulty, and a streak above 3 first clears a negative default.
                    // Otherwise a losing streak above 1 adds 0.85 times the non-positive default
                    // times lastLostStreak, so -0.5 and 3 add -1.275. Results past the limits
                    // clamp diskDifficulty and zero the default; the loss branch only clamps at
                    // -2.
                    if (GameState.stage.getValue() > 4) {
                        if (GameState.winStreak.getValue() > 1) {
                            if (GameState.winStreak.getValue() > 3 && GameState.defaultDifficulty.getValue() < 0.0f) {
                                GameState.defaultDifficulty.setValue(0);
                            }
                            float difficulty = GameState.diskDifficulty.add(GameState.defaultDifficulty.getValue());
                            if (difficulty > 2.0f) {
                                GameState.diskDifficulty.setValue(2.0f);
                                GameState.defaultDifficulty.setValue(0);
                            } else if (difficulty < -2.0f) {
                                GameState.diskDifficulty.setValue(-2.0f);
                                GameState.defaultDifficulty.setValue(0);
                            }
                        } else if (GameState.lastLostStreak > 1) {
                            if (GameState.defaultDifficulty.getValue() > 0.0f) {
                                GameState.defaultDifficulty.setValue(0);
                            }
                            if (GameState.diskDifficulty.add(GameState.defaultDifficulty.getValue() * 0.85f * GameState.lastLostStreak) < -2.0f) {
                                GameState.diskDifficulty.setValue(-2.0f);
                                GameState.defaultDifficulty.setValue(0);
                            }
                        }
                    }
                    this.actionQueued = false;
                    // The burst is placed at the player, raised by 30% of its vertical spread, and
                    // 550 particles are spawned at once. Clearing delayedStart lets menuMode 8
                    // update it.
                    this.burstEmitter.position.set(this.player.getPosition());
                    this.burstEmitter.position.y += this.burstEmitter.spread.y * 0.3f;
                    this.burstEmitter.remainingTime = 2.2f;
                    this.burstEmitter.delayedStart = false;
                    this.burstEmitter.complete = true;
                    this.burstEmitter.spawn(550);
                }
                if (!App.adShowing) {
                    // Frame-rate smoothing is skipped while an ad is showing.
                    App.fpsSmoother.smooth(Gdx.graphics.getFramesPerSecond(), 2.0f * delta);
                }
            } else if (3 == this.menuMode) {
                // A tap ends the pause box and resumes play.
                if (this.actionQueued) {
                    this.menuMode = 2;
                    this.busy = false;
                    this.actionQueued = false;
                }
            } else if (4 == this.menuMode) {
                // The revive screen (5) is offered when the score is non-zero and attemptWindow is
                // below 21. Otherwise a ready rewarded ad leads to the countdown (6), and failing
                // that the level is lost outright (7). With no bonuses the window is 21, so a
                // first failure goes to 6 or 7; one bonus day makes it 20 and allows 5.
                if (GameState.score.getValue() != 0 && 21 > this.attemptWindow.getValue()) {
                    this.menuMode = 5;
                    this.attemptWindow.getValue();
                    if (App.purchaseState.getValue() == 1920 && this.revives == 0) {
                        OrthographicCamera orthographicCamera = App.orthoCamera;
                    } else if (getReviveKind(this.revives) == 3 && GameState.getDays() == this.giftDay) {
                        OrthographicCamera orthographicCamera = App.orthoCamera;
                    } else if (getReviveKind(this.revives) == 2 && GameState.getDays() == this.notifyDay) {
                        OrthographicCamera orthographicCamera = App.orthoCamera;
                    } else if (getReviveKind(this.revives) == 1 && GameState.daysCounter.isOne()) {
                        OrthographicCamera orthographicCamera = App.orthoCamera;
                    } else {
                    }
                    this.stateTimer = 0.0f;
                } else if (App.isRewardedAvailable()) {
                    this.menuMode = 6;
                    this.stateTimer = 0.0f;
                    App.logSecondChance();
                    OrthographicCamera orthographicCamera = App.orthoCamera;
                } else {
                    this.menuMode = 7;
                    this.gameOversWithoutVideo++;
                    this.ballSequence.setValue(47);
                    App.logAdNotReady(1);
                    App.onGameStart("restart");
                    recordScore();
                    // The score is kept in keptScore before it is cleared below.
                    this.keptScore = GameState.score.getValue();
                    // The net effect is a score of 0.
                    GameState.score.setValue(-6L);
                    GameState.score.add(6L);
                    GameState.save();
                }
            } else if (5 == this.menuMode) {
                // A tap revives at once, without an ad. The event label names why the revive was
                // available, checked in the same order as the build step fills reviveKinds.
                if (!this.busy && this.actionQueued) {
                    this.player.reset();
                    this.attemptWindow.getValue();
                    if (App.purchaseState.getValue() == 1920 && this.revives == 0) {
                        App.onGameStart("revive_premium");
                    } else if (getReviveKind(this.revives) == 3 && GameState.getDays() == this.giftDay) {
                        App.onGameStart("revive_notify_gift_01");
                    } else if (getReviveKind(this.revives) == 2 && GameState.getDays() == this.notifyDay) {
                        App.onGameStart("revive_notify_day1");
                    } else if (getReviveKind(this.revives) == 1 && GameState.daysCounter.isOne()) {
                        App.onGameStart("revive_day0");
                    } else {
                        App.onGameStart("revive_daily");
                    }
                    App.adShowing = false;
                    Assets.resumeSounds();
                    this.menuMode = 2;
                    // On a positive stage, the first two revives (freeRevivesUsed 0 and 1) are free:
                    // they neither raise attemptWindow nor count toward revives.
                    if (GameState.stage.isPositive() && this.freeRevivesUsed <= 1) {
                        this.freeRevivesUsed++;
                    } else {
                        this.attemptWindow.increment();
                        this.revives++;
                    }
                    this.newRecord = false;
                    this.busy = false;
                    this.actionQueued = false;
                }
            } else if (6 == this.menuMode) {
                // The countdown shrinks by a second for each earlier game over reached without a
                // rewarded offer, and never goes below 4.25. For gameOversWithoutVideo 0, 1 and 2 it
                // gives 6.55, 5.55 and then 4.25. stateTimer was zeroed on entry, so it measures the
                // time spent in this mode.
                float countdownLength = SECOND_CHANCE_SECONDS - this.gameOversWithoutVideo;
                if (countdownLength < SECOND_CHANCE_CUTOFF) {
                    countdownLength = 4.25f;
                }
                // When time runs out the level is lost as on the no-video path, but
                // gameOversWithoutVideo does not grow. A tap before then requests the rewarded ad,
                // and onRewardEarned with kind 0 performs the revive.
                if (countdownLength - this.stateTimer < 0.0f) {
                    this.menuMode = 7;
                    this.keptScore = GameState.score.getValue();
                    recordScore();
                    GameState.score.setValue(-6L);
                    GameState.score.add(6L);
                    GameState.save();
                } else if (!this.busy && this.actionQueued) {
                    this.busy = false;
                    this.actionQueued = false;
                    this.rewardKind.set(0);
                    App.showRewarded(0);
                }
            } else if (7 == this.menuMode) {
                this.bounce.advance(delta);
                if (!this.busy && this.actionQueued) {
                    // Replaying the same level rewinds the player to the first removable segment.
                    // Objects from m_firstSegmentIdx on must be TubeSegment, and object 0
                    // must be the BobbingActor, or these casts throw.
                    FogSettings.playerSegmentBase = FogSettings.m_firstSegmentIdx;
                    FogSettings.m_breakCount = 0;
                    int size = FogSettings.m3DObjects.size();
                    for (int i = FogSettings.m_firstSegmentIdx; i < size; i++) {
                        ((TubeSegment) FogSettings.m3DObjects.get(i)).reset();
                    }
                    ((BobbingActor) FogSettings.m3DObjects.get(0)).reset();
                    GameState.score.setValue(-6L);
                    GameState.score.add(6L);
                    // Restores spareCounter to its starting value, as the build step does, so a
                    // replay starts like a fresh level.
                    GameState.spareCounter.copyFrom(GameState.initialSpareCounter);
                    GameState.save();
                    App.onGameStart("restart");
                    App.adShowing = false;
                    Assets.resumeSounds();
                    this.menuMode = 2;
                    this.newRecord = false;
                    this.showExtras = false;
                    this.bounce.setValue(0.0f);
                    this.flashAnim.setValueAndRepeats(0.0f, 2);
                    this.busy = false;
                    this.actionQueued = false;
                    this.playTime = 0.0f;
                    int nextTitle = this.titleIndex + 1;
                    this.titleIndex = nextTitle;
                    if (nextTitle >= gameTitles.length) {
                        this.titleIndex = 0;
                    }
                    // May move state away from 5 to a promotion or a break right after the replay
                    // starts.
                    startAdFlow();
                }
            } else if (8 == this.menuMode) {
                // menuMode 9 follows once the burst has no live particles, or at once if the burst
                // was never fired.
                if (!this.burstEmitter.delayedStart) {
                    this.burstEmitter.update(delta);
                }
                if (this.burstEmitter.delayedStart || this.burstEmitter.getActiveCount() == 0) {
                    this.menuMode = 9;
                    this.actionQueued = false;
                    this.burstEmitter.reset();
                    this.burstEmitter.delayedStart = true;
                    this.playTime = 0.0f;
                    // Coins are credited at once. shownCoins and coinsToCount only drive the
                    // on-screen count-up. The rate is the amount divided by 1.16 per second, so 58
                    // coins count up at 50 per second and finish in about 1.16 seconds.
                    this.shownCoins = GameState.coins.getValue();
                    this.coinsToCount = FogSettings.m_earnedCoins.getValue();
                    this.coinCountRate = this.coinsToCount / 1.16f;
                    GameState.coins.add(FogSettings.m_earnedCoins.getValue());
                    // Skins whose slots now report ready are unlocked right after the coins are
                    // credited, with a ding if any unlocked and sound is on.
                    if (unlockReadySkins() && GameState.soundOn && Assets.dingSound != null) {
                        Assets.dingSound.play(1.5f, 1.0f, 0.0f);
                    }
                    App.showAd(true);
                }
            } else if (9 == this.menuMode) {
                this.bounce.advance(delta);
                // Each tick adds min(rate × delta, remainder), so the count lands exactly on the
                // target. A tick sound plays when the integer part changes, for example from 57.9
                // to 58.3.
                if (this.coinsToCount > 0.0f) {
                    this.coinShake.advance(delta);
                    float step = Math.min(this.coinCountRate * delta, this.coinsToCount);
                    float previous = this.shownCoins;
                    float sum = previous + step;
                    this.shownCoins = sum;
                    this.coinsToCount -= step;
                    if ((int) previous != (int) sum && GameState.soundOn && Assets.tickSound != null) {
                        Assets.tickSound.play(0.85f, 2.0f, 0.0f);
                    }
                }
                if (this.newSkinUnlocked) {
                    this.flashAnim.advance(delta);
                }
                // A tap on the result screen either rebuilds the next level (STATE_BUILD) or, if a
                // skin unlocked, opens the shop with STATE_BUILD as its return state. The shop
                // path skips the rating prompt and the ad flow.
                if (this.actionQueued && !this.busy) {
                    boolean handled;
                    if (!this.newSkinUnlocked) {
                        this.state = STATE_BUILD;
                        handled = false;
                    } else {
                        this.previousState = STATE_BUILD;
                        this.state = 11;
                        App.requestRewarded(0);
                        this.shopEntrySkin = GameState.currentSkin.getValue();
                        this.newSkinUnlocked = false;
                        if (this.activeSlot < 0) {
                            this.activeSlot = this.shopEntrySkin;
                        }
                        if (skinPreviews != null) {
                            for (StencilSceneView effect : skinPreviews) {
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
                    int nextTitle = this.titleIndex + 1;
                    this.titleIndex = nextTitle;
                    if (nextTitle >= gameTitles.length) {
                        this.titleIndex = 0;
                    }
                    // Every result tap that does not open the shop counts likeInterval down. At
                    // zero the like screen (8) opens instead of the ad flow, until likeRated is
                    // set.
                    if (!GameState.likeRated && !handled) {
                        if (GameState.likeInterval > 0) {
                            GameState.likeInterval--;
                        } else {
                            this.state = 8;
                            Assets.suppressSound();
                            handled = true;
                        }
                    }
                    if (!handled && App.restartPending) {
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
            if (Assets.assetManager.update(1)) {
                int phase = FogSettings.m_gamePhase;
                int loadState = GameState.loadState;
                if (Assets.frameBuffer != null) {
                    Assets.frameBuffer.dispose();
                    Assets.frameBuffer = null;
                    Assets.defaultSize = 2048;
                }
                GameState.fpsMean.getMean();
                Arrays.toString(GameState.fpsMean.getWindowValues());
                if (!Assets.assetsReady) {
                    Assets.pieceTemplate.updateBounds();
                    Assets.assetsReady = true;
                }
                for (int i = 0; i < FogSettings.m3DObjects.size(); i++) {
                    FogSettings.m3DObjects.get(i).updateBounds();
                }
                FogSettings.m_gamePhase = 4;
                applyColorScheme();
                // The emitter moves back to backgroundOffsetY and its particles shift by the same
                // amount, so the field keeps its shape while dropping from the old player height.
                if (this.backgroundEmitter != null) {
                    float shift = this.backgroundOffsetY - this.backgroundEmitter.position.y;
                    this.backgroundEmitter.position.y = this.backgroundOffsetY;
                    for (int i = 0; i < this.backgroundEmitter.particles.length; i++) {
                        this.backgroundEmitter.particles[i].position.y += shift;
                    }
                }
                // Seven one-second updates fill the background field before play starts.
                this.backgroundEmitter.update(1.0f);
                this.backgroundEmitter.update(1.0f);
                this.backgroundEmitter.update(1.0f);
                this.backgroundEmitter.update(1.0f);
                this.backgroundEmitter.update(1.0f);
                this.backgroundEmitter.update(1.0f);
                this.backgroundEmitter.update(1.0f);
                backgroundTexture = null;
                // nextInt(7) yields 0 to 6. Two of the textures use a longer scaleMin than the
                // rest, and all values scale with gameScale.
                switch (RandomSource.random.nextInt(7)) {
                    case 0:
                        backgroundTexture = Assets.particle04Texture;
                        this.backgroundEmitter.scaleMin = App.gameScale * 20.0f;
                        break;
                    case 1:
                        backgroundTexture = Assets.particle05Texture;
                        this.backgroundEmitter.scaleMin = App.gameScale * 20.0f;
                        break;
                    case 2:
                        backgroundTexture = Assets.particle06Texture;
                        this.backgroundEmitter.scaleMin = App.gameScale * 20.0f;
                        break;
                    case 3:
                        backgroundTexture = Assets.particle07Texture;
                        this.backgroundEmitter.scaleMin = App.gameScale * 20.0f;
                        break;
                    case 4:
                        backgroundTexture = Assets.particle08Texture;
                        this.backgroundEmitter.scaleMin = App.gameScale * 29.0f;
                        break;
                    case 5:
                        backgroundTexture = Assets.particle09Texture;
                        this.backgroundEmitter.scaleMin = App.gameScale * 21.0f;
                        break;
                    case 6:
                        backgroundTexture = Assets.particle10Texture;
                        this.backgroundEmitter.scaleMin = App.gameScale * 29.0f;
                        break;
                    default:
                        backgroundTexture = Assets.particle07Texture;
                        this.backgroundEmitter.scaleMin = App.gameScale * 20.0f;
                        break;
                }
                if (skinPreviews != null) {
                    // This assumes skinPreviews holds at least skinCount entries.
                    for (int i = 0; i < GameState.skinCount; i++) {
                        if (skinPreviews[i] != null && skinPreviews[i].isReady()) {
                            skinPreviews[i].finishLoad();
                        }
                    }
                }
                this.stateTimer = 0.0f;
                this.state = 5;
                App.adShowing = false;
            }
            return false;
        } else if (this.state == STATE_BUILD) {
            ((DecalManager) this.renderQueue).resetPool();
            if (this.player != null) {
                App.onGameStart("next");
                FogSettings.buildWorld(true);
                this.player.reset();
                OrthographicCamera orthographicCamera = App.orthoCamera;
            } else {
                App.onGameStart("new");
                this.player = (BobbingActor) FogSettings.buildWorld(false);
            }
            GameState.spareCounter.copyFrom(GameState.initialSpareCounter);
            FogSettings.resetBreakStreak();
            int phase = FogSettings.m_gamePhase;
            FogSettings.m_camera_shakeIntensity = 0.0f;
            // m_earnedCoins is set to -6 and then 6 is added, for a net of 0.
            FogSettings.m_earnedCoins.setValue(-6);
            FogSettings.m_earnedCoins.add(6);
            this.levelStage = GameState.stage.getValue();
            this.ballSequence.setValue(47);
            this.revives = 0;
            this.attemptWindow.setValue(21);
            int index = 0;
            // Each active bonus takes one attempt off the window and records its kind in
            // reviveKinds, in this order, at most three. A 1920 purchaseState plus the gift day gives [0,
            // 3, …] and a window of 19.
            if (App.purchaseState.getValue() == 1920) {
                this.attemptWindow.decrement();
                this.reviveKinds[0] = 0;
                index = 1;
            }
            if (GameState.getDays() == this.giftDay) {
                this.attemptWindow.decrement();
                this.reviveKinds[index] = 3;
                index++;
            }
            // This check records kind 1 on the first day and kind 2 otherwise. With no other bonus
            // it lands in slot 0, and the window becomes 20.
            if (GameState.daysCounter.isOne() || GameState.dayInRowCounter.isAboveOne() || GameState.getDays() == this.notifyDay) {
                this.attemptWindow.decrement();
                this.reviveKinds[index] = GameState.daysCounter.isOne() ? 1 : 2;
            }
            this.state = 2;
            return false;
        } else if (this.state == 11) {
            if (skinPreviews != null) {
                for (int i = 0; i < GameState.skinCount; i++) {
                    if (skinPreviews[i] != null) {
                        skinPreviews[i].update(delta);
                    }
                }
            }
            // shopShake only advances while shakeTimer is still running.
            if (this.shakeTimer > 0.0f) {
                this.shakeTimer -= delta;
                this.shopShake.advance(delta);
            }
            return true;
        } else if (this.state == STATE_BREAK) {
            if (this.stateTimer > 0.85f) {
                this.stateTimer = 0.0f;
                this.state = 4;
                this.breakStartTime = System.currentTimeMillis();
                App.showBreakIfDue();
            }
            return false;
        } else if (this.state == 4) {
            // Uses wall-clock time rather than stateTimer, so the 1500 ms also pass while ticks
            // are not running.
            if (System.currentTimeMillis() - this.breakStartTime > 1500) {
                this.state = this.previousState;
                this.previousState = 0;
            }
            return false;
        } else if (this.state == STATE_PROMO) {
            // Counts down toward the moment the close button starts accepting touches.
            this.promoCloseDelay -= delta;
            return false;
        } else if (this.state != 0) {
            return false;
        } else {
            // State 0 acts as a reset: the next tick rebuilds the world.
            this.stateTimer = 0.0f;
            this.state = STATE_BUILD;
            return false;
        }
    }

    /**
     * Tints the background particles from the inverted sky colour. Bright skies (r+g+b above 2.56)
     * get start colours 0.25 darker, fading toward 0.45 darker; others get starts 0.15 lighter,
     * fading toward white. Both end fully transparent, with start alpha fixed at 0.6, so (0.9,
     * 0.9, 0.9) starts at 0.65.
     */
    void applyColorScheme() {
        this.backgroundEmitter.startColors[0].a = 0.6f;
        float red = FogSettings.m_invertedSkyColor.r;
        float green = FogSettings.m_invertedSkyColor.g;
        float blue = FogSettings.m_invertedSkyColor.b;
        if (red + green + blue > 2.56f) {
            this.backgroundEmitter.startColors[0].r = red - 0.25f;
            this.backgroundEmitter.startColors[0].g = green - 0.25f;
            this.backgroundEmitter.startColors[0].b = blue - 0.25f;
            this.backgroundEmitter.endColors[0].a = 0.0f;
            this.backgroundEmitter.endColors[0].r = FogSettings.m_invertedSkyColor.r - 0.45f;
            this.backgroundEmitter.endColors[0].g = FogSettings.m_invertedSkyColor.g - 0.45f;
            this.backgroundEmitter.endColors[0].b = FogSettings.m_invertedSkyColor.b - 0.45f;
        } else {
            this.backgroundEmitter.startColors[0].r = red + 0.15f;
            this.backgroundEmitter.startColors[0].g = green + 0.15f;
            this.backgroundEmitter.startColors[0].b = blue + 0.15f;
            this.backgroundEmitter.endColors[0].a = 0.0f;
            this.backgroundEmitter.endColors[0].r = 1.0f;
            this.backgroundEmitter.endColors[0].g = 1.0f;
            this.backgroundEmitter.endColors[0].b = 1.0f;
        }
    }

    @Override
    public void onAdShown() {}

    @Override
    public void onAdClosed() {}
}
