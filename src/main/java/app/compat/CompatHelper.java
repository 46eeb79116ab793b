package app.compat;

import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * API-level helpers outlined by R8.
 */
public final class CompatHelper {

    /**
     * Audio focus requests exist from API 26; callers check the level before these calls, so
     * there is nothing to prepare.
     */
    public static void prepareFocusApi() {
    }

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
        return builder.setWillPauseWhenDucked(false).setAcceptsDelayedFocusGain(false);
    }

    public static int requestAudioFocus(AudioManager audioManager, AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request);
    }
}
