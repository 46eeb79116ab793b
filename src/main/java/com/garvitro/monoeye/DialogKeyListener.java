/*
 * Key handler for the exit dialog. Every key-down first refocuses the exit button through the
 * activity. D-pad center or Enter then clicks the positive button, or calls exitApp directly when
 * the button is missing. Back dismisses the dialog. Key-up and other actions return false, so the
 * dialog handles them as usual.
 */
package com.garvitro.monoeye;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

public final class DialogKeyListener implements DialogInterface.OnKeyListener {
    public final MainActivity activity;

    public final AlertDialog dialog;

    public DialogKeyListener(MainActivity mainActivity, AlertDialog alertDialog) {
        this.activity = mainActivity;
        this.dialog = alertDialog;
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        this.activity.focusExitDialogButton();

        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            View button = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (button != null) {
                button.performClick();
                return true;
            }
            this.activity.exitApp();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialogInterface.dismiss();
            return true;
        }
        // All other key-downs are consumed too, so D-pad moves cannot shift focus away from the
        // button focused above.
        return true;
    }
}
