/*
 * Splash scene that fades in the top part and then the lower part of a logo texture, loads the
 * game state and assets once, fades everything out and pushes a GameScreen. onTick moves a phase
 * number from 0 to 4 using timer. render draws the two texture regions with the current alphas
 * while the phase is between 1 and 4. A touch skips ahead: before loading it jumps to phase 2, and
 * after loading it pushes GameScreen at once.
 */
package com.vellelia.game11;

import com.badlogic.gdx.Gdx;
import app.graphics.Scene;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

public class IntroScreen extends Scene
{
    private Texture logoTexture = null;
    private float timer;
    private float logoAlpha;
    private float textAlpha;
    private int phase;
    private boolean initialized;
    private boolean touched;

    public IntroScreen()
    {
        this.clearBlue = 0.06F;
        this.clearAlpha = 1.0F;
        timer = 0.0F;
        logoAlpha = 0.0F;
        textAlpha = 0.0F;

        // A launchMode of 1 starts in phase 1 with the logo opaque and timer at 3. The first tick
        // then finds timer past 2 and moves to phase 2, skipping both fades.
        if (App.launchMode != 1)
        {
            phase = 0;
        }
        else
        {
            phase = 1;
            logoAlpha = 1.0F;
            timer = 3.0F;
        }

        logoTexture = new Texture(Gdx.files.internal("textures/_warlock-game-intro.png"), Pixmap.Format.RGBA8888,
            false);
        logoTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        initialized = false;
        touched = false;
    }

    @Override
    public void dispose()
    {
        Gdx.app.log("Game#11", "ScreenIntro.dispose");
        phase = 0;

        if (logoTexture != null)
        {
            logoTexture.dispose();
            logoTexture = null;
        }
    }

    @Override
    public void render(float delta, boolean topActive)
    {
        if (topActive)
        {
            clearScreen();
        }

        Gdx.gl.glViewport(0, 0, App.screenWidth, App.screenHeight);
        App.orthoCamera.update();
        App.spriteBatch.setProjectionMatrix(App.orthoCamera.combined);
        App.spriteBatch.begin();
        App.spriteBatch.enableBlending();

        if (phase > 0 && phase < 5)
        {
            App.spriteBatch.setColor(1.0F, 1.0F, 1.0F, logoAlpha);
            // The texture holds the logo in source rows 0 to 199 and the text in rows 200 to 263,
            // each 512 wide. The two are drawn one above the other, each with its own alpha.
            RandomSource.drawScaledY(logoTexture, 284.0F, 960.0F, 632.0F, 248.0F, 0, 0,
                512, 200, false, false);
            App.spriteBatch.setColor(1.0F, 1.0F, 1.0F, textAlpha);
            RandomSource.drawScaledY(logoTexture, 284.0F, 860.0F, 632.0F, 76.0F, 0, 200,
                512, 64, false, false);
        }

        App.spriteBatch.end();
    }

    @Override
    public boolean onTick(float delta)
    {
        App.scratchVector.x = 0.0F;
        App.scratchVector.y = 0.0F;
        timer += delta;

        if (phase == 0)
        {
            phase = 1;
        }
        else if (phase == 1)
        {
            // Alphas rise by delta each tick, so the logo fades in over the first second and the
            // text over the second. Once timer passes 2, the scene moves to phase 2.
            if (timer <= 1.0F)
            {
                if (logoAlpha < 1.0F)
                {
                    logoAlpha += 1.0F * delta;
                }

                if (logoAlpha > 1.0F)
                {
                    logoAlpha = 1.0F;
                }
            }
            else
            {
                if (timer > 1.0F && timer <= 2.0F)
                {
                    if (textAlpha < 1.0F)
                    {
                        textAlpha += 1.0F * delta;
                    }

                    if (textAlpha > 1.0F)
                    {
                        textAlpha = 1.0F;
                    }
                }
                else
                {
                    phase = 2;
                }
            }
        }
        else if (phase == 2)
        {
            // Forcing both alphas to full also completes fades cut short by a touch.
            logoAlpha = 1.0F;
            textAlpha = 1.0F;
            phase = 3;
        }
        else if (phase == 3)
        {
            // Loading runs once, guarded by initialized. Phase 4 then restarts timer to time the
            // fade-out.
            if (!initialized)
            {
                GameState.load(null);
                Assets.loadAssets();
                initialized = true;
                Assets.refreshState();
            }

            phase = 4;
            timer = 0.0F;
        }
        else if (phase == 4)
        {
            if (timer < 1.0F)
            {
                // Both alphas drop by about 1.18 per second, so from full they reach zero after
                // about 0.85 s. They stay clamped there until timer reaches 1.
                logoAlpha -= 1.0F * delta * 1.1764705F;
                textAlpha -= 1.0F * delta * 1.1764705F;

                if (logoAlpha < 0.0F)
                {
                    logoAlpha = 0.0F;
                }

                if (textAlpha < 0.0F)
                {
                    textAlpha = 0.0F;
                }
            }
            else
            {
                logoAlpha = 0.0F;
                timer = 0.0F;
                App.pushScreen(new GameScreen(), 0.0F);
            }
        }

        // touched latches, so after the first touch every later tick is treated as handled and
        // returns true. Before loading, the phase jumps to 2 unless it is 3, where loading is
        // about to run. After loading, GameScreen is pushed directly.
        boolean handled = Gdx.input.justTouched() || touched;

        if (handled)
        {
            touched = true;

            if (!initialized)
            {
                if (phase != 3)
                {
                    phase = 2;
                }
            }
            else
            {
                App.pushScreen(new GameScreen(), 0.0F);
            }
        }

        return handled;
    }

    @Override
    public void onAdClosed()
    {
    }

    @Override
    public void onAdShown()
    {
    }

    @Override
    public void resume()
    {
    }

    @Override
    public void onNoAdsPurchased()
    {
    }

    @Override
    public void onRewardEarned()
    {
    }

    @Override
    public void pause()
    {
    }

    @Override
    public boolean onBackPressed()
    {
        return false;
    }
}
