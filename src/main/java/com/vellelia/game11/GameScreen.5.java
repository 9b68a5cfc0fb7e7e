package com.vellelia.game11;

import app.core.GameApp;
import app.graphics.PieSprite;
import app.graphics.PointSpriteBatch;
import app.graphics.RenderContext;
import app.graphics.Scene;
import app.graphics.StringTable;
import app.math.MutableVector3;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Scene that draws one full-screen layout per frame, chosen by `state`. All 2D coordinates are in
 * a fixed 1200 x 1920 UI space through MainGame.uiCamera. MainGame.scaleX and scaleY stretch icons
 * along one axis so they keep their shape on other screen aspects.
 */
public class GameScreen extends Scene {
	/**
	 * One view per skin index, rendered after the skin grid in state 11. It must hold at least
	 * SaveData.skinCount entries whenever it is non-null.
	 */
	private static StencilSceneView[] effects;

	/**
	 * titleIndex indexes this array and gameDescriptions together, so both must keep the same
	 * length and order (indices 0..4).
	 */
	private static final String[] gameTitles = {"Stack Ball", "Rise On Top", "Tank Combat : Iron Forces Battlezone",
			"Gunner : Space Defender", "www.studio.example"};

	private static final String[] gameDescriptions = {"Hey look! Here's another fun game", "Hey look! Here's another fun game",
			"Hey look! Here's another fun game", "Hey look! Here's another fun game", "The home of all my games"};

	/**
	 * Shared scratch layout, used only to measure text. Every setText call overwrites the previous
	 * measurement.
	 */
	private static final GlyphLayout glyphLayout = new GlyphLayout();

	private float alphaValue;
	/**
	 * Selects the branch in render(). Only 3 to 11 draw anything; any other value leaves just the
	 * optional clear.
	 */
	private int state = 1;
	private int counterA = 0;
	private int menuMode = 0;
	private float cameraPitch = -26.528019F;
	private MutableVector3 cameraPosition = new MutableVector3(0.0F, 2.359739F, -1.2434652F);
	private MutableVector3 cameraTarget = new MutableVector3(0.0F, -0.52268726F, 0.0F);
	private ShapeRenderer shapeRenderer = new ShapeRenderer();
	private RenderContext currentScreen = null;
	private PointSpriteBatch gameRenderer = null;
	private boolean paused = false;
	private int elapsedSeconds = 0;
	private long displayedScore = 0L;
	private long level = 0L;
	private int round = 1;
	private int giftDay = 50;
	private int revives = 0;
	private PromoBanners.PromoEntry currentLevel = null;
	private boolean firstFrame = true;
	private SpriteRenderer.Oscillator ballParams = new SpriteRenderer.Oscillator(-10.0F, 10.0F, 600.0F, 0.0F, -1);
	private SpriteRenderer.Oscillator bounce = new SpriteRenderer.Oscillator(0.0F, 10.0F, 25.0F, 0.0F, -1);
	private PieSprite countdownPie = null;
	private PieSprite powerPie = null;
	/**
	 * Skin cell currently inspected in state 11; -1 means none, and then the detail and reward
	 * buttons are skipped.
	 */
	private int activeSlot = -1;
	/**
	 * One bit per skin cell (bit i for cell i); a set bit draws the badge on that cell.
	 */
	private int pressedMask = 0;
	private boolean showShopBadge = false;
	private float cooldown = 0.0F;
	private SpriteRenderer.Oscillator scaleTween = new SpriteRenderer.Oscillator(-10.0F, 10.0F, 600.0F, -1);
	private AtomicInteger counter = new AtomicInteger(0);
	private long startTime2 = 0L;
	private int retryCount = 0;
	private boolean showFps = false;
	private float displayedCoins = 0.0F;
	private float coinShakeTime = 0.0F;
	/**
	 * Index into gameTitles and gameDescriptions; 4 and above falls through to the website icon.
	 */
	private int titleIndex = 0;
	private float topInset;
	private Rectangle levelBadgeLeft;
	private Rectangle levelBadgeRight;
	private Rectangle progressBar;
	private float levelLabelY;
	private float currentLevelLabelX;
	private float nextLevelLabelX;
	private Rectangle resultPanel;
	private Rectangle cornerButton;
	private Rectangle secondaryButton;
	private Rectangle tertiaryButton;
	private Rectangle soundButton;
	private Rectangle vibrationButton;
	private Rectangle coinButton;
	private Rectangle aboutLogoBounds;
	private Rectangle aboutBannerBounds;
	private Rectangle firstRow;
	private Rectangle secondRow;
	private Rectangle thirdRow;
	private Rectangle rewardButton;
	private Rectangle[] dotBoundsList;
	private float stateTime;

	/**
	 * Draws the current state. GL enums are passed as raw values: 3042 GL_BLEND, 2884
	 * GL_CULL_FACE, 2929 GL_DEPTH_TEST, 1029 GL_BACK, 513 GL_LESS, 770 GL_SRC_ALPHA, 1 GL_ONE.
	 * Font alignment values are libGDX Align: 1 center, 8 left, 16 right.
	 */
	@Override
	public void render(float delta, boolean clear) {
		if (clear) {
			clearScreen();
		}
		// Reset every frame because the per-skin views in state 11 may leave a smaller viewport
		// behind.
		GameApp.gl.glViewport(0, 0, MainGame.screenWidth, MainGame.screenHeight);
		int currentState = state;
		// State 5 is the in-game screen. currentScreen must be a DecalManager here, or the casts
		// below throw.
		if (currentState == 5) {
			// The gradient background is drawn with blending off and before depth testing is
			// enabled, so it never writes depth or hides the 3D scene.
			GameApp.gl.glDisable(3042);
			this.shapeRenderer.setProjectionMatrix(MainGame.uiCamera.combined);
			this.shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
			this.shapeRenderer.rect(0.0F, 0.0F, 1200.0F, 1920.0F, World.bgBottomLeft, World.bgBottomRight, World.bgTopRight,
					World.bgTopLeft);
			this.shapeRenderer.end();
			// Opaque pass: back faces culled, depth test GL_LESS with depth writes, blending off.
			GameApp.gl.glEnable(2884);
			GameApp.gl.glCullFace(1029);
			GameApp.gl.glEnable(2929);
			GameApp.gl.glDepthFunc(513);
			GameApp.gl.glDepthMask(true);
			GameApp.gl.glDisable(3042);
			((DecalManager) this.currentScreen).renderOpaque(MainGame.worldCamera);
			int phase = World.phase;
			// Glow pass: additive blending (source alpha, one) with the depth test off, so glow
			// adds light over geometry instead of being clipped by it.
			GameApp.gl.glDisable(2929);
			GameApp.gl.glEnable(3042);
			GameApp.gl.glBlendFunc(770, 1);
			((DecalManager) this.currentScreen).renderGlow(MainGame.worldCamera);
			// Transparent pass: depth test back on so transparent objects stay hidden behind
			// opaque ones. Depth writes are off so transparent surfaces do not hide each other.
			// Culling is off so both faces show.
			GameApp.gl.glEnable(2929);
			GameApp.gl.glDisable(2884);
			GameApp.gl.glDepthMask(false);
			((DecalManager) this.currentScreen).renderTransparent(MainGame.worldCamera);
			((DecalManager) this.currentScreen).flushDecals();
			((DecalManager) this.currentScreen).renderParticles(MainGame.worldCamera);
			drawWorldOverlay();
			// Culling stays off for the 2D batch so quads draw whatever their winding.
			GameApp.gl.glDisable(2884);
			MainGame.batch.setProjectionMatrix(MainGame.uiCamera.combined);
			MainGame.batch.begin();
			// In mode 7 the score is not refreshed, so the last value read stays on screen.
			if (menuMode != 7) {
				this.displayedScore = SaveData.score.longValue();
			}
			int mode = menuMode;
			// Modes 5, 6 and 7 get one dark blue full-screen tint and mode 9 a lighter one. Every
			// other mode leaves the scene untinted.
			if (mode != 5 && mode != 7 && mode != 6) {
				if (mode == 9) {
					MainGame.batch.setColor(0.0F, 0.63529414F, 0.99607843F, 0.96F);
					GameAssets.panelPatch.draw(MainGame.batch, 0.0F, 0.0F, 1200.0F, 1920.0F);
				}
			} else {
				MainGame.batch.setColor(0.078431375F, 0.4509804F, 0.9647059F, 0.96F);
				GameAssets.panelPatch.draw(MainGame.batch, 0.0F, 0.0F, 1200.0F, 1920.0F);
			}
			// Power ring, centred at x 600, y 760: a 148-wide shadow disc (526 + 74 = 600), a
			// 130-wide inner disc and a 138-wide pie. Heights are multiplied by scaleY so the
			// circles stay round.
			if (menuMode == 2 && World.powerLevel != 0.0) {
				MainGame.batch.setColor(0.0F, 0.0F, 0.0F, 0.2F);
				float outerHalf = MainGame.scaleY * 74.0F;
				MainGame.batch.draw(GameAssets.discRegion, 526.0F, 760.0F - outerHalf, 148.0F, outerHalf * 2.0F);
				float innerHalf = MainGame.scaleY * 65.0F;
				MainGame.batch.draw(GameAssets.discRegion, 535.0F, 760.0F - innerHalf, 130.0F, innerHalf * 2.0F);
				powerPie.setFill(World.powerLevel);
				powerPie.setColor(Color.WHITE);
				float pieHalf = MainGame.scaleY * 69.0F;
				powerPie.draw(MainGame.batch, 531.0F, 760.0F - pieHalf, 138.0F, pieHalf * 2.0F);
			}
			// Float division, e.g. progress 30 of target 120 gives 0.25. That fills a quarter of
			// the bar, and mode 6 prints it as (int)(0.25 * 100) = 25.
			float progressRatio = (float) World.progress / World.progressTarget;
			Color theme = World.themeColor;
			MainGame.batch.setColor(theme.r, theme.g, theme.b, 0.35F);
			GameAssets.panelPatch.draw(MainGame.batch, progressBar.x, progressBar.y, progressBar.width, progressBar.height);
			MainGame.batch.setColor(World.themeColor);
			GameAssets.panelPatch.draw(MainGame.batch, progressBar.x, progressBar.y, progressBar.width * progressRatio,
					progressBar.height);
			MainGame.batch.setColor(World.themeColor);
			MainGame.batch.draw(GameAssets.roundRegion, levelBadgeLeft.x, levelBadgeLeft.y, levelBadgeLeft.width,
					levelBadgeLeft.height);
			MainGame.batch.draw(GameAssets.roundRegion, levelBadgeRight.x, levelBadgeRight.y, levelBadgeRight.width,
					levelBadgeRight.height);
			GameAssets.font.getData().setScale(1.0F, 1.0F);
			GameAssets.font.setColor(1.0F, 1.0F, 1.0F, 1.0F);
			// level is zero-based: level 0 shows "1" on the left badge and "2" on the right.
			GameAssets.font.draw(MainGame.batch, "" + (this.level + 1L), currentLevelLabelX, levelLabelY, 0.0F, 1, false);
			GameAssets.font.draw(MainGame.batch, "" + (this.level + 2L), nextLevelLabelX, levelLabelY, 0.0F, 1, false);
			GameAssets.font.getData().setScale(2.0F, 2.0F);
			GameAssets.font.setColor(1.0F, 1.0F, 1.0F, 1.0F);
			GameAssets.font.draw(MainGame.batch, "" + this.displayedScore, 600.0F, levelBadgeLeft.y - 20.0F, 0.0F, 1,
					false);
			int textCount = World.floatingTexts.size();
			for (int i = 0; i < textCount; i++) {
				World.floatingTexts.get(i).draw();
			}
			// With firstFrame set, the full button row is drawn. Otherwise only the corner and
			// coin buttons appear, with icons dimmed further in modes 1, 2 and 8.
			if (firstFrame) {
				int buttonMode = menuMode;
				if (buttonMode != 2 && buttonMode != 1) {
					MainGame.batch.setColor(1.0F, 1.0F, 1.0F, 0.25F);
				} else {
					MainGame.batch.setColor(0.1F, 0.1F, 0.1F, 0.35F);
				}
				MainGame.batch.draw(GameAssets.roundRegion, cornerButton.x - 10.0F, cornerButton.y - 10.0F,
						cornerButton.width + 20.0F, cornerButton.height + 20.0F);
				MainGame.batch.draw(GameAssets.roundRegion, secondaryButton.x - 8.0F, secondaryButton.y - 8.0F,
						secondaryButton.width + 16.0F, secondaryButton.height + 16.0F);
				MainGame.batch.draw(GameAssets.roundRegion, tertiaryButton.x - 8.0F, tertiaryButton.y - 8.0F,
						tertiaryButton.width + 16.0F, tertiaryButton.height + 16.0F);
				MainGame.batch.draw(GameAssets.roundRegion, soundButton.x - 8.0F, soundButton.y - 8.0F,
						soundButton.width + 16.0F, soundButton.height + 16.0F);
				// The vibration button background and icon are drawn only on devices with a
				// vibrator, so both checks must stay in step.
				if (MainGame.hasVibrator()) {
					MainGame.batch.draw(GameAssets.roundRegion, vibrationButton.x - 8.0F, vibrationButton.y - 8.0F,
							vibrationButton.width + 16.0F, vibrationButton.height + 16.0F);
				}
				MainGame.batch.draw(GameAssets.roundRegion, coinButton.x - 10.0F, coinButton.y - 10.0F,
						coinButton.width + 20.0F, coinButton.height + 20.0F);
				MainGame.batch.setColor(1.0F, 1.0F, 1.0F, 0.85F);
				MainGame.batch.draw(GameAssets.coinIcon, coinButton.x + 15.0F, coinButton.y + 15.0F,
						coinButton.width - 30.0F, coinButton.height - 30.0F);
				MainGame.batch.draw(GameAssets.pauseIcon, cornerButton.x + 2.0F, cornerButton.y + 2.0F,
						cornerButton.width - 4.0F, cornerButton.height - 4.0F);
				MainGame.batch.draw(GameAssets.secondaryIcon, secondaryButton.x + 2.0F, secondaryButton.y + 2.0F,
						secondaryButton.width - 4.0F, secondaryButton.height - 4.0F);
				MainGame.batch.draw(GameAssets.tertiaryIcon, tertiaryButton.x + 2.0F, tertiaryButton.y + 2.0F,
						tertiaryButton.width - 4.0F, tertiaryButton.height - 4.0F);
				if (SaveData.soundEnabled) {
					MainGame.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
					MainGame.batch.draw(GameAssets.soundOnIcon, soundButton.x + 2.0F, soundButton.y + 2.0F,
							soundButton.width - 4.0F, soundButton.height - 4.0F);
				} else {
					MainGame.batch.setColor(0.9F, 0.9F, 0.9F, 0.7F);
					MainGame.batch.draw(GameAssets.soundOffIcon, soundButton.x + 2.0F, soundButton.y + 2.0F,
							soundButton.width - 4.0F, soundButton.height - 4.0F);
				}
				if (MainGame.hasVibrator()) {
					if (SaveData.vibroMode == 1) {
						MainGame.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
						MainGame.batch.draw(GameAssets.vibrationOnIcon, vibrationButton.x + 2.0F, vibrationButton.y + 2.0F,
								vibrationButton.width - 4.0F, vibrationButton.height - 4.0F);
					} else {
						MainGame.batch.setColor(0.9F, 0.9F, 0.9F, 0.7F);
						MainGame.batch.draw(GameAssets.vibrationOffIcon, vibrationButton.x + 2.0F, vibrationButton.y + 2.0F,
								vibrationButton.width - 4.0F, vibrationButton.height - 4.0F);
					}
				}
			} else {
				int buttonMode = menuMode;
				if (buttonMode != 2 && buttonMode != 1 && buttonMode != 8) {
					MainGame.batch.setColor(1.0F, 1.0F, 1.0F, 0.25F);
				} else {
					MainGame.batch.setColor(0.1F, 0.1F, 0.1F, 0.1F);
				}
				MainGame.batch.draw(GameAssets.roundRegion, cornerButton.x - 10.0F, cornerButton.y - 10.0F,
						cornerButton.width + 20.0F, cornerButton.height + 20.0F);
				MainGame.batch.draw(GameAssets.roundRegion, coinButton.x - 10.0F, coinButton.y - 10.0F,
						coinButton.width + 20.0F, coinButton.height + 20.0F);
				int iconMode = menuMode;
				if (iconMode != 2 && iconMode != 1 && iconMode != 8) {
					MainGame.batch.setColor(1.0F, 1.0F, 1.0F, 0.35F);
				} else {
					MainGame.batch.setColor(1.0F, 1.0F, 1.0F, 0.15F);
				}
				MainGame.batch.draw(GameAssets.pauseIcon, cornerButton.x + 2.0F, cornerButton.y + 2.0F,
						cornerButton.width - 4.0F, cornerButton.height - 4.0F);
				if (menuMode == 9) {
					MainGame.batch.setColor(1.0F, 1.0F, 1.0F, 0.85F);
					// While coinShakeTime is positive, the coin icon is shifted sideways by the
					// oscillator value.
					if (coinShakeTime > 0.0F) {
						float shakenX = coinButton.x + 15.0F + ballParams.getValue();
						MainGame.batch.draw(GameAssets.coinIcon, shakenX, coinButton.y + 15.0F, coinButton.width - 30.0F,
								coinButton.height - 30.0F);
					} else {
						MainGame.batch.draw(GameAssets.coinIcon, coinButton.x + 15.0F, coinButton.y + 15.0F,
								coinButton.width - 30.0F, coinButton.height - 30.0F);
					}
				} else {
					MainGame.batch.draw(GameAssets.coinIcon, coinButton.x + 15.0F, coinButton.y + 15.0F,
							coinButton.width - 30.0F, coinButton.height - 30.0F);
				}
			}
			MainGame.batch.setColor(1.0F, 1.0F, 1.0F, 0.9F);
			if (showShopBadge) {
				float bounceOffset;
				float bounceGrow;
				// The badge grows by twice the offset while moving left and down by the offset, so
				// it pulses around a fixed centre. For example, a bounce of 10 gives offset 4.5
				// and size 79.
				if (menuMode == 9) {
					bounceOffset = bounce.getValue() * 0.45F;
					bounceGrow = bounceOffset + bounceOffset;
				} else {
					bounceGrow = 0.0F;
					bounceOffset = 0.0F;
				}
				float badgeX = coinButton.x - 15.0F - bounceOffset;
				float badgeY = coinButton.y - 45.0F - bounceOffset;
				float badgeSize = bounceGrow + 70.0F;
				MainGame.batch.draw(GameAssets.badgeIcon, badgeX, badgeY, badgeSize, badgeSize * MainGame.scaleY);
			}
			int bestMode = menuMode;
			// The best score appears only in modes 6, 7 and 9 and only once it is above zero.
			// While paused, string 10 replaces it.
			if (bestMode == 9 || bestMode == 6 || bestMode == 7) {
				long best = SaveData.bestScore.longValue();
				if (best > 0L) {
					GameAssets.font.getData().setScale(1.25F, 1.25F);
					GameAssets.font.setColor(1.0F, 1.0F, 1.0F, 0.9F);
					if (!paused) {
						GameAssets.font.draw(MainGame.batch, StringTable.getString(9) + best, 600.0F,
								levelBadgeLeft.y - 130.0F, 0.0F, 1, false);
					} else {
						GameAssets.font.draw(MainGame.batch, StringTable.getString(10), 600.0F, levelBadgeLeft.y - 130.0F,
								0.0F, 1, false);
					}
				}
			}
			int hintMode = menuMode;
			// Mode 3 draws this hint panel and also the PAUSED box below it.
			if (hintMode == 1 || hintMode == 3) {
				MainGame.batch.setColor(0.0F, 0.0F, 0.0F, 0.85F);
				GameAssets.panelPatch.draw(MainGame.batch, 50.0F, 580.0F, 1100.0F, 200.0F);
				GameAssets.font.getData().setScale(1.0F, 1.0F);
				GameAssets.font.setColor(1.0F, 1.0F, 1.0F, 1.0F);
				GameAssets.font.draw(MainGame.batch, StringTable.getString(0), 600.0F, 730.0F, 0.0F, 1, false);
			}
			int overlayMode = menuMode;
			if (overlayMode == 3) {
				MainGame.batch.setColor(0.0F, 0.0F, 0.0F, 0.85F);
				GameAssets.panelPatch.draw(MainGame.batch, 450.0F, 960.0F, 300.0F, 100.0F);
				GameAssets.font.getData().setScale(1.0F, 1.0F);
				GameAssets.font.setColor(1.0F, 1.0F, 1.0F, 0.9F);
				GameAssets.font.draw(MainGame.batch, "PAUSED", 600.0F, 1030.0F, 0.0F, 1, false);
			} else if (overlayMode != 8) {
				if (overlayMode == 9) {
					GameAssets.font.getData().setScale(1.65F, 1.65F);
					GameAssets.font.setColor(1.0F, 1.0F, 0.6F, 1.0F);
					// formatText appends to the shared SpriteRenderer.logBuffer. Every formatted
					// draw must clear it afterwards, or the next text is appended to this one.
					SpriteRenderer.formatText(StringTable.getString(64), this.level + 1L);
					GameAssets.font.draw(MainGame.batch, SpriteRenderer.logBuffer.toString(), 600.0F, 1530.0F, 0.0F, 1,
							false);
					SpriteRenderer.logBuffer.setLength(0);
					if (World.earnedCoins.intValue() > 0) {
						MainGame.batch.setColor(0.078431375F, 0.4509804F, 0.9647059F, 1.0F);
						GameAssets.panelPatch.draw(MainGame.batch, 0.0F, 1000.0F, 1200.0F, 300.0F);
						MainGame.batch.setColor(1.0F, 1.0F, 1.0F, 0.85F);
						GameAssets.panelPatch.draw(MainGame.batch, 0.0F, 1000.0F, 1200.0F, 2.0F);
						GameAssets.panelPatch.draw(MainGame.batch, 0.0F, 1299.0F, 1200.0F, 2.0F);
						float scaleY = MainGame.scaleY;
						// vertical centre of the coin icon drawn at y = 1125
						float raysCenterY = scaleY * 170.0F * 0.5F + 1125.0F;
						// The outer and inner ray sprites spin in opposite directions at different
						// speeds (20 and -35 times stateTime). Both are centred on the coin icon.
						float outerRaysHalf = 312.0F * scaleY;
						float innerRaysHalf = scaleY * 300.0F;
						MainGame.batch.setColor(1.0F, 1.0F, 1.0F, 0.7F);
						SpriteRenderer.drawRotated(GameAssets.raysRegion, 340.0F, raysCenterY - outerRaysHalf, 520.0F,
								outerRaysHalf * 2.0F, stateTime * 20.0F);
						MainGame.batch.setColor(1.0F, 1.0F, 1.0F, 0.4F);
						SpriteRenderer.drawRotated(GameAssets.raysRegion, 350.0F, raysCenterY - innerRaysHalf, 500.0F,
								innerRaysHalf * 2.0F, stateTime * -35.0F);
						MainGame.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
						if (coinShakeTime > 0.0F) {
							MainGame.batch.draw(GameAssets.coinIcon, ballParams.getValue() + 515.0F, 1125.0F, 170.0F,
									MainGame.scaleY * 170.0F);
						} else {
							MainGame.batch.draw(GameAssets.coinIcon, 515.0F, 1125.0F, 170.0F, MainGame.scaleY * 170.0F);
						}
						GameAssets.font.setColor(1.0F, 1.0F, 1.0F, 0.95F);
						GameAssets.font.getData().setScale(2.0F, MainGame.scaleY * 2.0F);
						// The coin counter is rounded from a float, so it can tick smoothly toward
						// the real total.
						SpriteRenderer.formatText("%d", MathUtils.round(displayedCoins));
						GameAssets.font.draw(MainGame.batch, SpriteRenderer.logBuffer.toString(), 600.0F, 1105.0F, 0.0F, 1,
								false);
						SpriteRenderer.logBuffer.setLength(0);
						SpriteRenderer.logBuffer.setLength(0);
					}
					GameAssets.font.setColor(1.0F, 1.0F, 1.0F, 0.9F);
					GameAssets.font.getData().setScale(1.2F, 1.2F);
					GameAssets.font.draw(MainGame.batch, StringTable.getString(66), 600.0F, resultPanel.y - 85.0F, 0.0F, 1,
							false);
					drawResultButtons();
				} else if (overlayMode == 5) {
					GameAssets.font.getData().setScale(1.85F, 1.85F);
					GameAssets.font.setColor(1.0F, 1.0F, 0.6F, 1.0F);
					GameAssets.font.draw(MainGame.batch, StringTable.getString(65), 600.0F, levelBadgeLeft.y - 300.0F, 0.0F,
							1, false);
					GameAssets.font.getData().setScale(1.25F, 1.25F);
					GameAssets.font.setColor(1.0F, 1.0F, 1.0F, 0.9F);
					GameAssets.font.draw(MainGame.batch, StringTable.getString(9) + SaveData.bestScore.longValue(), 600.0F,
							levelBadgeLeft.y - 130.0F, 0.0F, 1, false);
					GameAssets.font.setColor(1.0F, 1.0F, 1.0F, 1.0F);
					// With adsState at 1920 and no revive used yet, only string 2 is shown and the
					// revive offer lines are skipped.
					if (MainGame.adsState.intValue() == 1920 && revives == 0) {
						GameAssets.font.draw(MainGame.batch, StringTable.getString(2), 600.0F, 1152.0F, 0.0F, 1, false);
					} else {
						if (getZValue(revives) == 3 && MainGame.rewardCounter == this.giftDay) {
							GameAssets.font.draw(MainGame.batch, StringTable.getString(63), 600.0F, 1267.2001F, 0.0F, 1,
									false);
						} else if (getZValue(revives) == 2 && !SaveData.daysCounter.isSet()) {
							GameAssets.font.draw(MainGame.batch, StringTable.getString(3), 600.0F, 1267.2001F, 0.0F, 1,
									false);
						} else {
							GameAssets.font.draw(MainGame.batch, StringTable.getString(4), 600.0F, 1267.2001F, 0.0F, 1,
									false);
						}
						GameAssets.font.setColor(0.95F, 0.95F, 0.55F, 1.0F);
						// uiState 1 uses a smaller scale for the same string, presumably because
						// its text runs longer.
						if (SaveData.uiState != 1) {
							GameAssets.font.getData().setScale(1.3F, 1.3F);
						} else {
							GameAssets.font.getData().setScale(1.1F, 1.1F);
						}
						GameAssets.font.draw(MainGame.batch, StringTable.getString(5), 600.0F, 960.0F, 0.0F, 1, false);
					}
				} else if (overlayMode == 6) {
					GameAssets.font.getData().setScale(1.25F, 1.25F);
					GameAssets.font.setColor(1.0F, 1.0F, 1.0F, 0.9F);
					SpriteRenderer.formatText(StringTable.getString(34), (int) (progressRatio * 100.0F));
					GameAssets.font.draw(MainGame.batch, SpriteRenderer.logBuffer.toString(), 600.0F,
							levelBadgeLeft.y - 300.0F, 0.0F, 1, false);
					SpriteRenderer.logBuffer.setLength(0);
					GameAssets.font.getData().setScale(1.25F, 1.25F);
					// Countdown length in seconds. With elapsedSeconds 0 it is 6.55 and with 1 it
					// is 5.55. From 2 upward the result drops below 5 and is pinned to 4.25.
					float countdownLength = 6.55F - this.elapsedSeconds;
					if (countdownLength < 5.0F) {
						countdownLength = 4.25F;
					}
					float time = stateTime;
					float remaining = countdownLength - time;
					float fade;
					// Text and icon fade out over the last 3 seconds. For example, 1.5 s left
					// gives alpha 0.5.
					if (remaining <= 3.0F) {
						fade = remaining / 3.0F;
					} else {
						fade = 1.0F;
					}
					float fill = time / countdownLength;
					GameAssets.font.setColor(0.9F, 0.9F, 0.9F, fade);
					GameAssets.font.getData().setScale(1.4F, 1.4F);
					// The number is truncated, so 6.35 s left shows "6".
					GameAssets.font.draw(MainGame.batch, StringTable.getString(6) + (int) (countdownLength - stateTime),
							600.0F, 960.0F, 0.0F, 1, false);
					Color pieColor = World.themeColor;
					MainGame.batch.setColor(pieColor.r, pieColor.g, pieColor.b, fade);
					MainGame.batch.draw(GameAssets.videoIcon, 510.0F, 1040.0F, 180.0F, 180.0F);
					this.countdownPie.setFill(fill);
					this.countdownPie.setReversed(true);
					this.countdownPie.setColor(World.themeColor);
					// The pie is centred at (600, 1130), is 320 wide, and its height is scaled by
					// scaleY to stay circular. Its fill runs from 0 to 1 over the countdown.
					float pieHalf = MainGame.scaleY * 160.0F;
					this.countdownPie.draw(MainGame.batch, 440.0F, 1130.0F - pieHalf, 320.0F, pieHalf * 2.0F);
				} else if (overlayMode == 7) {
					GameAssets.font.getData().setScale(1.85F, 1.85F);
					GameAssets.font.setColor(1.0F, 1.0F, 0.6F, 1.0F);
					GameAssets.font.draw(MainGame.batch, StringTable.getString(65), 600.0F, levelBadgeLeft.y - 300.0F, 0.0F,
							1, false);
					GameAssets.font.setColor(1.0F, 1.0F, 1.0F, 1.0F);
					GameAssets.font.getData().setScale(1.2F, 1.2F);
					GameAssets.font.draw(MainGame.batch, StringTable.getString(7), 600.0F, 560.0F, 0.0F, 1, false);
					drawResultButtons();
				}
			}
			// A platform banner reserves its reported height at the bottom, or 130 when no height
			// is known yet. A 6 px line is drawn on top of it.
			if (MainGame.bannerShown) {
				float bannerTop;
				if (MainGame.bannerHeight > 0) {
					bannerTop = MainGame.bannerHeight;
				} else {
					bannerTop = 130.0F;
				}
				MainGame.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
				GameAssets.panelPatch.draw(MainGame.batch, 0.0F, 0.0F, 1200.0F, bannerTop);
				MainGame.batch.setColor(0.1317F, 0.4549F, 0.9922F, 1.0F);
				GameAssets.panelPatch.draw(MainGame.batch, 0.0F, bannerTop, 1200.0F, 6.0F);
			}
			// The self-promotion bar appears from the second level on, only when no banner is
			// shown and promos are enabled. It is also skipped when adsState is 1920.
			if (this.level > 0L && !MainGame.bannerShown && MainGame.adsState.intValue() != 1920 && MainGame.promoEnabled) {
				MainGame.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
				GameAssets.panelPatch.draw(MainGame.batch, 0.0F, 0.0F, 1200.0F, 130.0F);
				MainGame.batch.setColor(0.75F, 0.75F, 0.75F, 1.0F);
				GameAssets.panelPatch.draw(MainGame.batch, 1130.0F, 100.0F, 70.0F, 30.0F);
				GameAssets.font.setColor(0.0F, 0.0F, 0.0F, 1.0F);
				GameAssets.font.getData().setScale(0.6F, 0.6F);
				GameAssets.font.draw(MainGame.batch, "Ad", 1184.0F, 126.0F, 0.0F, 16, false);
				PromoBanners.PromoEntry promo = currentLevel;
				// A promo entry is used only once its icon texture is loaded. Until then the
				// built-in titles selected by titleIndex are shown.
				if (promo != null && promo.icon.texture != null) {
					GameAssets.font.getData().setScale(1.1F, 1.05F);
					GameAssets.font.draw(MainGame.batch, currentLevel.title, 600.0F, 105.3F, 0.0F, 1, false);
					GameAssets.font.setColor(0.0F, 0.0F, 0.0F, 0.8F);
					GameAssets.font.getData().setScale(0.65F, 0.65F);
					if (SaveData.uiState != 1) {
						GameAssets.font.draw(MainGame.batch, "My NEW game just released. Tap to learn more", 600.0F, 45.5F,
								0.0F, 1, false);
					} else {
						GameAssets.font.draw(MainGame.batch,
								"\u042f \u0432\u044b\u043f\u0443\u0441\u0442\u0438\u043b \u041d\u043e\u0432\u0443\u044e \u0418\u0433\u0440\u0443! \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0435\u0448\u044c?",
								600.0F, 45.5F, 0.0F, 1, false);
					}
					MainGame.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
					MainGame.batch.draw(currentLevel.icon.texture, 2.0F, 2.0F, MainGame.scaleX * 126.0F, 126.0F);
				} else {
					if (titleIndex == 0) {
						GameAssets.font.getData().setScale(1.1F, 1.1F);
					} else {
						GameAssets.font.getData().setScale(0.94F, 0.94F);
					}
					GameAssets.font.draw(MainGame.batch, gameTitles[titleIndex], 600.0F, 105.3F, 0.0F, 1, false);
					GameAssets.font.setColor(0.0F, 0.0F, 0.0F, 0.8F);
					GameAssets.font.getData().setScale(0.65F, 0.65F);
					if (SaveData.uiState != 1) {
						GameAssets.font.draw(MainGame.batch, gameDescriptions[titleIndex], 600.0F, 45.5F, 0.0F, 1, false);
					} else {
						GameAssets.font.draw(MainGame.batch, localizedDescriptions[titleIndex], 600.0F, 45.5F, 0.0F, 1,
								false);
					}
					MainGame.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
					// Icons are fixed at 126 px tall; width is scaled by scaleX to keep them
					// square on screen.
					int index = titleIndex;
					if (index == 0) {
						MainGame.batch.draw(GameAssets.stackBallIcon, 2.0F, 2.0F, MainGame.scaleX * 126.0F, 126.0F);
					} else if (index == 1) {
						MainGame.batch.draw(GameAssets.riseOnTopIcon, 2.0F, 2.0F, MainGame.scaleX * 126.0F, 126.0F);
					} else if (index == 2) {
						MainGame.batch.draw(GameAssets.tankCombatIcon, 2.0F, 2.0F, MainGame.scaleX * 126.0F, 126.0F);
					} else if (index == 3) {
						MainGame.batch.draw(GameAssets.gunnerIcon, 2.0F, 2.0F, MainGame.scaleX * 126.0F, 126.0F);
					} else {
						MainGame.batch.draw(GameAssets.websiteIcon, 2.0F, 2.0F, MainGame.scaleX * 126.0F, 126.0F);
					}
				}
			}
			// Aligned left at x 480, pushed down by topInset so the text clears any top cutout.
			if (showFps) {
				GameAssets.font.getData().setScale(1.0F, 1.0F);
				GameAssets.font.setColor(1.0F, 1.0F, 1.0F, 1.0F);
				SpriteRenderer.formatter.format("FPS: %d/%d", Integer.valueOf(GameApp.graphics.getFramesPerSecond()),
						Integer.valueOf(MainGame.fpsLimit.intValue()));
				GameAssets.font.draw(MainGame.batch, SpriteRenderer.logBuffer.toString(), 480.0F, 1910.0F - topInset, 0.0F,
						8, false);
				SpriteRenderer.logBuffer.setLength(0);
			}
			MainGame.batch.end();
		} else if (currentState == 7) {
			GameApp.gl.glDisable(2884);
			MainGame.batch.setProjectionMatrix(MainGame.uiCamera.combined);
			MainGame.batch.begin();
			MainGame.batch.setColor(0.078431375F, 0.4509804F, 0.9647059F, 0.96F);
			GameAssets.panelPatch.draw(MainGame.batch, 0.0F, 0.0F, 1200.0F, 1920.0F);
			GameAssets.font.setColor(1.0F, 1.0F, 1.0F, 1.0F);
			GameAssets.font.getData().setScale(2.65F, 2.65F);
			GameAssets.font.draw(MainGame.batch, StringTable.getString(16), 600.0F, 1840.0F, 0.0F, 1, false);
			GameAssets.font.getData().setScale(1.0F, 1.0F);
			GameAssets.font.draw(MainGame.batch, StringTable.getString(17), 600.0F, 1660.0F, 0.0F, 1, false);
			MainGame.batch.setColor(0.0627451F, 0.38431373F, 0.8235294F, 1.0F);
			MainGame.batch.draw(GameAssets.solidRegion, firstRow.x + 5.0F, firstRow.y + 5.0F, firstRow.width - 10.0F,
					firstRow.height - 10.0F);
			MainGame.batch.draw(GameAssets.solidRegion, secondRow.x + 5.0F, secondRow.y + 5.0F, secondRow.width - 10.0F,
					secondRow.height - 10.0F);
			MainGame.batch.draw(GameAssets.solidRegion, thirdRow.x + 5.0F, thirdRow.y + 5.0F, thirdRow.width - 10.0F,
					thirdRow.height - 10.0F);
			MainGame.batch.setColor(1.0F, 1.0F, 1.0F, 0.65F);
			GameAssets.framePatch.draw(MainGame.batch, firstRow.x, firstRow.y, firstRow.width, firstRow.height);
			GameAssets.framePatch.draw(MainGame.batch, secondRow.x, secondRow.y, secondRow.width, secondRow.height);
			GameAssets.framePatch.draw(MainGame.batch, thirdRow.x, thirdRow.y, thirdRow.width, thirdRow.height);
			MainGame.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
			MainGame.batch.draw(GameAssets.aboutLogo, aboutLogoBounds.x, aboutLogoBounds.y, aboutLogoBounds.width,
					aboutLogoBounds.height);
			MainGame.batch.draw(GameAssets.aboutBanner, aboutBannerBounds.x, aboutBannerBounds.y, aboutBannerBounds.width,
					aboutBannerBounds.height);
			GameAssets.font.getData().setScale(1.15F, 1.15F);
			// Measuring "w" at the current scale gives one glyph height. Text drawn at row.y +
			// row.height / 2 + height / 2 is vertically centred, because the font's y is the top
			// of the text. For example, a row at y 800, 160 tall, with a glyph height of 40 gives
			// y 900. The measurement must be repeated after each setScale.
			glyphLayout.setText(GameAssets.font, "w");
			GameAssets.font.draw(MainGame.batch, "www.studio.example", 600.0F,
					glyphLayout.height * 0.5F + (firstRow.height * 0.5F + firstRow.y), 0.0F, 1, false);
			GameAssets.font.draw(MainGame.batch, StringTable.getString(15), 600.0F,
					glyphLayout.height * 0.5F + (secondRow.height * 0.5F + secondRow.y), 0.0F, 1, false);
			GameAssets.font.setColor(1.0F, 1.0F, 0.0F, 1.0F);
			GameAssets.font.draw(MainGame.batch, StringTable.getString(62), 600.0F,
					glyphLayout.height * 0.5F + (thirdRow.height * 0.5F + thirdRow.y), 0.0F, 1, false);
			GameAssets.font.setColor(1.0F, 1.0F, 1.0F, 1.0F);
			GameAssets.font.draw(MainGame.batch, StringTable.getString(18), 600.0F, thirdRow.y - thirdRow.height + 30.0F,
					0.0F, 1, false);
			GameAssets.font.getData().setScale(0.8F, 0.8F);
			GameAssets.font.draw(MainGame.batch, "v1.0.09 build:250", 600.0F, thirdRow.y - thirdRow.height * 1.8F, 0.0F, 1,
					false);
			MainGame.batch.end();
		} else if (currentState == 6) {
			GameApp.gl.glDisable(2884);
			MainGame.batch.setProjectionMatrix(MainGame.uiCamera.combined);
			MainGame.batch.begin();
			MainGame.batch.setColor(0.078431375F, 0.4509804F, 0.9647059F, 0.96F);
			GameAssets.panelPatch.draw(MainGame.batch, 0.0F, 0.0F, 1200.0F, 1920.0F);
			GameAssets.font.setColor(1.0F, 1.0F, 1.0F, 1.0F);
			GameAssets.font.getData().setScale(2.65F, 2.65F);
			GameAssets.font.draw(MainGame.batch, StringTable.getString(19), 600.0F, 1840.0F, 0.0F, 1, false);
			GameAssets.font.getData().setScale(1.0F, 1.0F);
			GameAssets.font.draw(MainGame.batch, StringTable.getString(20), 600.0F, 1660.0F, 0.0F, 1, false);
			MainGame.batch.setColor(0.0F, 0.4F, 0.0F, 0.85F);
			MainGame.batch.draw(GameAssets.solidRegion, firstRow.x + 5.0F, firstRow.y + 5.0F, firstRow.width - 10.0F,
					firstRow.height - 10.0F);
			MainGame.batch.setColor(0.0627451F, 0.38431373F, 0.8235294F, 1.0F);
			MainGame.batch.draw(GameAssets.solidRegion, secondRow.x + 5.0F, secondRow.y + 5.0F, secondRow.width - 10.0F,
					secondRow.height - 10.0F);
			MainGame.batch.setColor(1.0F, 1.0F, 1.0F, 0.85F);
			GameAssets.framePatch.draw(MainGame.batch, firstRow.x, firstRow.y, firstRow.width, firstRow.height);
			GameAssets.framePatch.draw(MainGame.batch, secondRow.x, secondRow.y, secondRow.width, secondRow.height);
			GameAssets.font.getData().setScale(1.25F, 1.25F);
			glyphLayout.setText(GameAssets.font, "w");
			// The price suffix is shown only when a non-empty first price exists. When
			// discountState is 1920, the second price is shown instead.
			if (MainGame.prices != null && MainGame.prices[0] != null && MainGame.prices[0].length() > 0) {
				if (MainGame.discountState.intValue() != 1920) {
					String label = StringTable.getString(21) + " (" + MainGame.prices[0] + ")";
					GameAssets.font.draw(MainGame.batch, label, 600.0F,
							glyphLayout.height * 0.5F + (firstRow.height * 0.5F + firstRow.y), 0.0F, 1, false);
				} else {
					String label = StringTable.getString(21) + " (" + MainGame.prices[1] + ")";
					GameAssets.font.draw(MainGame.batch, label, 600.0F,
							glyphLayout.height * 0.5F + (firstRow.height * 0.5F + firstRow.y), 0.0F, 1, false);
				}
			} else {
				GameAssets.font.draw(MainGame.batch, StringTable.getString(21), 600.0F,
						glyphLayout.height * 0.5F + (firstRow.height * 0.5F + firstRow.y), 0.0F, 1, false);
			}
			GameAssets.font.getData().setScale(1.15F, 1.15F);
			glyphLayout.setText(GameAssets.font, "w");
			GameAssets.font.draw(MainGame.batch, StringTable.getString(22), 600.0F,
					glyphLayout.height * 0.5F + (secondRow.height * 0.5F + secondRow.y), 0.0F, 1, false);
			// The red strip above the first row shows string 47 followed by the first price. It
			// appears only in the discount case while adsState is not 1920.
			if (MainGame.adsState.intValue() != 1920 && MainGame.discountState.intValue() == 1920) {
				float rowTop = firstRow.y + firstRow.height;
				float stripHeight = firstRow.height / 2.0F + 16.0F;
				MainGame.batch.setColor(1.0F, 0.0F, 0.0F, 1.0F);
				MainGame.batch.draw(GameAssets.solidRegion, 0.0F, rowTop + 10.0F, 1200.0F, stripHeight - 20.0F);
				GameAssets.font.getData().setScale(0.85F, 0.85F);
				glyphLayout.setText(GameAssets.font, "w");
				GameAssets.font.draw(MainGame.batch, StringTable.getString(47) + MainGame.prices[0], 600.0F,
						glyphLayout.height * 0.5F + (stripHeight * 0.5F + rowTop), 0.0F, 1, false);
			}
			MainGame.batch.end();
		} else if (currentState == 8) {
			GameApp.gl.glDisable(2884);
			MainGame.batch.setProjectionMatrix(MainGame.uiCamera.combined);
			MainGame.batch.begin();
			MainGame.batch.setColor(0.078431375F, 0.4509804F, 0.9647059F, 0.96F);
			GameAssets.panelPatch.draw(MainGame.batch, 0.0F, 0.0F, 1200.0F, 1920.0F);
			GameAssets.font.setColor(1.0F, 1.0F, 1.0F, 1.0F);
			GameAssets.font.getData().setScale(2.65F, 2.65F);
			GameAssets.font.draw(MainGame.batch, StringTable.getString(26), 600.0F, 1540.0F, 0.0F, 1, false);
			GameAssets.font.getData().setScale(1.25F, 1.25F);
			MainGame.batch.setColor(0.0F, 0.4F, 0.0F, 0.9F);
			MainGame.batch.draw(GameAssets.solidRegion, firstRow.x + 5.0F, firstRow.y + 5.0F, firstRow.width - 10.0F,
					firstRow.height - 10.0F);
			MainGame.batch.setColor(0.0627451F, 0.38431373F, 0.8235294F, 1.0F);
			MainGame.batch.draw(GameAssets.solidRegion, secondRow.x + 5.0F, secondRow.y + 5.0F, secondRow.width - 10.0F,
					secondRow.height - 10.0F);
			GameAssets.font.setColor(1.0F, 1.0F, 1.0F, 1.0F);
			GameAssets.font.getData().setScale(1.35F, 1.35F);
			glyphLayout.setText(GameAssets.font, "w");
			GameAssets.font.draw(MainGame.batch, StringTable.getString(27), 600.0F,
					glyphLayout.height * 0.5F + (firstRow.height * 0.5F + firstRow.y), 0.0F, 1, false);
			GameAssets.font.setColor(1.0F, 1.0F, 1.0F, 0.85F);
			GameAssets.font.getData().setScale(1.15F, 1.15F);
			glyphLayout.setText(GameAssets.font, "w");
			GameAssets.font.draw(MainGame.batch, StringTable.getString(28), 600.0F,
					glyphLayout.height * 0.5F + (secondRow.height * 0.5F + secondRow.y), 0.0F, 1, false);
			MainGame.batch.setColor(1.0F, 1.0F, 1.0F, 0.85F);
			GameAssets.framePatch.draw(MainGame.batch, firstRow.x, firstRow.y, firstRow.width, firstRow.height);
			GameAssets.framePatch.draw(MainGame.batch, secondRow.x, secondRow.y, secondRow.width, secondRow.height);
			MainGame.batch.end();
		} else if (currentState == 9) {
			GameApp.gl.glDisable(2884);
			MainGame.batch.setProjectionMatrix(MainGame.uiCamera.combined);
			MainGame.batch.begin();
			MainGame.batch.setColor(0.078431375F, 0.4509804F, 0.9647059F, 0.96F);
			GameAssets.panelPatch.draw(MainGame.batch, 0.0F, 0.0F, 1200.0F, 1920.0F);
			GameAssets.font.setColor(1.0F, 1.0F, 1.0F, 1.0F);
			GameAssets.font.getData().setScale(1.25F, 1.25F);
			// Markup is on only for string 31 so its colour tags are parsed. It is turned off
			// again so that `[` in later text is drawn literally.
			GameAssets.font.getData().markupEnabled = true;
			if (SaveData.uiState == 0) {
				GameAssets.font.draw(MainGame.batch, StringTable.getString(31), 600.0F, 1700.0F, 0.0F, 1, false);
			} else {
				GameAssets.font.draw(MainGame.batch, StringTable.getString(31), 600.0F, 1770.0F, 0.0F, 1, false);
			}
			GameAssets.font.getData().markupEnabled = false;
			MainGame.batch.setColor(0.0F, 0.4F, 0.0F, 0.85F);
			MainGame.batch.draw(GameAssets.solidRegion, firstRow.x + 5.0F, firstRow.y + 5.0F, firstRow.width - 10.0F,
					firstRow.height - 10.0F);
			MainGame.batch.setColor(0.0627451F, 0.38431373F, 0.8235294F, 1.0F);
			MainGame.batch.draw(GameAssets.solidRegion, secondRow.x + 5.0F, secondRow.y + 5.0F, secondRow.width - 10.0F,
					secondRow.height - 10.0F);
			GameAssets.font.setColor(1.0F, 1.0F, 1.0F, 1.0F);
			GameAssets.font.getData().setScale(1.35F, 1.35F);
			glyphLayout.setText(GameAssets.font, "w");
			GameAssets.font.draw(MainGame.batch, StringTable.getString(29), 600.0F,
					glyphLayout.height * 0.5F + (firstRow.height * 0.5F + firstRow.y), 0.0F, 1, false);
			GameAssets.font.setColor(1.0F, 1.0F, 1.0F, 0.9F);
			GameAssets.font.getData().setScale(1.15F, 1.15F);
			glyphLayout.setText(GameAssets.font, "w");
			GameAssets.font.draw(MainGame.batch, StringTable.getString(30), 600.0F,
					glyphLayout.height * 0.5F + (secondRow.height * 0.5F + secondRow.y), 0.0F, 1, false);
			MainGame.batch.setColor(1.0F, 1.0F, 1.0F, 0.85F);
			GameAssets.framePatch.draw(MainGame.batch, firstRow.x, firstRow.y, firstRow.width, firstRow.height);
			GameAssets.framePatch.draw(MainGame.batch, secondRow.x, secondRow.y, secondRow.width, secondRow.height);
			MainGame.batch.end();
		} else if (currentState == 10) {
			GameApp.gl.glDisable(2884);
			MainGame.batch.setProjectionMatrix(MainGame.uiCamera.combined);
			MainGame.batch.begin();
			MainGame.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
			GameAssets.panelPatch.draw(MainGame.batch, 0.0F, 0.0F, 1200.0F, 1920.0F);
			MainGame.batch.setColor(0.75F, 0.75F, 0.75F, 1.0F);
			GameAssets.panelPatch.draw(MainGame.batch, 1130.0F, 1890.0F, 70.0F, 30.0F);
			GameAssets.font.setColor(0.0F, 0.0F, 0.0F, 1.0F);
			GameAssets.font.getData().setScale(0.6F, 0.6F);
			GameAssets.font.draw(MainGame.batch, "Ad", 1184.0F, 1916.0F, 0.0F, 16, false);
			// counterA 0 shows a built-in title chosen by titleIndex. Any other value shows the
			// loaded promo entry, which must then be non-null with a loaded image.
			if (this.counterA == 0) {
				if (titleIndex == 0) {
					GameAssets.font.getData().setScale(1.1F, 1.1F);
				} else {
					GameAssets.font.getData().setScale(1.05F, 1.1F);
				}
				GameAssets.font.draw(MainGame.batch, gameTitles[titleIndex], 600.0F, 1040.0F, 0.0F, 1, false);
			} else {
				GameAssets.font.getData().setScale(1.0F, 1.05F);
				GameAssets.font.draw(MainGame.batch, currentLevel.title, 600.0F, 1040.0F, 0.0F, 1, false);
			}
			GameAssets.font.setColor(0.0F, 0.0F, 0.0F, 0.7F);
			GameAssets.font.getData().setScale(0.95F, 0.95F);
			int promoKind = this.counterA;
			if (promoKind == 0) {
				if (SaveData.uiState != 1) {
					GameAssets.font.draw(MainGame.batch, gameDescriptions[titleIndex], 600.0F, 940.0F, 0.0F, 1, false);
				} else {
					GameAssets.font.draw(MainGame.batch, localizedDescriptions[titleIndex], 600.0F, 940.0F, 0.0F, 1, false);
				}
			} else if (promoKind == 1) {
				GameAssets.font.draw(MainGame.batch, StringTable.getString(24), 600.0F, 940.0F, 0.0F, 1, false);
			} else {
				GameAssets.font.draw(MainGame.batch, StringTable.getString(23), 600.0F, 940.0F, 0.0F, 1, false);
			}
			MainGame.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
			if (this.counterA == 0) {
				int index = titleIndex;
				float scaleX = MainGame.scaleX;
				if (index == 0) {
					MainGame.batch.draw(GameAssets.stackBallIcon, 600.0F - 120.0F * scaleX, 1090.0F, scaleX * 240.0F, 240.0F);
				} else if (index == 1) {
					MainGame.batch.draw(GameAssets.riseOnTopIcon, 600.0F - 120.0F * scaleX, 1090.0F, scaleX * 240.0F, 240.0F);
				} else if (index == 2) {
					MainGame.batch.draw(GameAssets.tankCombatIcon, 600.0F - 120.0F * scaleX, 1090.0F, 240.0F * scaleX,
							240.0F);
				} else if (index == 3) {
					MainGame.batch.draw(GameAssets.gunnerIcon, 600.0F - 120.0F * scaleX, 1090.0F, scaleX * 240.0F, 240.0F);
				} else {
					MainGame.batch.draw(GameAssets.websiteIcon, 600.0F - 120.0F * scaleX, 1090.0F, scaleX * 240.0F, 240.0F);
				}
			} else if (currentLevel.image.texture.getWidth() > currentLevel.image.texture.getHeight()) {
				float scaledHeight = (float) currentLevel.image.texture.getHeight() / currentLevel.image.texture.getWidth()
						* 1197.0F * MainGame.scaleY;
				MainGame.batch.draw(currentLevel.image.texture, 1.5F, 1090.0F, 1197.0F, scaledHeight);
			} else if (currentLevel.image.texture.getWidth() < currentLevel.image.texture.getHeight()) {
				float scaledWidth = (float) currentLevel.image.texture.getWidth() / currentLevel.image.texture.getHeight()
						* 664.0F * MainGame.scaleX;
				MainGame.batch.draw(currentLevel.image.texture, 600.0F - 0.5F * scaledWidth, 1090.0F, scaledWidth, 664.0F);
			} else {
				// Square images use the same 240 px box as the built-in icons.
				float scaleX = MainGame.scaleX;
				MainGame.batch.draw(currentLevel.image.texture, 600.0F - 120.0F * scaleX, 1090.0F, scaleX * 240.0F, 240.0F);
			}
			// The close icon is drawn fainter while alphaValue is positive.
			MainGame.batch.setColor(0.5F, 0.5F, 0.5F, alphaValue > 0.0F ? 0.6F : 1.0F);
			MainGame.batch.draw(GameAssets.closeIcon, cornerButton.x, cornerButton.y, cornerButton.width,
					cornerButton.height);
			MainGame.batch.end();
		} else if (currentState != 3 && currentState != 4) {
			if (currentState == 11) {
				GameApp.gl.glDisable(2884);
				MainGame.batch.setProjectionMatrix(MainGame.uiCamera.combined);
				MainGame.batch.begin();
				MainGame.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
				GameAssets.panelPatch.draw(MainGame.batch, 0.0F, 0.0F, 1200.0F, 1920.0F);
				GameAssets.font.setColor(1.0F, 1.0F, 1.0F, 1.0F);
				GameAssets.font.getData().setScale(SpriteRenderer.fontAspect() * 1.5F, 1.5F);
				glyphLayout.setText(GameAssets.font, "" + SaveData.coins.intValue());
				float buttonWidth = coinButton.width;
				// The coin box is right-aligned with a 50 px margin. For example, a button width
				// of 100 and text width of 80 give x = 1200 - 100 - 80 - 50 = 970.
				float boxX = 1200.0F - buttonWidth - glyphLayout.width - 50.0F;
				OrthographicCamera camera = MainGame.uiCamera;
				float boxY = 1790.0F - 0 * 0.5F;
				float iconWidth = buttonWidth * 0.75F;
				// The box shakes only while cooldown is above 1.85. The reward label shakes in the
				// separate window between 0 and 1.15.
				if (this.cooldown > 1.85F) {
					boxX += scaleTween.getValue();
				}
				MainGame.batch.setColor(0.03F, 0.06F, 0.1F, 0.21F);
				MainGame.batch.draw(GameAssets.solidRegion, boxX - 2.0F, boxY - 2.0F,
						coinButton.width + glyphLayout.width + 60.0F + 8.0F, 94.0F);
				MainGame.batch.setColor(0.03F, 0.06F, 0.1F, 0.6F);
				MainGame.batch.draw(GameAssets.solidRegion, boxX, boxY, coinButton.width + glyphLayout.width + 60.0F,
						90.0F);
				MainGame.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
				MainGame.batch.draw(GameAssets.coinIcon, boxX + 15.0F, boxY, iconWidth, coinButton.height * 0.75F);
				GameAssets.font.setColor(1.0F, 1.0F, 1.0F, 1.0F);
				String coinsText = "" + SaveData.coins.intValue();
				float textHeight = glyphLayout.height;
				// text vertically centred in the 90 px box
				GameAssets.font.draw(MainGame.batch, coinsText, boxX + iconWidth + 35.0F,
						(90.0F - textHeight) * 0.5F + (boxY + textHeight), 0.0F, 8, false);
				MainGame.batch.setColor(1.0F, 1.0F, 1.0F, 0.05F);
				// dotBoundsList, SaveData.skinViews and, when it is set, effects are all indexed
				// by the same skin index.
				int length = this.dotBoundsList.length;
				for (int i = 0; i < length; i++) {
					// Java masks the shift distance to 5 bits, so only cells 0..31 get distinct
					// bits in pressedMask.
					int bit = 1 << i;
					if (SaveData.skinViews[i].isOwned()) {
						MainGame.batch.setColor(0.59607846F, 0.59607846F, 1.0F, 1.0F);
					} else if (SaveData.skinViews[i].isLocked()) {
						MainGame.batch.setColor(0.27450982F, 0.27450982F, 0.28627452F, 1.0F);
					} else {
						MainGame.batch.setColor(0.98039216F, 0.5568628F, 0.6039216F, 1.0F);
					}
					Rectangle cell = this.dotBoundsList[i];
					GameAssets.panelPatch.draw(MainGame.batch, cell.x + 5.0F, cell.y + 5.0F, cell.width - 10.0F,
							cell.height - 10.0F);
					// When the inspected cell differs from the equipped skin, the equipped cell
					// gets dimmer frames and the inspected cell gets a red and white frame.
					int selectionChanged;
					if (this.activeSlot != SaveData.currentSkin.intValue()) {
						selectionChanged = 1;
					} else {
						selectionChanged = 0;
					}
					if (i == SaveData.currentSkin.intValue()) {
						if (selectionChanged != 0) {
							MainGame.batch.setColor(0.6F, 0.6F, 0.6F, 1.0F);
							GameAssets.framePatch.draw(MainGame.batch, cell.x + 2.0F, cell.y + 2.0F, cell.width - 4.0F,
									cell.height - 4.0F);
							MainGame.batch.setColor(0.0F, 0.8F, 0.0F, 0.85F);
							GameAssets.framePatch.draw(MainGame.batch, cell.x - 2.0F, cell.y - 2.0F, cell.width + 4.0F,
									cell.height + 4.0F);
						} else {
							MainGame.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
							GameAssets.framePatch.draw(MainGame.batch, cell.x + 2.0F, cell.y + 2.0F, cell.width - 4.0F,
									cell.height - 4.0F);
							MainGame.batch.setColor(0.0F, 1.0F, 0.0F, 1.0F);
							GameAssets.framePatch.draw(MainGame.batch, cell.x - 2.0F, cell.y - 2.0F, cell.width + 4.0F,
									cell.height + 4.0F);
						}
						MainGame.batch.setColor(1.0F, 1.0F, 1.0F, 0.05F);
					}
					if (this.activeSlot == i && selectionChanged != 0) {
						MainGame.batch.setColor(1.0F, 0.0F, 0.0F, 1.0F);
						GameAssets.framePatch.draw(MainGame.batch, cell.x + 2.0F, cell.y + 2.0F, cell.width - 4.0F,
								cell.height - 4.0F);
						MainGame.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
						GameAssets.framePatch.draw(MainGame.batch, cell.x - 2.0F, cell.y - 2.0F, cell.width + 4.0F,
								cell.height + 4.0F);
						MainGame.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
					}
					// The badge marks cells whose bit is set in pressedMask.
					if ((pressedMask & bit) != 0) {
						MainGame.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
						MainGame.batch.draw(GameAssets.badgeIcon, cell.x + 3.0F, cell.y + 3.0F, 60.0F,
								MainGame.scaleY * 60.0F);
					}
					GameAssets.font.getData().setScale(0.65F, 0.65F);
					GameAssets.font.draw(MainGame.batch, "" + i, cell.x + 20.0F, cell.y + cell.height - 20.0F, 0.0F, 8,
							false);
					SkinView[] skins = SaveData.skinViews;
					// Unowned type-7 skins show a progress/goal counter, e.g. "3/5", right-aligned
					// near the cell's bottom edge, with the video icon placed just left of the
					// measured text.
					if (skins != null && skins[i] != null && !skins[i].isOwned() && SaveData.skinViews[i].type == 7) {
						GameAssets.font.getData().setScale(0.8F, 0.7F);
						GameAssets.font.setColor(1.0F, 1.0F, 1.0F, 1.0F);
						long progress = SaveData.skinViews[i].progress.longValue();
						long goal = SaveData.skinViews[i].goal.intValue();
						glyphLayout.setText(GameAssets.font,
								SpriteRenderer.formatText("%d/%d", Long.valueOf(progress), Long.valueOf(goal)).toString());
						GameAssets.font.draw(MainGame.batch, SpriteRenderer.logBuffer.toString(),
								cell.x + cell.width - 20.0F, cell.y + 44.0F, 0.0F, 16, false);
						SpriteRenderer.logBuffer.setLength(0);
						MainGame.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
						float textH = glyphLayout.height;
						float iconSize = textH * 1.65F;
						MainGame.batch.draw(GameAssets.videoIcon, cell.x + cell.width - 30.0F - glyphLayout.width - iconSize,
								cell.y + 44.0F - textH - 6.0F, iconSize, iconSize);
					}
				}
				float lastRowY = this.dotBoundsList[length - 1].y;
				GameAssets.font.setColor(1.0F, 1.0F, 1.0F, 1.0F);
				GameAssets.font.getData().setScale(0.85F, 0.85F);
				int slot = this.activeSlot;
				// Detail and reward buttons appear only while a cell is inspected and its skin
				// entry exists.
				if (slot >= 0) {
					SkinView[] skins = SaveData.skinViews;
					if (skins != null && skins[slot] != null) {
						// The string id defaults to 38 for unlisted types. Types 0 and 1 switch to
						// the short-goal strings when the goal is under 4. Type 7 picks between
						// the waiting, ready-with-reward and ready strings.
						int textId = 38;
						long progress = skins[slot].progress.longValue();
						long goal = SaveData.skinViews[this.activeSlot].goal.intValue();
						SkinView[] allSkins = SaveData.skinViews;
						int selected = this.activeSlot;
						if (allSkins[selected].type == 0) {
							if (goal < 4L) {
								textId = 44;
							} else {
								textId = 38;
							}
						} else if (allSkins[selected].type == 1) {
							if (goal < 4L) {
								textId = 45;
							} else {
								textId = 39;
							}
						} else if (allSkins[selected].type == 2) {
							textId = 40;
						} else if (allSkins[selected].type == 3) {
							textId = 41;
						} else if (allSkins[selected].type == 4) {
							textId = 42;
						} else if (allSkins[selected].type == 5) {
							textId = 43;
						} else if (allSkins[selected].type == 6) {
							textId = 75;
						} else if (allSkins[selected].type == 7) {
							if (!allSkins[selected].isReady()) {
								textId = 74;
							} else if (MainGame.isRewardAvailable()) {
								textId = 76;
							} else {
								textId = 73;
							}
						}
						if (!SaveData.skinViews[this.activeSlot].isOwned()) {
							// Ids 73 and 74 draw the button in grey, all other ids in purple.
							if (textId != 73 && textId != 74) {
								MainGame.batch.setColor(0.57254905F, 0.0627451F, 0.9372549F, 0.85F);
							} else {
								MainGame.batch.setColor(0.2509804F, 0.2509804F, 0.2509804F, 0.85F);
							}
							MainGame.batch.draw(GameAssets.solidRegion, thirdRow.x + 5.0F, thirdRow.y + 5.0F,
									thirdRow.width - 10.0F, thirdRow.height - 10.0F);
							MainGame.batch.setColor(0.07058824F, 0.11764706F, 0.20392157F, 0.65F);
							GameAssets.framePatch.draw(MainGame.batch, thirdRow.x, thirdRow.y, thirdRow.width,
									thirdRow.height);
							GameAssets.font.getData().setScale(1.45F, 1.5F);
							float halfWidth;
							// Id 75 puts a coin icon to the right of the text. Every other id puts
							// a video icon to its left.
							if (textId == 75) {
								glyphLayout.setText(GameAssets.font,
										SpriteRenderer.formatText(StringTable.getString(textId), Long.valueOf(goal)).toString());
								halfWidth = glyphLayout.width * 0.5F;
							} else if (textId == 74) {
								// Remaining milliseconds split into clock parts. For example,
								// 3,725,000 ms gives 1 h 2 m 5 s. Hours are taken modulo 24, so
								// whole days are not shown.
								long remaining = SaveData.skinViews[this.activeSlot].readyTime() - System.currentTimeMillis();
								long millis = remaining % 1000L;
								long seconds = remaining / 1000L % 60L;
								long minutes = remaining / 60000L % 60L;
								long hours = remaining / 3600000L % 24L;
								// The width is measured with all-zero values first, so the icon
								// beside the text does not jitter as digits change. The buffer is
								// then cleared and refilled with the real time.
								glyphLayout.setText(GameAssets.font, SpriteRenderer.formatText(StringTable.getString(textId),
										Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0)).toString());
								halfWidth = glyphLayout.width * 0.5F;
								SpriteRenderer.logBuffer.setLength(0);
								glyphLayout.setText(GameAssets.font, SpriteRenderer.formatText(StringTable.getString(textId),
										Long.valueOf(hours), Long.valueOf(minutes), Long.valueOf(seconds)).toString());
							} else {
								glyphLayout.setText(GameAssets.font, SpriteRenderer.formatText(StringTable.getString(textId),
										Long.valueOf(progress), Long.valueOf(goal)).toString());
								halfWidth = glyphLayout.width * 0.5F;
							}
							GameAssets.font.draw(MainGame.batch, SpriteRenderer.logBuffer.toString(), 600.0F,
									glyphLayout.height * 0.5F + (thirdRow.height * 0.5F + thirdRow.y), 0.0F, 1, false);
							SpriteRenderer.logBuffer.setLength(0);
							MainGame.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
							if (textId == 75) {
								float iconHeight = coinButton.height * 0.85F;
								MainGame.batch.draw(GameAssets.coinIcon, halfWidth + 600.0F + 15.0F,
										(thirdRow.height - iconHeight) * 0.5F + thirdRow.y, coinButton.width * 0.85F,
										iconHeight);
							} else {
								float buttonHeight = coinButton.height;
								float iconHeight = buttonHeight * 0.85F;
								MainGame.batch.draw(GameAssets.videoIcon, 600.0F - halfWidth - buttonHeight - 35.0F,
										(this.secondRow.height - iconHeight) * 0.5F + this.thirdRow.y,
										coinButton.width * 0.85F, iconHeight);
							}
						}
						if (MainGame.isRewardAvailable()) {
							MainGame.batch.setColor(0.21176471F, 0.56078434F, 0.09803922F, 1.0F);
							MainGame.batch.draw(GameAssets.solidRegion, rewardButton.x + 5.0F, rewardButton.y + 5.0F,
									rewardButton.width - 10.0F, rewardButton.height - 10.0F);
							MainGame.batch.setColor(0.07058824F, 0.11764706F, 0.20392157F, 0.65F);
							GameAssets.framePatch.draw(MainGame.batch, rewardButton.x, rewardButton.y, rewardButton.width,
									rewardButton.height);
							float currentCooldown = this.cooldown;
							// The reward label shakes only while cooldown is between 0 and 1.15.
							float shake = currentCooldown < 1.15F && currentCooldown > 0.0F ? scaleTween.getValue() : 0.0F;
							GameAssets.font.getData().setScale(1.55F, 1.6F);
							float halfWidth;
							if (isTimeUp()) {
								glyphLayout.setText(GameAssets.font,
										SpriteRenderer.formatText(StringTable.getString(72), Integer.valueOf(500)).toString());
								halfWidth = glyphLayout.width * 0.5F;
							} else {
								// Cooldown seconds converted to a deadline. For example, 300 s
								// plus 0 bonus ends 300,000 ms after startTime2.
								long remaining = (MainGame.rewardCooldown + MainGame.rewardCooldownBonus) * 1000L
										+ this.startTime2 - System.currentTimeMillis();
								long millis = remaining % 1000L;
								long seconds = remaining / 1000L % 60L;
								long minutes = remaining / 60000L % 60L;
								long hours = remaining / 3600000L % 24L;
								glyphLayout.setText(GameAssets.font, SpriteRenderer.formatText(StringTable.getString(74),
										Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0)).toString());
								halfWidth = glyphLayout.width * 0.5F;
								SpriteRenderer.logBuffer.setLength(0);
								glyphLayout.setText(GameAssets.font, SpriteRenderer.formatText(StringTable.getString(74),
										Long.valueOf(hours), Long.valueOf(minutes), Long.valueOf(seconds)).toString());
							}
							GameAssets.font.draw(MainGame.batch, SpriteRenderer.logBuffer.toString(), 600.0F + shake,
									glyphLayout.height * 0.5F + (rewardButton.height * 0.5F + rewardButton.y), 0.0F, 1,
									false);
							SpriteRenderer.logBuffer.setLength(0);
							MainGame.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
							float buttonHeight = coinButton.height;
							float videoHeight = buttonHeight * 0.85F;
							MainGame.batch.draw(GameAssets.videoIcon, 600.0F - halfWidth - buttonHeight - 35.0F,
									(rewardButton.height - videoHeight) * 0.5F + rewardButton.y, coinButton.width * 0.85F,
									videoHeight);
							float coinHeight = coinButton.height * 0.9F;
							MainGame.batch.draw(GameAssets.coinIcon, halfWidth + 600.0F + 15.0F,
									(rewardButton.height - coinHeight) * 0.5F + rewardButton.y, coinButton.width * 0.9F,
									coinHeight);
						}
					}
				}
				MainGame.batch.setColor(0.5F, 0.5F, 0.5F, 1.0F);
				MainGame.batch.draw(GameAssets.discRegion, cornerButton.x + 3.0F, cornerButton.y + 3.0F,
						cornerButton.width - 6.0F, cornerButton.height - 6.0F);
				MainGame.batch.draw(GameAssets.discRegion, cornerButton.x + 4.0F, cornerButton.y + 4.0F,
						cornerButton.width - 8.0F, cornerButton.height - 8.0F);
				MainGame.batch.draw(GameAssets.backIcon, cornerButton.x + 20.0F, 20.0F + cornerButton.y,
						cornerButton.width - 40.0F, cornerButton.height - 40.0F);
				MainGame.batch.end();
				// The skin previews render after the batch has ended, because each view does its
				// own drawing.
				if (effects != null) {
					for (int i = 0; i < SaveData.skinCount; i++) {
						StencilSceneView[] views = effects;
						if (views[i] != null) {
							views[i].render(delta);
						}
					}
					// Restores the full-screen viewport the previews may have changed.
					GameApp.gl.glViewport(0, 0, MainGame.screenWidth, MainGame.screenHeight);
				}
			}
		} else {
			// The batch keeps whatever projection it was last given here.
			MainGame.batch.begin();
			MainGame.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
			GameAssets.panelPatch.draw(MainGame.batch, 0.0F, 0.0F, 1200.0F, 1920.0F);
			GameAssets.font.setColor(0.0F, 0.0F, 0.0F, 0.3F);
			GameAssets.font.getData().setScale(1.6F, 1.6F);
			GameAssets.font.draw(MainGame.batch, StringTable.getString(71), 600.0F, 1045.0F, 0.0F, 1, false);
			MainGame.batch.end();
		}
	}
}
