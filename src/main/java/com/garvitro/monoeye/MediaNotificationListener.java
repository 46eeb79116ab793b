/*
 * Connects the system notification listener service to the static now-playing state kept by
 * NowPlayingController. On connect it publishes itself as the listener service and asks for a
 * session refresh. Each posted notification goes to processNotification, and a full refresh
 * follows when that returns false; any removed notification also triggers a refresh. On disconnect
 * it unregisters the callback from the tracked media controller under the shared lock, clears it
 * and publishes an empty display.
 */
package com.garvitro.monoeye;

import android.media.session.MediaController;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

public class MediaNotificationListener extends NotificationListenerService {

    @Override public final void onListenerConnected() {
        super.onListenerConnected();
        NowPlayingController.listenerService = this;
        Log.i("NowPlaying", "notification listener connected");
        NowPlayingController.refreshSessions();
    }

    @Override public final void onListenerDisconnected() {
        NowPlayingController.listenerService = null;
        // drop the callback on the tracked media session
        synchronized (NowPlayingController.lock) {
            MediaController controller = NowPlayingController.activeController;
            if (controller != null) {
                try {
                    controller.unregisterCallback(NowPlayingController.controllerCallback);
                } catch (Throwable ignored) { }
                NowPlayingController.activeController = null;
            }
        }
        // All-null and false arguments blank the now-playing display once no listener is
        // available.
        NowPlayingController.publishDisplay(null, null, null, false, false);
        super.onListenerDisconnected();
    }

    @Override public final void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn == null) { return; }
        // The static reference is set again on every event, so it points at this service while
        // notifications keep arriving.
        NowPlayingController.listenerService = this;
        if (!NowPlayingController.processNotification(sbn)) {
            NowPlayingController.refreshSessions();
        }
    }

    @Override public final void onNotificationRemoved(StatusBarNotification sbn) {
        NowPlayingController.listenerService = this;
        NowPlayingController.refreshSessions();
    }
}
