package com.vellelia.game11;

import app.graphics.PieSprite;
import app.graphics.PointSpriteBatch;
import app.graphics.RenderContext;
import app.graphics.Scene;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import math.MutableVector3;
import java.util.concurrent.atomic.AtomicInteger;

public class GameScreen extends Scene {
    /**
     * The five string arrays are parallel: index i in titles, descriptions, taglines and both URL
     * arrays describes the same entry. Keep them the same length and order. The fifth entry is the
     * studio website rather than a game.
     */
    private static final String[] gameTitles = new String[]{"Stack Ball", "Rise On Top", "Tank Combat : Iron Forces Battlezone", "Gunner : Space Defender", "www.studio.example"};
    private static final String[] gameDescriptions = new String[]{"Hey look! Here's another fun game", "Hey look! Here's another fun game", "Hey look! Here's another fun game", "Hey look! Here's another fun game", "The home of all my games"};
    private static final String[] localizedTaglines = new String[]{"Смотри! Еще одна залипательная игра", "Смотри! Еще одна увлекательная игра", "Смотри! Еще одна интересная игра", "Смотри! Еще одна интересная игра", "Вот тут все мои игры"};
    private static final String[] marketUrls = new String[]{"market://details?id=YOUR_ANDROID_APP_ID_1", "market://details?id=YOUR_ANDROID_APP_ID_2", "market://details?id=YOUR_ANDROID_APP_ID_3", "market://details?id=YOUR_ANDROID_APP_ID_4", "https://www.studio.example"};
    /**
     * These are the iOS counterparts of marketUrls, matched index for index.
     */
    private static final String[] appStoreUrls = new String[]{"https://itunes.apple.com/app/apple-store/idYOUR_IOS_APP_ID_1", "https://itunes.apple.com/app/apple-store/idYOUR_IOS_APP_ID_2", "https://itunes.apple.com/app/apple-store/idYOUR_IOS_APP_ID_3", "https://itunes.apple.com/app/apple-store/idYOUR_IOS_APP_ID_4", "https://www.studio.example"};
    /**
     * Shared static scratch objects are reused instead of allocating each frame. They hold no
     * state between uses and are shared by every GameScreen instance.
     */
    private static final GlyphLayout glyphLayout = new GlyphLayout();
    private static final MutableVector3 tempVectorA = new MutableVector3();

    static {
        // instance is not kept
        new MutableVector3();
    }

    private static final MutableVector3 tempVector = new MutableVector3();
    private final static Color tempColor = new Color();
    private static Texture backgroundTexture;

    /**
     * This is static, so all GameScreen instances share one effects array.
     */
    private static Effect[] effects;
    private float stateTime, animProgress;
    private int state = 1, previousState = 0, counterA = 0;
    private int menuMode = 0;
    private float cameraPitch = -26.528019f, cameraOffset = 0.0f;

    private MutableVector3 cameraPosition = new MutableVector3(0.0f, 2.359739f, -1.2434652f),
            cameraTarget = new MutableVector3(0.0f, -0.52268726f, 0.0f);
    private GameStage player = null;
    private ShapeRenderer shapeRenderer = new ShapeRenderer();
    private RenderContext currentScreen = null;
    private PointSpriteBatch gameRenderer = null;
    private boolean paused = false;
    private int elapsedSeconds = 0;
    private long startTime = 0;
    private long adTimer = 0;
    /**
     * Both values are kept in MaskedValues.MaskedInt rather than a plain int. The starting values
     * are 47 here and 20 for attemptWindow.
     */
    private MaskedValues.MaskedInt ballSequence = new MaskedValues.MaskedInt(47);
    private int level = 1;
    private int giftDay = 50;
    private int revives = 0;
    private int colorIndices[] = new int[]{0, 0, 0};
    private MaskedValues.MaskedInt attemptWindow = new MaskedValues.MaskedInt(20);
    private int bounceCount = 0;
    private AdManager2.AdSlot currentLevel = null;
    private boolean firstFrame = true;
    private boolean showExtras = false;
    private float gravity = -3.35f;
    private DiskParticle ball = null, dashItem = null;
    private RandomSource.Animator ballParams = new RandomSource.Animator(-10f, 10f, 300f * 2f, 0f, -1),
            flashAnim = new RandomSource.Animator(0f, 0.4f, 1f, 0f, 2),
            bounce = new RandomSource.Animator(0f, 10f, 25f, 0f, -1);
    private PieSprite leftButton = null, logoSprite = null;
    private float angle, touchTimer;
    private float labelY;
    private float leftCenterX;
    private Rectangle leftButtonBounds;
    private int activeSlot = -1;
    private int pressedMask = 0;
    private boolean anyPressed = false;
    private float cooldown = 0f;
    private RandomSource.Animator scaleTween = new RandomSource.Animator(-10f, 10f, 300f * 2f, -1);

    /**
     * AtomicInteger keeps increments whole if the counter is touched from more than one thread.
     */
    private AtomicInteger counter = new AtomicInteger(0);
    private long startTime2 = 0;
    private int bestScore = 0;
    private boolean backPressed = false;
    private boolean isTransitioning = false;
    private boolean busy = false;
    private boolean actionQueued = false;
    private com.badlogic.gdx.h_2 audioHandle = null;
    private long lastTapTime = 0;
    private float alphaValue = 0f, fadeSpeed = 0f, offsetY = 0f;
    private int titleIndex = 0;
    private Rectangle playBounds, ratingBounds, logoBounds,
            backButtonBounds, backBounds, exitBounds, closeBounds, primaryBounds, moreBounds, secondaryActionBounds, infoBounds, quaternaryActionBounds, gameOneBounds, bottomBounds, exitBounds2, leftArrowBounds, listRow2Bounds, listRow3Bounds, bottomBounds2;
    private Rectangle bannerBounds, footerBounds;
    private Rectangle[] dotBoundsList;

    private float deltaY;
}
