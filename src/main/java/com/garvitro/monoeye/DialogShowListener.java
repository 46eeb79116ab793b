package com.garvitro.monoeye;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;

/**
 * Makes the positive button reachable by D-pad, and posts focusExitButtonRunnable when the button
 * loses focus.
 */
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;

    public final AlertDialog dialog;

    public DialogShowListener(MainActivity mainActivity, AlertDialog alertDialog) {
        this.activity = mainActivity;
        this.dialog = alertDialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        View button = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (button != null) {
            button.setFocusable(true);
            button.setFocusableInTouchMode(true);
            button.setOnFocusChangeListener(new FocusChangeDispatcher(0, this));
        }

        MainActivity activity = this.activity;
        activity.focusExitDialogButton();
        Handler handler = activity.uiHandler;
        // Removing before posting leaves at most one pending focusExitButtonRunnable.
        handler.removeCallbacks(activity.focusExitButtonRunnable);
        handler.post(activity.focusExitButtonRunnable);
    }
}
