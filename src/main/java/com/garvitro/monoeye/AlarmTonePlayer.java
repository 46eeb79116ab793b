/*
 * Synthesizes a one-second tone into a 16-bit sample buffer and manages a mono 44.1 kHz streaming
 * AudioTrack for it. prepareAudioTrack builds or reuses the track, warmUp starts it and feeds it
 * silence, stopAndReleaseTrack tears it down, and abandonAudioFocus gives up audio focus. A second
 * constructor instead stores an executor, a diagnostics handler, an asset name and a directory,
 * and picks a per-API byte table into toneSamples. Fields are declared as Object and cast at each
 * use, so what a field holds depends on which constructor ran. Only warmUp and abandonAudioFocus
 * are synchronized on the player.
 */
package com.garvitro.monoeye;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

public final class AlarmTonePlayer {
    /**
     * Used for the tone length (one second of samples), the track format and the minimum buffer
     * query.
     */
    private static final int SAMPLE_RATE = 44100;
    public final Object appContext;
    public final Object handler;
    /**
     * From the Context constructor this holds 44100 synthesized samples; from the second
     * constructor it holds a byte table, or null.
     */
    public final Object toneSamples;
    public final Object stopRunnable;
    public Object audioTrack;
    public Object audioManager;
    /**
     * Set true only after warmUp has written to a started track; stopAndReleaseTrack and a failed
     * warmUp reset it.
     */
    public boolean playing;
    public Object audioFocusRequest;

    public AlarmTonePlayer(Context context) {
        this.handler = new Handler(Looper.getMainLooper());
        this.toneSamples = new short[SAMPLE_RATE];
        this.stopRunnable = new app.base64url.MultiTaskRunnable(5, this);
        this.appContext = context.getApplicationContext();
        // One second of tone in three segments, scaled to 70% and clipped to 16 bit
        for (int i = 0; i < SAMPLE_RATE; i++) {
            double t = i;
            double base = Math.sin(5529.203070318036 * t / SAMPLE_RATE);
            double octavePhase = 11058.406140636072 * t / SAMPLE_RATE;
            double octave = Math.sin(octavePhase) * 0.5;
            double doubleOctave = Math.sin(22116.812281272145 * t / SAMPLE_RATE) * 0.25;
            double upper = Math.sin(7409.132114226169 * t / SAMPLE_RATE);
            double s;
            // Samples 0 to 13230 (about 0.3 s at 44100 Hz) form the first segment, samples up to
            // 26459 the second, and the rest the third.
            if (i <= 13230) {
                s = base + octave + doubleOctave;
            } else if (i < 26460) {
                s = base + upper;
            } else {
                s = Math.sin(octavePhase) + Math.sin(t * 14818.264228452337 / SAMPLE_RATE);
            }

            // The mix can exceed 1.0, so clamping is needed before the cast to short; for example
            // s = 1.5 gives (int)(1.5 * 22936.9) = 34405, stored as 32767.
            int scaled = (int) (s * 32767.0 * 0.7);
            ((short[]) this.toneSamples)[i] = (short) Math.max(-32768, Math.min(32767, scaled));
        }
    }

    /**
     * Reuses the same fields for other data: appContext holds the Executor, handler the
     * ProfileDiagnostics, audioTrack the asset name and stopRunnable the directory.
     */
    public AlarmTonePlayer(AssetManager assetManager, Executor executor, profile.ProfileDiagnostics handler, String assetName, File dir) {
        this.playing = false;
        this.appContext = executor;
        this.handler = handler;
        this.audioTrack = assetName;
        this.stopRunnable = dir;

        int sdk = Build.VERSION.SDK_INT;
        byte[] versionBytes = null;
        // API 24 to 34 map onto five tables (24-25, 26, 27, 28-30, 31-34); any level below 24 or
        // above 34 leaves toneSamples null.
        if (sdk <= 34) {
            switch (sdk) {
                case 24:
                case 25:
                    versionBytes = profile.ProfileVersions.API_24;
                    break;
                case 26:
                    versionBytes = profile.ProfileVersions.API_26;
                    break;
                case 27:
                    versionBytes = profile.ProfileVersions.API_27;
                    break;
                case 28:
                case 29:
                case 30:
                    versionBytes = profile.ProfileVersions.API_28;
                    break;
                case 31:
                case 32:
                case 33:
                case 34:
                    versionBytes = profile.ProfileVersions.API_31;
                    break;
                default:
                    break;
            }
        }
        this.toneSamples = versionBytes;
    }


    /**
     * Both track-building attempts in prepareAudioTrack use these sonification attributes.
     */
    public static AudioAttributes buildAudioAttributes() {
        return new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
    }

    public synchronized void abandonAudioFocus() {
        try {
            // The AudioManager is looked up lazily from appContext once and cached; this cast
            // assumes the Context constructor was used.
            if (this.audioManager == null) {
                this.audioManager = (AudioManager) ((Context) appContext).getSystemService(Context.AUDIO_SERVICE);
            }

            AudioManager audioManager = (AudioManager) this.audioManager;
            if (audioManager == null) {
                return;
            }

            // On API 26+ focus is released through the stored request; with no request stored,
            // nothing is abandoned on those versions.
            if (Build.VERSION.SDK_INT >= 26) {
                AudioFocusRequest req = (AudioFocusRequest) this.audioFocusRequest;
                if (req != null) {
                    compat.CompatHelper.abandonAudioFocusRequest(audioManager, req);
                    return;
                }
            }
            
            // Before API 26 the legacy call is used with a null listener. Every Throwable in this
            // method is swallowed, so a failure here never reaches the caller.
            if (Build.VERSION.SDK_INT < 26) {
                audioManager.abandonAudioFocus(null);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * An already initialized track is reused. Otherwise the old track is released and a
     * new mono 16-bit 44.1 kHz streaming track is built.
     */
    public void prepareAudioTrack() {
        // Reuse check: a track that is still initialized is kept as is, so repeated calls are
        // cheap.
        AudioTrack track = (AudioTrack) this.audioTrack;
        if (track != null && track.getState() == AudioTrack.STATE_INITIALIZED) {
            return;
        }
        this.stopAndReleaseTrack();

        final int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        final int audioFormatEncoding = AudioFormat.ENCODING_PCM_16BIT;
        
        int minBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, channelConfig, audioFormatEncoding);
        // The buffer is at least 3528 bytes, which is 1764 mono 16-bit samples, even when the
        // platform minimum is smaller.
        int bufferSize = Math.max(minBufferSize, 3528);

        AudioFormat format = new AudioFormat.Builder()
            .setEncoding(audioFormatEncoding)
            .setSampleRate(SAMPLE_RATE)
            .setChannelMask(channelConfig)
            .build();

        AudioTrack.Builder builder = new AudioTrack.Builder()
            .setAudioAttributes(buildAudioAttributes())
            .setAudioFormat(format)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(bufferSize)
            .setSessionId(0);

        // API 26+ builders get extra settings from CompatHelper; the retry below omits these and
        // the session id, so a device that rejects them can still get a track.
        if (Build.VERSION.SDK_INT >= 26) {
            compat.CompatHelper.configureTrackBuilder(builder);
        }

        this.audioTrack = builder.build();

        // A track that fails to initialize is released before the plain rebuild, so its native
        // resources are not held.
        if (((AudioTrack) this.audioTrack).getState() != AudioTrack.STATE_INITIALIZED) {
            try {
                ((AudioTrack) this.audioTrack).release();
            } catch (Throwable ignored) {
            }

            this.audioTrack = new AudioTrack.Builder()
                .setAudioAttributes(buildAudioAttributes())
                .setAudioFormat(format)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(bufferSize)
                .build();
        }

        // After both attempts fail, the exception reaches the caller; warmUp catches it and
        // releases the track.
        if (((AudioTrack) this.audioTrack).getState() != AudioTrack.STATE_INITIALIZED) {
            throw new IllegalStateException("AudioTrack not initialized");
        }
    }

    /**
     * Returns null instead of throwing when the asset is missing. If the error message mentions
     * compression, the diagnostics handler is told first, since openFd cannot open compressed
     * assets. Other IOExceptions propagate.
     */
    public FileInputStream openAssetStream(AssetManager assetManager, String path) throws IOException {
        try {
            AssetFileDescriptor afd = assetManager.openFd(path);
            return afd.createInputStream();
        } catch (FileNotFoundException e) {
            String msg = e.getMessage();
            if (msg != null && msg.contains("compressed")) {
                ((profile.ProfileDiagnostics) this.handler).onDiagnosticCompressed();
            }
            return null;
        }
    }

    public void stopAndReleaseTrack() {
        if (this.audioTrack != null) {
            try {
                // stop() is only called on a playing track; release() always follows, and any
                // error is ignored so the field is cleared regardless.
                if (((AudioTrack) this.audioTrack).getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    ((AudioTrack) this.audioTrack).stop();
                }
                ((AudioTrack) this.audioTrack).release();
            } catch (Throwable ignored) {
            }

            this.audioTrack = null;
        }
        // The flag is cleared even when there was no track.
        this.playing = false;
    }

    /**
     * Wraps this player, the id and the data into a task and runs it on the Executor held in
     * appContext.
     */
    public void postTask(int id, Serializable data) {
        androidx.activity.k_2 task = new androidx.activity.k_2(this, id, data, 1);
        ((Executor) this.appContext).execute(task);
    }

    public synchronized void warmUp() {
        try {
            prepareAudioTrack();
            ((AudioTrack) audioTrack).setVolume(1.0f);
            // 441 zero samples are 10 ms of silence at 44100 Hz, written so the started track has
            // data queued.
            short[] silence = new short[441];
            if (((AudioTrack) audioTrack).getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                ((AudioTrack) audioTrack).play();
            }
            ((AudioTrack) audioTrack).write(silence, 0, silence.length);
            playing = true;
        } catch (Throwable t) {
            // On any failure the track is released and the player is left not playing, so the next
            // warmUp starts from a fresh build.
            Log.w("MonoEYE-Alarm", "alarm warmUp failed", t);
            stopAndReleaseTrack();
            playing = false;
        }
    }
}
