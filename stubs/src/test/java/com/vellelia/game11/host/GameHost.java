// Stand-in for the parts of the Android system that Robolectric lacks around a libGDX game: the GL thread (surface
// set up and changed, one onDrawFrame per frame, about 60 a second) and the user's finger, back key and app
// switching. It builds the launcher activity with Robolectric, prints the Android log and each activity the game
// starts, and ends by finishing the activity so the game's dispose runs. Nothing is drawn (see ShadowGles20).
package com.vellelia.game11.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import javax.microedition.khronos.opengles.GL10;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class GameHost {
	/** Design space of the game's layout: 1200x1920, origin bottom-left. */
	public static final float DESIGN_W = 1200, DESIGN_H = 1920;
	/** One frame of game time: 1/60 s. */
	public static final long FRAME_NS = 1_000_000_000L / 60;

	public final ActivityController<? extends AndroidApplication> controller;
	public final AndroidApplication activity;
	public final AndroidGraphics graphics;
	public final View view;
	public final int width, height;
	/** Each activity the game started (URL opened, share chooser), in order. */
	public final List<Intent> started = new ArrayList<>();
	/** Frames drawn so far. */
	public long frames;
	/** Sleep so that frames come about 60 a real second (the game's own clock is System.nanoTime). */
	public boolean realTime = true;

	/**
	 * The GL10 handed to libGDX: every method but glGetString, which goes to the shadowed GLES20,
	 * does nothing and returns null, where a device's GL10 reaches the driver.
	 */
	private final GL10 gl10 = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
			(proxy, method, args) -> method.getName().equals("glGetString")
					? android.opengl.GLES20.glGetString((Integer) args[0]) : null);
	private final Semaphore go = new Semaphore(0), done = new Semaphore(0);
	private final Thread glThread;
	private volatile boolean freeRun, stopped;
	private volatile Throwable glError;
	private long nextFrameAt, downTime;
	private float downX, downY;
	private boolean down;

	/** Builds the activity with Robolectric and sets up its GL surface at width x height pixels. */
	public static GameHost start(Class<? extends AndroidApplication> launcher, int width, int height) throws Exception {
		return new GameHost(launcher, width, height);
	}

	private GameHost(Class<? extends AndroidApplication> launcher, int width, int height) throws Exception {
		ShadowLog.stream = System.out;
		this.width = width;
		this.height = height;
		controller = Robolectric.buildActivity(launcher).setup();
		activity = controller.get();
		graphics = (AndroidGraphics) activity.getGraphics();
		view = graphics.getView();
		Method setupGL = AndroidGraphics.class.getDeclaredMethod("setupGL", GL10.class);
		setupGL.setAccessible(true);
		glThread = new Thread(() -> {
			try {
				setupGL.invoke(graphics, gl10);
				graphics.onSurfaceChanged(gl10, width, height);
				done.release();
				// Unlike Android's GL thread in continuous mode, which draws frame after frame on
				// its own, onDrawFrame runs here only when frame() releases go, or while freeRun
				// is set during a lifecycle step.
				while (!stopped) {
					if (go.tryAcquire(5, TimeUnit.MILLISECONDS)) {
						graphics.onDrawFrame(gl10);
						done.release();
					} else if (freeRun) {
						graphics.onDrawFrame(gl10); // while the UI thread waits in onPause for the GL thread
					}
				}
			} catch (Throwable t) {
				glError = t instanceof java.lang.reflect.InvocationTargetException ? t.getCause() : t;
				done.release();
			}
		}, "GLThread (host)");
		glThread.start();
		awaitFrame();
		nextFrameAt = System.nanoTime();
	}

	private void awaitFrame() {
		done.acquireUninterruptibly();
		failed();
		idle();
	}

	/** Runs the UI messages that are due and reports the activities started since. */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
			started.add(intent);
			System.out.println("ACTIVITY STARTED: " + describe(intent));
		}
	}

	/** One frame: 1/60 s of Android clock (UI messages due run), then one onDrawFrame on the GL thread. */
	public void frame() {
		if (activity.isFinishing()) return;
		if (realTime) {
			long wait = nextFrameAt - System.nanoTime();
			if (wait > 0) try { Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000)); } catch (InterruptedException e) { throw new IllegalStateException(e); }
			nextFrameAt = Math.max(nextFrameAt + FRAME_NS, System.nanoTime());
		}
		// the Android clock (libGDX's delta, Handler delays) steps in whole ms: 16 or 17, 60 a second
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((frames + 1) * 1000 / 60 - frames * 1000 / 60));
		go.release();
		awaitFrame();
		frames++;
	}

	public void frames(long n) {
		for (long i = 0; i < n && !activity.isFinishing(); i++) frame();
	}

	public void seconds(double s) {
		frames(Math.round(s * 60));
	}

	/** Design space (1200x1920, origin bottom-left) to the view's pixels (origin top-left). */
	public float pixelX(float designX) { return designX * width / DESIGN_W; }

	public float pixelY(float designY) { return (DESIGN_H - designY) * height / DESIGN_H; }

	/** Finger down at a point in pixels; it stays down until release. */
	public void holdPixels(float x, float y) {
		if (down) release();
		downTime = SystemClock.uptimeMillis();
		downX = x;
		downY = y;
		down = true;
		touch(MotionEvent.ACTION_DOWN);
	}

	public void hold(float designX, float designY) { holdPixels(pixelX(designX), pixelY(designY)); }

	public void release() {
		if (!down) return;
		down = false;
		touch(MotionEvent.ACTION_UP);
	}

	/** Finger down, two frames, finger up, one frame. */
	public void tap(float designX, float designY) { tapPixels(pixelX(designX), pixelY(designY)); }

	public void tapPixels(float x, float y) {
		holdPixels(x, y);
		frame();
		release();
	}

	private void touch(int action) {
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, downX, downY, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
		// On a device a touch arrives between frames whenever it comes; here each one is followed
		// by exactly one frame.
		frame(); // libGDX's input reads the event on the next frame
	}

	/** The back key, pressed and released, through the activity as Android delivers it. */
	public void back() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		frame();
	}

	/** The app leaves the screen (onPause); libGDX pauses the game on the GL thread. */
	public void pause() {
		lifecycle(controller::pause);
	}

	public void resume() {
		lifecycle(controller::resume);
		frame();
	}

	private void lifecycle(Runnable step) {
		freeRun = true;
		try {
			step.run();
		} finally {
			freeRun = false;
		}
		failed();
	}

	/** A throw on the GL thread ends it (on a device the app would crash): it is thrown here. */
	private void failed() {
		if (glError == null) return;
		stopped = true;
		throw new IllegalStateException("the game failed on the GL thread", glError);
	}

	/** Finishes the activity (the game's dispose runs on the GL thread) and stops the GL thread. */
	public void quit() {
		if (!activity.isFinishing()) activity.finish();
		if (stopped) return;
		try {
			lifecycle(() -> controller.pause().stop().destroy());
		} finally {
			stopped = true;
			try { glThread.join(); } catch (InterruptedException e) { throw new IllegalStateException(e); }
		}
		idle();
	}

	/** Plays one script line: tap X Y [px] | hold X Y [px] | release | wait N | wait Ns | back | pause | resume | quit. */
	public void run(String line) {
		String[] w = line.trim().split("\\s+");
		if (w[0].isEmpty() || w[0].startsWith("#")) return;
		System.out.println("> " + line.trim());
		boolean px = w.length > 3 && w[3].equals("px");
		switch (w[0]) {
		case "tap":
			if (px) tapPixels(Float.parseFloat(w[1]), Float.parseFloat(w[2]));
			else tap(Float.parseFloat(w[1]), Float.parseFloat(w[2]));
			break;
		case "hold":
			if (px) holdPixels(Float.parseFloat(w[1]), Float.parseFloat(w[2]));
			else hold(Float.parseFloat(w[1]), Float.parseFloat(w[2]));
			break;
		case "release": release(); break;
		case "wait":
			if (w[1].endsWith("s")) seconds(Double.parseDouble(w[1].substring(0, w[1].length() - 1)));
			else frames(Long.parseLong(w[1]));
			break;
		case "back": back(); break;
		case "pause": pause(); break;
		case "resume": resume(); break;
		case "quit": quit(); break;
		default: throw new IllegalArgumentException("unknown action: " + line);
		}
	}

	static String describe(Intent intent) {
		StringBuilder s = new StringBuilder(String.valueOf(intent.getAction()));
		if (intent.getData() != null) s.append(' ').append(intent.getData());
		if (intent.getType() != null) s.append(" type=").append(intent.getType());
		if (intent.getComponent() != null) s.append(' ').append(intent.getComponent().getClassName());
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : new TreeSet<>(extras.keySet())) {
				Object value = extras.get(key);
				s.append(' ').append(key).append('=').append(value instanceof Intent ? "[" + describe((Intent) value) + "]" : value);
			}
		}
		return s.toString();
	}
}
