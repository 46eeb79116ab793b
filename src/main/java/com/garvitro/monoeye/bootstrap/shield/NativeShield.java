/*
 * Loads the monoeye_shield native library once, when the class initialises, and exposes its key
 * and implementation id through guarded static calls. The load result is fixed in libraryLoaded.
 * Every native method is reached only after checking it, so a missing library yields false,
 * "unavailable" or an IllegalStateException instead of an UnsatisfiedLinkError.
 */
package com.garvitro.monoeye.bootstrap.shield;

import java.util.Arrays;

public final class NativeShield {
    public static final boolean libraryLoaded;

    public static boolean isAvailable() {
        // Short-circuit keeps nativeKeyAvailable from being called when the library failed to
        // load.
        return libraryLoaded && nativeKeyAvailable();
    }

    /**
     * Accepts only a 32-byte array from native code; a wrongly sized array is zero-filled before
     * the exception is thrown.
     */
    public static byte[] releaseKey() {
        if (!libraryLoaded) {
            throw new IllegalStateException("MonoEYE native shield is unavailable");
        }
        byte[] key = nativeBuildKey();
        if (key == null || key.length != 32) {
            if (key != null) {
                Arrays.fill(key, (byte) 0);
            }
            throw new IllegalStateException("Release shield key is unavailable");
        }
        return key;
    }

    public static String implementationId() {
        return libraryLoaded ? nativeImplementationId() : "unavailable";
    }

    private static native boolean nativeKeyAvailable();

    private static native String nativeImplementationId();

    private static native byte[] nativeBuildKey();

    static {
        // A failed load is swallowed; the final field is assigned once after the try so it is
        // definitely assigned on both paths.
        boolean loaded = false;
        try {
            System.loadLibrary("monoeye_shield");
            loaded = true;
        } catch (UnsatisfiedLinkError ignored) {
        }
        libraryLoaded = loaded;
    }
}
