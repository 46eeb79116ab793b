package compat;

import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * API-level helpers outlined by R8.
 */
public final class CompatHelper {

    public static int abandonAudioFocusRequest(AudioManager audioManager, AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request);
    }

    /**
     * The alarm track asks for low latency, so a beep sounds as soon as it is written (API 26).
     */
    public static AudioTrack.Builder configureTrackBuilder(AudioTrack.Builder builder) {
        return builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
    }
}
