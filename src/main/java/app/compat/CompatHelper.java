/*
 * Gathers API-dependent calls in one place: the steps for building and requesting a transient
 * audio focus, and receiver registration with the export flags that exist from API 33. The audio
 * builder is meant to pass through the helpers in order: create it, set the gain, then set the
 * options.
 */
package app.compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * API-level helpers.
 */
public final class CompatHelper {

    /**
     * Audio focus requests exist from API 26; callers check the level before these calls, so
     * there is nothing to prepare.
     */
    public static void prepareFocusApi() {
    }

    /**
     * Starts from plain transient gain. applyFocusGain must run afterwards, because a later
     * setFocusGain replaces this value.
     */
    public static AudioFocusRequest.Builder newFocusRequestBuilder() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    /**
     * The alarm beep lets other audio duck under it.
     */
    public static AudioFocusRequest.Builder applyFocusGain(AudioFocusRequest.Builder builder) {
        return builder.setFocusGain(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
    }

    /**
     * Ducked audio keeps playing, and focus is never granted late.
     */
    public static AudioFocusRequest.Builder applyFocusOptions(AudioFocusRequest.Builder builder) {
        // Both setters return the builder, so the calls chain and the same builder comes back.
        return builder.setWillPauseWhenDucked(false).setAcceptsDelayedFocusGain(false);
    }

    public static int requestAudioFocus(AudioManager audioManager, AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request);
    }

    /**
     * Android 13+ receiver registration. The app's own status broadcasts stay inside the app; the
     * launcher's key broadcast comes from another package, so that receiver is exported.
     */
    public static void registerDvrReceiver(Context context, BroadcastReceiver receiver,
            IntentFilter filter) {
        // The three app-internal registrations differ only in name. All use RECEIVER_NOT_EXPORTED,
        // so broadcasts from other packages do not reach them.
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void registerScreencastReceiver(Context context, BroadcastReceiver receiver,
            IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void registerVoskReceiver(Context context, BroadcastReceiver receiver,
            IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void registerKeyReceiver(Context context, BroadcastReceiver receiver,
            IntentFilter filter) {
        // The only exported registration, so any package may send to this receiver and its handler
        // must expect intents from outside the app.
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }

    /** Returns the sticky battery intent, as registerReceiver does. */
    public static Intent registerBatteryReceiver(Context context, BroadcastReceiver receiver,
            IntentFilter filter) {
        // With a sticky action in the filter, the last matching broadcast is returned at once, so
        // the caller can read it without waiting for the next one.
        return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
