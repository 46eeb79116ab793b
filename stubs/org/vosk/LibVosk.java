package org.vosk;

import com.sun.jna.Pointer;

import org.json.JSONObject;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for org.vosk.LibVosk (Vosk speech engine, no model and no Arm natives here): a
 * recognizer that hears nothing. Only words put in {@link #utterances} (by a test) are heard: each
 * accepted waveform takes the next one as a finished utterance.
 */
public final class LibVosk {
    /** Utterances the recognizers will hear, in order, one per accepted waveform. */
    public static final Queue<String> utterances = new ConcurrentLinkedQueue<>();

    /** Last finished utterance of each live recognizer, by handle. */
    static final Map<Pointer, String> results = new ConcurrentHashMap<>();

    private LibVosk() {
    }

    public static Pointer vosk_recognizer_new(Model model, float sampleRate) {
        return vosk_recognizer_new_grm(model.G, sampleRate, null);
    }

    /**
     * Ignores grammar and sample rate, where Vosk limits recognition to the grammar's phrases.
     */
    public static Pointer vosk_recognizer_new_grm(Pointer model, float sampleRate, String grammar) {
        if (model == null) {
            return null;
        }
        Pointer recognizer = new Pointer(Model.nextHandle.getAndIncrement());
        results.put(recognizer, "");
        return recognizer;
    }

    /** Returns true when an utterance ended with this audio; its text is then the result. */
    public static boolean vosk_recognizer_accept_waveform(Pointer recognizer, byte[] data, int length) {
        String heard = utterances.poll();
        if (heard == null) {
            return false;
        }
        results.put(recognizer, heard);
        return true;
    }

    public static String vosk_recognizer_result(Pointer recognizer) {
        String text = results.put(recognizer, "");
        return "{\"text\" : " + JSONObject.quote(text == null ? "" : text) + "}";
    }

    public static String vosk_recognizer_partial_result(Pointer recognizer) {
        // Always empty, whereas Vosk reports the words heard so far.
        return "{\"partial\" : \"\"}";
    }

    public static void vosk_recognizer_free(Pointer recognizer) {
        results.remove(recognizer);
    }
}
