package com.vellelia.game11;

import static org.junit.Assert.assertTrue;

import com.vellelia.game11.host.GameHost;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Base of the job tests: the game started from AndroidLauncher, driven as the README's starter drives it. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobRun {
	protected GameHost host;

	@Before
	public void startGame() throws Exception {
		// a new process on a device: no game paused by the last test's quit, no ads made yet
		App.paused = false;
		AdManager.initialized.set(false);
		host = GameHost.start(AndroidLauncher.class, 1080, 1920);
		host.realTime = false;
	}

	@After
	public void quitGame() {
		if (host != null) host.quit();
	}

	/** The analytics events the game logged so far, e.g. "event start param=new". */
	protected static List<String> events() {
		List<String> out = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) out.add(item.msg);
		return out;
	}

	protected static boolean logged(String prefix) {
		for (String e : events()) if (e.startsWith(prefix)) return true;
		return false;
	}

	/** The screen App shows now. */
	protected static Object screen() {
		return get(App.class, null, "activeScreen");
	}

	/** A field of the game screen (most are private), e.g. gs("state"). */
	@SuppressWarnings("unchecked")
	protected static <T> T gs(String name) {
		return (T) get(GameScreen.class, screen(), name);
	}

	protected static void setGs(String name, Object value) {
		set(GameScreen.class, screen(), name, value);
	}

	@SuppressWarnings("unchecked")
	protected static <T> T get(Class<?> type, Object owner, String name) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	protected static void set(Class<?> type, Object owner, String name, Object value) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			f.set(owner, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs frames until the condition holds, at most the given seconds of game time. */
	protected void until(double seconds, java.util.function.BooleanSupplier condition) {
		for (long i = 0; i < seconds * 60 && !condition.getAsBoolean(); i++) host.frame();
		assertTrue("not reached in " + seconds + " s", condition.getAsBoolean());
	}

	/** Past the intro (a tap skips its wait) to the game screen in state 5, ready to play. */
	protected void toGame() {
		until(10, () -> screen() instanceof IntroScreen || screen() instanceof GameScreen);
		host.tap(600, 960);
		until(20, () -> screen() instanceof GameScreen && (int) gs("state") == 5);
	}

	/** Smashes down until the score counts, then the ball hits a forbidden part (BobbingActor's state 6, one second). */
	protected void failRound() {
		host.tap(600, 960);
		host.hold(600, 960);
		until(10, () -> GameState.score.getValue() > 0 || (int) gs("menuMode") >= 4);
		BobbingActor ball = gs("player");
		if ((int) gs("menuMode") == 2) {
			ball.state = 6;
			ball.timer = 1f;
		}
		until(3, () -> (int) gs("menuMode") >= 4);
		host.release();
	}
}
