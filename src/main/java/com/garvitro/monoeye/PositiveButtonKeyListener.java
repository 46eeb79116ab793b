/*
 * Set as a dialog's key listener, it lets a D-pad or keyboard confirm or leave the dialog without
 * touch.
 */
package com.garvitro.monoeye;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Makes D-pad centre and Enter press the positive button, and makes Back dismiss the dialog.
 */
public final class PositiveButtonKeyListener implements DialogInterface.OnKeyListener {
    public final AlertDialog dialog;

    public PositiveButtonKeyListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        // Key-up and repeat events with other actions are not consumed.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            // Looked up each time a key is pressed. It is null when the dialog has no positive
            // button.
            android.widget.Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (button != null) {
                button.performClick();
                return true;
            }
        }
        // Enter or centre with no positive button falls through to here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialogInterface.dismiss();
        }
        // Every key-down is consumed, so other keys never reach the dialog's default handling.
        return true;
    }
}
