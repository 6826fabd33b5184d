package com.cysator.tinghua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part for PlaybackService: Robolectric only records a started service, so each
 * recorded intent is handed to one service built from it, as Android would.
 */
final class PlaybackHost {
    private ServiceController<PlaybackService> service;
    private int startId;

    PlaybackHost(int millis) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    void deliver() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(PlaybackService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    PlaybackService get() {
        return service.get();
    }

    void destroy() {
        if (service != null) service.destroy();
        service = null;
    }

    /** Waits, doing the host's part, until a question other than previous plays; returns it. */
    JSONObject playing(String previous) {
        AppModel model = TinghuaApp.model();
        Harness.waitFor("a question playing", () -> {
            deliver();
            JSONObject current = model.currentQuestion;
            return model.playing && current != null && !current.optString("id").equals(previous);
        });
        return model.currentQuestion;
    }
}
