/*
 * Four DVR layouts, each with a display label. Only OFF counts as disabled, so isEnabled treats
 * any new constant as enabled.
 */
package com.garvitro.monoeye;

/**
 * DVR mode: off, or which camera is the main picture and which the picture-in-picture. The
 * settings menu cycles them in this order.
 */
public enum PipLayout {
    OFF("Off"),
    FRONT_MAIN_REAR_PIP("Front + rear PiP"),
    REAR_MAIN_FRONT_PIP("Rear + front PiP"),
    REAR_ONLY("Rear only");

    public final String label;

    PipLayout(String label) {
        this.label = label;
    }

    public final boolean isEnabled() {
        return this != OFF;
    }
}
