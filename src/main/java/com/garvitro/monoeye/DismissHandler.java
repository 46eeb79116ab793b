package com.garvitro.monoeye;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.concurrent.atomic.AtomicBoolean;

import app.font.AppUpdate;

/**
 * Dismiss listener with two roles: releasing the dialog gate and running a deferred action (mode 0),
 * or cleaning up after a MainActivity dialog (mode 1).
 */
public final class DismissHandler implements DialogInterface.OnDismissListener {
    /**
     * Set only by the constructor: 0 for the gate-and-action form, 1 for the MainActivity form.
     */
    public final int mode;
    public final Object target;
    public final Object marker;

    public DismissHandler(AtomicBoolean marker, DeferredAction target) {
        this.mode = 0;
        this.marker = marker;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.mode) {
            case 0: {
                // Allow further dialogs again, then run the deferred action unless it was already handled.
                AppUpdate.dialogVisible = false;
                // A true marker means the action was already handled elsewhere, so it is skipped.
                if (!((AtomicBoolean) this.marker).get()) {
                    ((DeferredAction) this.target).run();
                }
                return;
            }
            default: {
                // Drop any pending button-focus post and clear the cached dialog if it is the one just dismissed.
                MainActivity mainActivity = ((MainActivity) this.target);
                mainActivity.uiHandler.removeCallbacks(mainActivity.focusExitButtonRunnable);
                // Identity check: a newer exit dialog stored since then is left in place.
                if (mainActivity.exitDialog == this.marker) {
                    mainActivity.exitDialog = null;
                }
                return;
            }
        }
    }

    public DismissHandler(MainActivity target, AlertDialog marker) {
        this.mode = 1;
        this.target = target;
        this.marker = marker;
    }
}
