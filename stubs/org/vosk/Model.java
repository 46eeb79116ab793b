package org.vosk;

import com.sun.jna.Pointer;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for org.vosk.Model (Vosk speech engine): the engine has no model in any registry and no
 * Arm natives, so this only checks that the model folder exists and hands out a handle for
 * {@link LibVosk}.
 */
public class Model {
    static final AtomicLong nextHandle = new AtomicLong(1);

    /** Native handle of the loaded model. */
    public final Pointer G;

    public Model(String path) throws IOException {
        if (!new File(path).isDirectory()) {
            throw new IOException("Failed to create a model");
        }
        G = new Pointer(nextHandle.getAndIncrement());
    }
}
