/*
 * Wraps a native recognizer pointer. close() frees it through LibVosk, and the final public handle
 * is not cleared afterwards.
 */
package vosk;

import com.sun.jna.Pointer;

import org.vosk.LibVosk;

/**
 * A Vosk recognizer: owns the native handle that VoskAsrService feeds audio to through LibVosk.
 */
public final class VoskRecognizer {
    public final Pointer handle;

    public VoskRecognizer(Pointer handle) {
        this.handle = handle;
    }

    /** Frees the native recognizer. */
    public void close() {
        LibVosk.vosk_recognizer_free(handle);
    }
}
