/*
 * Puts a service into the foreground with its notification typed as microphone use. This form
 * takes a service type, so it needs Android 10 or later.
 */
package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/**
 * Android 10+ form of startForeground for the speech service: the notification is posted as a
 * microphone foreground service.
 */
public abstract class ForegroundCompat {
    public static void start(Service service, Notification notification) {
        service.startForeground(44, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    }
}
