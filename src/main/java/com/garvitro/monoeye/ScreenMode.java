/*
 * Screens the main activity can show; MainStatusReceiver compares currentScreen against SETTINGS.
 */
package com.garvitro.monoeye;

public enum ScreenMode {
    CAMERA,
    RADIAL,
    WHEEL,
    SETTINGS,
    MUSIC,
    MAPS,
    MUSIC_CONTROL;
}
