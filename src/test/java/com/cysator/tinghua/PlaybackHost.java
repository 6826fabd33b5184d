package com.cysator.tinghua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionManager;
import android.os.Bundle;
import android.os.Process;
import android.os.RemoteException;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for PlaybackService: Robolectric only records a started service, so each
 * recorded intent is handed to one service built from it, as Android would. The media session
 * service's part is played too: a controller's transport calls reach the session's callback.
 */
final class PlaybackHost {
    private ServiceController<PlaybackService> service;
    private int startId;

    PlaybackHost(int millis) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(millis, 0));
        // Robolectric's session manager talks to no service; the host's Sessions take its place.
        ReflectionHelpers.setField(RuntimeEnvironment.getApplication().getSystemService(Context.MEDIA_SESSION_SERVICE),
                "mService", ReflectionHelpers.createDelegatingProxy(ISessionManager.class, new Sessions()));
    }

    /** The session service: each session it creates gets a controller that reaches the session. */
    public static final class Sessions {
        public ISession createSession(String owner, ISessionCallback callback, String tag, Bundle info, int user) {
            ISessionController controller = ReflectionHelpers.createDelegatingProxy(ISessionController.class, new Controls(callback));
            return ReflectionHelpers.createDelegatingProxy(ISession.class, new Object() {
                public ISessionController getController() {
                    return controller;
                }
            });
        }
    }

    /** What the session service forwards from a controller to the session, with the caller's identity. */
    public static final class Controls {
        private final ISessionCallback session;

        Controls(ISessionCallback session) {
            this.session = session;
        }

        public void stop(String caller) throws RemoteException {
            session.onStop(caller, Process.myPid(), Process.myUid());
        }

        public void next(String caller) throws RemoteException {
            session.onNext(caller, Process.myPid(), Process.myUid());
        }

        public void previous(String caller) throws RemoteException {
            session.onPrevious(caller, Process.myPid(), Process.myUid());
        }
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
