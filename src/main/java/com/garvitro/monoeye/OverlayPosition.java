/*
 * Each constant carries the English label shown for it. Adding or reordering constants changes
 * which bar gets which edge.
 */
package com.garvitro.monoeye;

/**
 * The screen edge of a HUD bar. OverlaySettings binds bar i to values()[i], so the order is the
 * order of the four bars.
 */
public enum OverlayPosition {
    TOP("Top"),
    BOTTOM("Bottom"),
    LEFT("Left"),
    RIGHT("Right");

    public final String label;

    OverlayPosition(String label) {
        this.label = label;
    }
}
