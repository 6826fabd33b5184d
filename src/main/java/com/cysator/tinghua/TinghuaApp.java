/*
 * Application entry point that creates the shared AppModel when the process starts and calls its
 * startAfterConsent; model() returns null until onCreate has run.
 */
package com.cysator.tinghua;

import android.app.Application;

public final class TinghuaApp extends Application {
    private static AppModel model;

    @Override
    public void onCreate() {
        super.onCreate();
        model = new AppModel(this);
        model.startAfterConsent();
    }

    static AppModel model() {
        return model;
    }
}
