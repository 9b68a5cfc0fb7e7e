/*
 * Base ApplicationListener for the game; its constructor ignores mode and resize does nothing.
 */
package framework;

import com.badlogic.gdx.ApplicationListener;

public abstract class GameBase implements ApplicationListener
{
    public GameBase(int mode)
    {
    }

    @Override
    public void resize(int width, int height)
    {
    }
}
