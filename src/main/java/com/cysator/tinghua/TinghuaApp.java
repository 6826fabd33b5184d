package com.cysator.tinghua;

import android.app.Application;

public final class TinghuaApp extends Application {
    private static AppModel MODEL;

    @Override
    public void onCreate() {
        super.onCreate();
        MODEL = new AppModel(this);
        MODEL.startAfterConsent();
    }

    static AppModel model() {
        return MODEL;
    }
}
