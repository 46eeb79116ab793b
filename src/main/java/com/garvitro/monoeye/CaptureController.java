package com.garvitro.monoeye;

/**
 * Built once with the full HUD and kept by MainActivity. The code calls none of its members, so it
 * only holds what it is given: the activity, the shared telemetry and its two callbacks
 * (MainActivityAction kinds 1 and 2).
 */
public final class CaptureController {
    public final MainActivity activity;
    public final TelemetryState telemetry;
    public final Runnable firstCallback;
    public final Runnable secondCallback;

    public CaptureController(MainActivity activity, TelemetryState telemetry,
                             Runnable firstCallback, Runnable secondCallback) {
        this.activity = activity;
        this.telemetry = telemetry;
        this.firstCallback = firstCallback;
        this.secondCallback = secondCallback;
    }
}
