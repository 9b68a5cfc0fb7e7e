/*
 * Gives every job test a game launched through AndroidLauncher under Robolectric at 1080 by 1920,
 * stepped frame by frame through GameHost. A static snapshot of GameState's starting values lets
 * newProcess put them back before each launch, so each test begins from a fresh save although the
 * JVM is shared. Reflection helpers reach the active screen's private fields, and the Analytics
 * log tag supplies the logged events. until, toGame and failRound build the common paths to play
 * and to a failed level.
 */
package com.vellelia.game11;

import static org.junit.Assert.assertTrue;

import com.vellelia.game11.host.GameHost;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Base of the job tests: the game started from AndroidLauncher, driven as the README's starter drives it. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobRun {
	/** GameState's values and counters as a new process has them, before App.create and the load set them. */
	private static final Map<Field, Object> FRESH_SAVE = new HashMap<>();

	static {
		try {
			for (Field f : GameState.class.getDeclaredFields()) {
				// Only mutable static fields are kept: masked values by their raw stored field,
				// primitives as they are; any other field is skipped and so is never reset.
				if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
				f.setAccessible(true);
				Object v = f.get(null);
				// Masked objects are found by being nested in MaskedValues; their raw value is
				// kept rather than the object, so the same instances can be reset in place later.
				if (v != null && v.getClass().getEnclosingClass() == MaskedValues.class) FRESH_SAVE.put(f, get(v.getClass(), v, "value"));
				else if (f.getType().isPrimitive()) FRESH_SAVE.put(f, v);
			}
		} catch (IllegalAccessException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	protected GameHost host;

	@Before
	public void startGame() throws Exception {
		newProcess();
		host = GameHost.start(AndroidLauncher.class, 1080, 1920);
		host.realTime = false;
	}

	/** The next start as a new process on a device has it: no game paused, no ads made, nothing of the save loaded. */
	protected static void newProcess() {
		App.paused = false;
		AdManager.initialized.set(false);
		try {
			for (Map.Entry<Field, Object> e : FRESH_SAVE.entrySet()) {
				Object v = e.getKey().get(null);
				// Masked fields are reset by writing the raw value back into the instance they
				// hold now, so every other reference to that object also sees the fresh value.
				if (v != null && v.getClass().getEnclosingClass() == MaskedValues.class) set(v.getClass(), v, "value", e.getValue());
				else e.getKey().set(null, e.getValue());
			}
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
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
		// This matches by prefix, so "event start" would also match "event start
		// param=revive_daily".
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
		// The limit counts 60 frames per second, so until(2, ...) runs at most 120 frames. The
		// condition is checked once more after the loop, so the assert fails only when it still
		// does not hold.
		for (long i = 0; i < seconds * 60 && !condition.getAsBoolean(); i++) host.frame();
		assertTrue("not reached in " + seconds + " s", condition.getAsBoolean());
	}

	/** Past the intro (a tap skips its wait) to the game screen in state 5, ready to play. */
	protected void toGame() {
		until(10, () -> screen() instanceof IntroScreen || screen() instanceof GameScreen);
		host.tap(600, 960);
		until(20, () -> screen() instanceof GameScreen && (int) gs("state") == 5);
	}

	/**
	 * Smashes down until the score counts, then the ball hits forbidden parts (BobbingActor's state 6, one second)
	 * until no spare ball is left and the level fails.
	 */
	protected void failRound() {
		host.tap(600, 960);
		host.hold(600, 960);
		// This first waits for a score, so the ball is really in play before the hits are forced;
		// a menuMode of 4 or more means the round has already ended.
		until(10, () -> GameState.score.getValue() > 0 || (int) gs("menuMode") >= 4);
		// There are at most 8 forced hits, and the loop stops as soon as menuMode leaves 2.
		for (int hits = 0; hits < 8 && (int) gs("menuMode") == 2; hits++) {
			BobbingActor ball = gs("player");
			// Only a ball below state 6 gets a new one-second hit, so a hit already running is not
			// restarted; the 90 frames then let it run out.
			if (ball.state < 6) {
				ball.state = 6;
				ball.timer = 1f;
			}
			host.frames(90);
		}
		until(3, () -> (int) gs("menuMode") >= 4);
		host.release();
	}
}
