/*
 * Process-wide singleton that starts two services of the stock launcher package by explicit
 * component. Every ensureKeepAlive call issues both start requests again, but keepAliveRunnable is
 * scheduled on the main-looper handler only on the first call, 5 seconds later.
 */
package com.garvitro.monoeye;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.base64url.MultiTaskRunnable;

public final class StockLauncherKeepAlive {

    private static final String TAG = "StockLauncherSvc";

    private static final String PKG = "com.vidoar.launcher";
    private static final String CLS_BT = "com.vidoar.lib_bluetooth.XBluetoothService";
    private static final String CLS_DEV_DATA = "com.vidoar.launcher.service.DeviceDataService";

    private static final long KEEP_ALIVE_INTERVAL_MS = 5_000L;

    public static final StockLauncherKeepAlive INSTANCE = new StockLauncherKeepAlive();

    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Application context stored on each ensureKeepAlive call, so the singleton holds no Activity.
     */
    public Context appContext;
    public boolean keepAliveStarted;

    public final MultiTaskRunnable keepAliveRunnable = new MultiTaskRunnable(13, this);

    /** Стартует один раз; повторные вызовы дешёвые (только refresh + startService). */
    public final void ensureKeepAlive(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        appContext = app;

        startStockService(app, "com.vidoar.bluetooth.service", CLS_BT);
        startStockService(app, "com.vidoar.launcher.dataservice", CLS_DEV_DATA);

        // The flag makes repeat calls skip rescheduling; removeCallbacks guards against a
        // duplicate pending post.
        if (keepAliveStarted) return;
        keepAliveStarted = true;
        handler.removeCallbacks(keepAliveRunnable);
        handler.postDelayed(keepAliveRunnable, KEEP_ALIVE_INTERVAL_MS);
        Log.i(TAG, "Stock launcher services keep-alive started (BT + dataservice)");
    }

    public static void startStockService(Context context, String action, String cls) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        try {
            Intent intent = new Intent(action);
            intent.setComponent(new ComponentName(PKG, cls));
            intent.setPackage(PKG);
            // A null ComponentName means no matching service was found. Exceptions such as a
            // refused start are logged and never thrown to the caller.
            if (app.startService(intent) == null) {
                Log.w(TAG, "startService returned null for " + action);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to start " + action, e);
        }
    }
}
