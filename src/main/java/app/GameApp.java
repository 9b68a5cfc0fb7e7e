/*
 * Static float helpers for clamping, wrapping and point-in-rectangle tests; none of them keeps
 * state.
 */
package app;

import com.badlogic.gdx.math.Rectangle;

/** The few geometry helpers the game calls beside libGDX's Gdx. */
public class GameApp {

	/** Clamps v into [0, max]. */
	public static float clamp(float v, float max) {
		// NaN fails both comparisons, so it comes back unchanged.
		return v < 0 ? 0 : (v > max ? max : v);
	}

	/** Wraps v into [0, m), negative values included. */
	public static float floatMod(float v, float m) {
		// Java's % keeps the dividend's sign: floatMod(-1, 360) gives r = -1, then -1 + 360 = 359.
		float r = v % m;
		return r < 0 ? r + m : r;
	}

	public static boolean isInside(Rectangle r, float x, float y) {
		return r.contains(x, y);
	}

	public static boolean isInsideArea(float x, float y, float w, float h, float px, float py) {
		return px >= x && px <= x + w && py >= y && py <= y + h;
	}
}
