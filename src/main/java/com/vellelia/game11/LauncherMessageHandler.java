package com.vellelia.game11;

import android.os.Message;

/**
 * Android-side handler built around a single launcher instance; the three static flags are shared
 * by every instance rather than held per handler.
 */
public class LauncherMessageHandler extends AndroidBridge {
    AndroidLauncher launcher;
    protected static boolean flagOne = false;
    protected static boolean flagTwo = false;
    protected static boolean flagThree = false;

    /**
     * Passes 1 to the base constructor and keeps the launcher for this handler's lifetime.
     */
    LauncherMessageHandler(AndroidLauncher launcher) {
        super(1);
        this.launcher = launcher;
    }


    @Override
    boolean isReady(final int msgId) {
        throw new NullPointerException();
    }


    @Override
    boolean handleMessage(Message msg) {
        throw new NullPointerException();
    }

    @Override
    void onRequest(int arg1) {
        throw new NullPointerException();
    }

    @Override
    void onResult(int arg1) {
        throw new NullPointerException();
    }

    @Override
    void onStart() {
        throw new NullPointerException();
    }

    @Override
    void onStop() {
        throw new NullPointerException();
    }

    @Override
    void onPause() {
        throw new NullPointerException();
    }

    @Override
    void onError(int arg1) {
        throw new NullPointerException();
    }

}
