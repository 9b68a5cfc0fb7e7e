/*
 * Scales and shifts a uniform float from [0, 1): for example, scale 4 and shift -2 give a value in
 * [-2, 2).
 */
package app.graphics;

import com.badlogic.gdx.math.RandomXS128;

public final class RandomUtils {

    public static float nextScaledFloat(RandomXS128 random, float scale, float shift) {
        return (random.nextFloat() * scale) + shift;
    }
}
