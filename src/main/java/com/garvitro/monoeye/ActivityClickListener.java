/*
 * Dialog click handler that ignores which button was pressed and always calls exitApp on the
 * MainActivity it was built with.
 */
package com.garvitro.monoeye;

import android.content.DialogInterface;

public final class ActivityClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public ActivityClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.activity.exitApp();
    }
}
