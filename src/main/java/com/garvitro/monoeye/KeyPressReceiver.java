/*
 * Swallows a long press of ENTER delivered as a key-pressed broadcast. When the action matches,
 * keyCode is ENTER and isKeyLongPressed is "full", an ordered broadcast is aborted so that
 * lower-priority receivers never get it.
 */
package com.garvitro.monoeye;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public final class KeyPressReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // A missing keyCode reads as -1 and never equals ENTER; other keys, other flags and
        // non-ordered broadcasts pass through untouched.
        if ("com.vidoar.KeyPressed".equals(intent.getAction())) {
            int keyCode = intent.getIntExtra("keyCode", -1);
            String longPressFlag = intent.getStringExtra("isKeyLongPressed");
            if (keyCode == KeyEvent.KEYCODE_ENTER && "full".equals(longPressFlag) && isOrderedBroadcast()) {
                abortBroadcast();
            }
        }
    }
}
