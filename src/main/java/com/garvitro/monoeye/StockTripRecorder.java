package com.garvitro.monoeye;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/**
 * Link to the glasses' stock trip recorder, another app that records with the same cameras. It
 * reads whether the stock recorder is recording from RECORD_STATE_URI, and bindRecordService
 * briefly binds the stock record service, which makes it look at the camera state again: while
 * MonoEYE's DVR runs, the stock recorder finds the cameras taken, and after the DVR is switched
 * off it can record again. The stock app's provider and service are not named anywhere in the
 * tree; the names below are assumed, and where they do not exist nothing happens.
 */
public final class StockTripRecorder {

    private static final String TAG = "StockTripRec";
    private static final String PKG = "com.vidoar.launcher";
    private static final String CLS_RECORD = "com.vidoar.launcher.service.RecordService";

    /** One row whose first column is 1 while the stock recorder records. */
    public static final Uri RECORD_STATE_URI = Uri.parse("content://com.vidoar.launcher.record/state");

    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final RetryRunnable retryRunnable = new RetryRunnable(this, 0);
    public boolean observing;
    public int retryCount;
    public boolean debouncing;
    public RecordStateObserver observer;

    public StockTripRecorder(Context context) {
        this.context = context.getApplicationContext();
    }

    /** False when the state cannot be read. */
    public final boolean isRecordingActive() {
        try (Cursor cursor = context.getContentResolver().query(RECORD_STATE_URI, null, null, null, null)) {
            return cursor != null && cursor.moveToFirst() && cursor.getInt(0) != 0;
        } catch (Exception e) {
            Log.w(TAG, "record state unreadable", e);
            return false;
        }
    }

    /** Binds the stock record service and lets it go again as soon as it is connected. */
    public final void bindRecordService() {
        Intent intent = new Intent().setComponent(new ComponentName(PKG, CLS_RECORD));
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                context.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        try {
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                context.unbindService(connection);
                Log.w(TAG, "record service not found");
            }
        } catch (Exception e) {
            Log.w(TAG, "bindRecordService failed", e);
        }
    }
}
