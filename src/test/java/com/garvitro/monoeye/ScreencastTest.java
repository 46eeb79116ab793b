/*
 * Robolectric tests of the screencast setting behind the licence gate, with the test playing the
 * system's runtime-permission and capture-consent answers and Robolectric's MediaRecorder shadow
 * tracking recorder state. Each test opens the settings, presses the screencast row, and answers
 * the requests through the activity shadow. It then builds ScreencastService from the intent the
 * app actually started and checks the recorder, the foreground type and the static flags. grant()
 * builds the projection proxy, which records in systemCallback and systemStops what the service
 * calls on it. granted() runs consent, start intent and service creation in the order the system
 * would.
 */
package com.garvitro.monoeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Looper;
import android.view.KeyEvent;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Screencast (issue 9), behind the licence gate. The test plays the system's capture consent and
 * its media projection; Robolectric plays MediaRecorder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BehindGate.class, instrumentedPackages = "com.garvitro.monoeye.licence")
public class ScreencastTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used only to learn which component the capture-consent intent must target, so the row's
     * request can be compared against it.
     */
    private final MediaProjectionManager pm = (MediaProjectionManager) app.getSystemService(Activity.MEDIA_PROJECTION_SERVICE);
    /** The system side of the granted projection: the callback it was started with, and its stops. */
    private IMediaProjectionCallback systemCallback;
    private int systemStops;

    /** The consent activity's answer: the projection token, as the system hands it over. */
    private Intent grant() {
        // attachInterface makes queryLocalInterface on this binder return the proxy, as a
        // same-process binder does, so AIDL-style asInterface code gets the proxy without any
        // transaction.
        Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (p, m, args) -> {
                    // Dispatches on method name only: asBinder returns the binder, start keeps the
                    // callback so a test can later end the projection, and stop is counted.
                    switch (m.getName()) {
                        case "asBinder": return binder;
                        case "start": systemCallback = (IMediaProjectionCallback) args[0]; return null;
                        case "stop": systemStops++; return null;
                        // Every other method gets a default: true for boolean, 0 for int, and null
                        // otherwise.
                        default: return m.getReturnType() == boolean.class ? Boolean.TRUE : m.getReturnType() == int.class ? 0 : null;
                    }
                });
        binder.attachInterface(projection, IMediaProjection.class.getName());
        // The token goes under the extra key the system's consent result uses, inside an otherwise
        // empty result intent.
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
    }

    private Intent nextStart() {
        // Drains the started-services queue, throwing away other services' intents, so each call
        // consumes up to and including the first screencast intent; it returns null once the queue
        // is empty.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(ScreencastService.class.getName())) {
                return i;
            }
        }
        return null;
    }

    /** The capture consent that the row asked for grants it: the service starts as the system starts it. */
    private ServiceController<ScreencastService> granted(MainActivity a) {
        ShadowActivity.IntentForResult consent = shadowOf(a).getNextStartedActivityForResult();
        // Makes sure the pending request is the system's capture consent, compared by component,
        // before answering it.
        assertEquals(pm.createScreenCaptureIntent().getComponent(), consent.intent.getComponent());
        // RESULT_OK with the proxy token is what makes the app start the service.
        shadowOf(a).receiveResult(consent.intent, Activity.RESULT_OK, grant());
        Intent start = nextStart();
        assertEquals("start", start.getAction());
        // Runs create and then onStartCommand with startId 1, as the system does; the idle below
        // lets work the service posts to the main thread finish before any checks.
        ServiceController<ScreencastService> sc = Robolectric.buildService(ScreencastService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return sc;
    }

    @Test
    public void rowAsksForAudioAndCaptureAndTheServiceRecordsTheScreenUntilTheSystemStopsIt() throws Exception {
        MainActivity a = BehindGate.start();
        // The microphone was refused before: the row asks for it first, then for the capture.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        DvrTest.openSettings(a);
        DvrTest.key(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        // The row uses request code 100 for the microphone, and the permission answer below is
        // sent under that same code.
        ShadowActivity.PermissionsRequest audio = shadowOf(a).getLastRequestedPermission();
        assertEquals(100, audio.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, audio.requestedPermissions[0]);
        // The permission dialog comes first, not the capture consent.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The system's permission dialog answers.
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", 100, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, audio.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
        ScreencastService s = granted(a).get();
        // Mode 1 takes the projection and records the screen and the microphone, under the CAST badge.
        assertTrue(systemCallback != null && s.virtualDisplay != null && s.scoStarted);
        MediaRecorder recorder = s.recorder;
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        // The service runs in the foreground with both types OR-ed together: media projection and
        // microphone.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
                s.getForegroundServiceType());
        // These flags are static or belong to the activity, so they outlive the service object and
        // must return to false when it stops.
        assertTrue(ScreencastService.RUNNING.get() && ScreencastService.streaming && a.hudView.state.casting);

        // The system ends the projection.
        systemCallback.onStop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        // The service stops the projection exactly once in return, as counted by the proxy's stop
        // case.
        assertEquals(1, systemStops);
        // isStoppedBySelf means the service called stopSelf itself; the test never stopped it.
        assertTrue(s.recorder == null && s.projection == null && shadowOf(s).isStoppedBySelf());
        assertFalse(ScreencastService.RUNNING.get() || ScreencastService.streaming || a.hudView.state.casting);
    }

    @Test
    public void refusedAudioOrCaptureSwitchesTheSettingOffAndAFailedStartIsShown() {
        MainActivity a = BehindGate.start();
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        DvrTest.openSettings(a);
        DvrTest.key(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        ShadowActivity.PermissionsRequest audio = shadowOf(a).getLastRequestedPermission();
        // Removes the permission-dialog intent from the queue so the null check below sees only
        // what comes after the refusal.
        shadowOf(a).getNextStartedActivityForResult();
        // The system's permission dialog answers with a refusal: the setting goes off and stays off.
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", 100, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, audio.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
        // The setting is read back through a new OverlaySettings object, not through the open
        // screen.
        assertFalse(new OverlaySettings(a).screencastEnabled);
        // A refused microphone is followed by no consent request.
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With the permission now held, CENTER on the same row goes straight to the capture
        // consent, with no permission request first.
        DvrTest.key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        ShadowActivity.IntentForResult consent = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(pm.createScreenCaptureIntent().getComponent(), consent.intent.getComponent());
        // RESULT_CANCELED with no data is a declined consent, and no service start may follow it.
        shadowOf(a).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertFalse(new OverlaySettings(a).screencastEnabled);
        assertNull(nextStart());

        // A grant without a projection: mode 1 fails, stops the service and the settings show why.
        DvrTest.key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        // RESULT_OK with an empty intent: consent is given but no projection token comes with it.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        // The app still starts the service on RESULT_OK; the checks below show it then stops
        // itself and leaves the foreground.
        ScreencastService s = Robolectric.buildService(ScreencastService.class, nextStart()).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(s).isStoppedBySelf() && shadowOf(s).isForegroundStopped());
        assertFalse(ScreencastService.RUNNING.get() || a.hudView.state.casting);
        // The failure reason reaches the activity's visible texts on the settings screen.
        assertTrue(Screen.texts(a).contains("Screencast: MediaProjection null"));
    }

    @Test
    public void stopRowEndsTheRecording() {
        MainActivity a = BehindGate.start();
        DvrTest.openSettings(a);
        DvrTest.key(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        ServiceController<ScreencastService> sc = granted(a);
        MediaRecorder recorder = sc.get().recorder;
        assertTrue(ScreencastService.streaming && a.hudView.state.casting);
        // The settings row asks the running service to stop; the licence watchdog sends the same request.
        DvrTest.key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(new OverlaySettings(a).screencastEnabled);
        Intent stop = nextStart();
        assertEquals("stop", stop.getAction());
        // Sends the stop intent to the same running service with startId 2, as a second
        // startService call would.
        sc.withIntent(stop).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        assertFalse(ScreencastService.RUNNING.get() || ScreencastService.streaming || a.hudView.state.casting);
    }
}
