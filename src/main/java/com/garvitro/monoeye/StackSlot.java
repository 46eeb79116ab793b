package com.garvitro.monoeye;

/** HUD layout model for generic telemetry readouts. */
public final class StackSlot {
    /**
     * Colors are PALETTE indices. On load the values are clamped: width 5-25, height 10-50,
     * textScale 30-100.
     */
    public TelemetryField metric;
    public int width;
    public int height;
    public int textColor;
    public int outlineColor;
    public int outlineWidth;
    public int textScale;
}
