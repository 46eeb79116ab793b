/*
 * When the dialog appears, makes its positive button focusable, including in touch mode, and moves
 * focus to it; a dialog without a positive button is left as it is.
 */
package com.garvitro.monoeye;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class FocusButtonOnShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;

    public FocusButtonOnShowListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        android.widget.Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (button != null) {
            button.setFocusable(true);
            button.setFocusableInTouchMode(true);
            button.requestFocus();
        }
    }
}
