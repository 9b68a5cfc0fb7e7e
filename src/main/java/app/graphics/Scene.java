/*
 * Abstract base for the app's screens: subclasses supply the lifecycle, back-key, tick, render and
 * ad or purchase callbacks, and all of them share clearScreen.
 */
package app.graphics;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;

public abstract class Scene {
    public float clearBlue, clearAlpha;

    public Scene() {
        clearBlue = 0f;
        clearAlpha = 0;
    }

    /**
     * Clears color, depth to 1 and stencil to 0, with red and green always 0; the coverage bit is
     * added only when the buffer format reports coverage sampling.
     */
    public void clearScreen() {
        Gdx.gl.glClearColor(0, 0, clearBlue, clearAlpha);
        Gdx.gl.glClearDepthf(1.0f);
        Gdx.gl.glClearStencil(0);
        Gdx.gl.glClear(
                GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT | GL20.GL_STENCIL_BUFFER_BIT
                        | (Gdx.graphics.getBufferFormat().coverageSampling ? GL20.GL_COVERAGE_BUFFER_BIT_NV
                                : 0));
    }

    public abstract void dispose();

    public abstract void onAdClosed();

    public abstract void onAdShown();

    public abstract boolean onBackPressed();

    public abstract void onNoAdsPurchased();

    public abstract void onRewardEarned();

    public abstract void pause();

    public abstract void render(float dt, boolean clear);

    public abstract void resume();

    public abstract boolean onTick(float dt);
}
