package com.garvitro.monoeye;

public final class ProgressUpdate implements Runnable {
    public final ActivityCallbacks callback;
    public final int progress;
    public final boolean selected;

    public ProgressUpdate(ActivityCallbacks callback, int percent, boolean waiting) {
        this.callback = callback;
        this.progress = percent;
        this.selected = waiting;
    }

    @Override
    public void run() {
        HudView hud = callback.activity.hudView;
        if (hud == null) {
            return;
        }
        // отрицательное значение — прогресс не показывается
        int clamped;
        if (progress < 0) {
            clamped = -1;
        } else {
            clamped = Math.max(0, Math.min(100, progress));
        }
        HudState state = hud.state;
        if (state.batteryPercent != clamped || state.charging != selected) {
            state.batteryPercent = clamped;
            state.charging = selected;
            hud.invalidate();
        }
    }
}
