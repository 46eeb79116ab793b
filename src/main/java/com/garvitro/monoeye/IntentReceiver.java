/*
 * Handles broadcasts for one of two targets chosen by kind, so target must be a BatteryMonitor for
 * kind 0 and an AtomicBoolean for any other kind, or the cast in onReceive fails.
 */
package com.garvitro.monoeye;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * BroadcastReceiver with two roles: mode 0 forwards intents to a BatteryMonitor,
 * any other mode sets a flag once Bluetooth SCO audio is connected.
 */
public final class IntentReceiver extends BroadcastReceiver {
        public final int kind;
        public final Object target;

        public IntentReceiver(final int kind, final Object target) {
            super();
            this.kind = kind;
            this.target = target;
        }

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            switch (this.kind) {
                case 0: {
                    if (intent != null) ((BatteryMonitor)this.target).onBatteryIntent(intent);
                    return; }
                default: {
                    // A null intent or a missing extra yields -1, which never equals the connected
                    // state, so this branch only ever sets the flag and never clears it.
                    int state = (intent != null) ? intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1) : -1;
                    if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                        ((AtomicBoolean)this.target).set(true);
                    }
                    return; }
            }
        }
    }
