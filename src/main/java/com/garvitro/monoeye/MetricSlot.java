/*
 * A mutable, unsynchronized holder with four public fields, whose meaning depends on which of its
 * two users fills it.
 */
package com.garvitro.monoeye;

/**
 * A small holder whose fields serve two users. As a HUD bar (OverlaySettings.scaleConfigs): metric
 * is the TelemetryField shown, payload its OverlayPosition, index its colour (a PALETTE index) and
 * count its full-scale value. As ValsaroDecoder's frame parser: metric is the FrameState, payload
 * the frame being collected, index the previous byte and count the payload length.
 */
public final class MetricSlot {
    public Object payload;
    public int index;
    public int count;
    public Object metric;
}
