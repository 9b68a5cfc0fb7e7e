/*
 * Passes each input event to a list of registered processors in the order they were added, and
 * stops at the first one that reports the event handled. Each dispatch method takes a snapshot
 * with begin() and releases it with end() in a finally block, so processors can be added or
 * removed while an event is being delivered without disturbing the loop. An exception from any
 * processor is caught, logged through Gdx.app when it exists, and makes that dispatch return
 * false; afterwards the list is swept for null slots.
 */
package app.graphics;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.utils.SnapshotArray;

import com.badlogic.gdx.Gdx;

public class SafeInputMultiplexer implements InputProcessor {

    /**
     * Registration order is dispatch order; the initial capacity of 4 only sizes the backing
     * array, which grows as needed.
     */
    private SnapshotArray<InputProcessor> processors = new SnapshotArray<>(4);

    // Drops null entries left in the processor list after a failed dispatch.
    private void removeNullProcessors() {

        try {
            for (int i = 0; i < this.processors.size; i++) {
                if (this.processors.get(i) == null) {
                    this.processors.removeIndex(i);
                    // Stepping i back after removeIndex re-checks the slot that the next element
                    // shifted into, so adjacent nulls are both removed.
                    i--;
                }
            }
        } catch (Exception e) {
            // Gdx.app may be null; then the exception is dropped without logging.
            Application app = Gdx.app;
            if (app != null) {
                app.log("InputMultiplexerSafe", "Exception in cleanUpNull, " + e.getMessage());
            }
        }
    }

    public void addProcessor(InputProcessor processor) {
        // Null is refused here, so entries added through this method are never null.
        if (processor == null) {
            throw new NullPointerException("processor cannot be null");
        } else {
            this.processors.add(processor);
        }
    }

    public void removeProcessor(InputProcessor processor) {
        // Matching is by identity (==), so a different but equal processor stays; removing an
        // unregistered processor leaves the list unchanged.
        this.processors.removeValue(processor, true);
    }

    @Override
    public boolean keyDown(int keycode) {

        boolean failed = false;

        // begin() returns the current backing array and marks it in use; changes made before end()
        // go to a copy, so items stays stable for this loop.
        Object[] items = this.processors.begin();
        try {
            // The size is read once after begin(), so processors added or removed by a handler
            // still follow the list as it stood when this event started.
            int n = this.processors.size;
            for (int i = 0; i < n; ++i) {
                // The first processor that returns true consumes the key and later ones never see
                // it; the finally block still calls end() on this early return.
                if (((InputProcessor) items[i]).keyDown(keycode)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Only Exception is caught; an Error still propagates after end() runs. Processors
            // after the one that threw are skipped for this event.
            Application app = Gdx.app;
            if (app != null) {
                app.log("InputMultiplexerSafe", "Exception in keyDown, " + e.getMessage());
            }
            failed = true;
        } finally {
            this.processors.end();
        }

        // Whether or not a processor threw, an unconsumed event reports false; the failure path
        // also runs the null sweep, after end() has released the snapshot.
        if (failed) {
            removeNullProcessors();
            return false;
        } else {
            return false;
        }
    }

    @Override
    public boolean keyTyped(char character) {

        boolean failed = false;

        // Same snapshot-and-stop loop as keyDown, but for typed characters instead of key codes.
        Object[] items = this.processors.begin();

        try {
            int n = this.processors.size;
            for (int i = 0; i < n; ++i) {
                if (((InputProcessor) items[i]).keyTyped(character)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Application app = Gdx.app;
            if (app != null) {
                app.log("InputMultiplexerSafe", "Exception in keyTyped, " + e.getMessage());
            }

            failed = true;
        } finally {
            this.processors.end();
        }

        if (failed) {
            removeNullProcessors();
            return false;
        } else {
            return false;
        }
    }

    @Override
    public boolean keyUp(int keycode) {

        boolean failed = false;

        // Key releases are dispatched on their own, so which processor consumed the press has no
        // effect on which one receives the release.
        Object[] items = this.processors.begin();
        try {
            int n = this.processors.size;
            for (int i = 0; i < n; ++i) {
                if (((InputProcessor) items[i]).keyUp(keycode)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Application app = Gdx.app;
            if (app != null) {
                app.log("InputMultiplexerSafe", "Exception in keyUp, " + e.getMessage());
            }
            failed = true;
        } finally {
            this.processors.end();
        }

        if (failed) {
            removeNullProcessors();
            return false;
        } else {
            return false;
        }
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {

        boolean failed = false;

        Object[] items = this.processors.begin();
        try {
            int n = this.processors.size;
            for (int i = 0; i < n; ++i) {
                if (((InputProcessor) items[i]).mouseMoved(screenX, screenY)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Application app = Gdx.app;
            // The log message names the event kind, so each failure can be traced to the callback
            // that threw.
            if (app != null) {
                app.log("InputMultiplexerSafe", "Exception in mouseMoved, " + e.getMessage());
            }
            failed = true;
        } finally {
            this.processors.end();
        }

        if (failed) {
            removeNullProcessors();
            return false;
        } else {
            return false;
        }
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {

        boolean failed = false;

        Object[] items = this.processors.begin();
        try {
            int n = this.processors.size;
            for (int i = 0; i < n; ++i) {
                // Both scroll amounts are passed unchanged to each processor in turn.
                if (((InputProcessor) items[i]).scrolled(amountX, amountY)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Application app = Gdx.app;
            if (app != null) {
                app.log("InputMultiplexerSafe", "Exception in scrolled, " + e.getMessage());
            }
            failed = true;
        } finally {
            this.processors.end();
        }

        if (failed) {
            removeNullProcessors();
            return false;
        } else {
            return false;
        }
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {

        boolean failed = false;

        Object[] items = this.processors.begin();
        try {
            int n = this.processors.size;
            for(int i = 0; i < n; ++i) {
                // The pointer and button are forwarded as given; the first processor that returns
                // true claims the touch.
                if(((InputProcessor) items[i]).touchDown(screenX, screenY, pointer, button)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Application app = Gdx.app;
            if (app != null) {
                app.log("InputMultiplexerSafe", "Exception in touchDown, " + e.getMessage());
            }
            failed = true;
        } finally {
            this.processors.end();
        }

        if (failed) {
            removeNullProcessors();
            return false;
        } else {
            return false;
        }
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {

        boolean failed = false;

        Object[] items = this.processors.begin();
        try {
            int n = this.processors.size;
            for(int i = 0; i < n; ++i) {
                // Drags are offered from the start of the list again, not only to the processor
                // that consumed touchDown.
                if(((InputProcessor) items[i]).touchDragged(screenX, screenY, pointer)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Application app = Gdx.app;
            if (app != null) {
                app.log("InputMultiplexerSafe", "Exception in touchDragged, " + e.getMessage());
            }
            failed = true;
        } finally {
            this.processors.end();
        }

        if (failed) {
            removeNullProcessors();
            return false;
        } else {
            return false;
        }
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {

        boolean failed = false;

        Object[] items = this.processors.begin();
        try {
            int n = this.processors.size;
            for(int i = 0; i < n; ++i) {
                if(((InputProcessor) items[i]).touchUp(screenX, screenY, pointer, button)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Application app = Gdx.app;
            if (app != null) {
                app.log("InputMultiplexerSafe", "Exception in touchUp, " + e.getMessage());
            }
            failed = true;
        } finally {
            // end() is reached on every path, including the early return, so each begin() is
            // balanced by one end().
            this.processors.end();
        }

        if (failed) {
            removeNullProcessors();
            return false;
        } else {
            return false;
        }
    }
}
