package com.garvitro.monoeye;

public final class BatteryUpdate implements Runnable {
    public final ActivityCallbacks callback;
    public final int percent;
    public final boolean plugged;

    public BatteryUpdate(ActivityCallbacks callback, int percent, boolean plugged) {
        this.callback = callback;
        this.percent = percent;
        this.plugged = plugged;
    }

    @Override
    public void run() {
        HudView hud = callback.activity.hudView;
        if (hud == null) {
            return;
        }
        // отрицательное значение — батарея не показывается
        int clamped;
        if (percent < 0) {
            clamped = -1;
        } else {
            clamped = Math.max(0, Math.min(100, percent));
        }
        HudState state = hud.state;
        if (state.batteryPercent != clamped || state.charging != plugged) {
            state.batteryPercent = clamped;
            state.charging = plugged;
            hud.invalidate();
        }
    }
}
