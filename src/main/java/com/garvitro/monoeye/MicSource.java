/*
 * Two values, and the constant picks where voice input is captured from.
 */
package com.garvitro.monoeye;

/**
 * Microphone for voice commands (pref "asrMicSource"): the Bluetooth headset over SCO, or the
 * glasses' own microphone.
 */
public enum MicSource {
    BLUETOOTH,
    BUILT_IN;
}
