package com.garvitro.monoeye;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Feeds the HUD's battery row. MainActivity registers its receiver for the battery broadcast on
 * resume and removes it on pause; every change posts the percentage and the plugged state.
 */
public final class BatteryMonitor {
    public final Context context;
    public final ActivityCallbacks callback;
    public final IntentReceiver receiver = new IntentReceiver(0, this);
    public boolean registered;

    public BatteryMonitor(MainActivity activity, ActivityCallbacks callback) {
        this.context = activity;
        this.callback = callback;
    }

    /**
     * An unknown level or scale posts -1, which hides the row.
     */
    public final void onBatteryIntent(Intent intent) {
        final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        final int percent = level < 0 || scale <= 0 ? -1 : Math.round(level * 100.0F / scale);
        final boolean plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        callback.activity.uiHandler.post(new BatteryUpdate(callback, percent, plugged));
    }
}
