package com.garvitro.monoeye;

import android.view.View;

import androidx.appcompat.widget.SearchView;

/**
 * Shared focus listener. kind decides which type target is cast to, so a mismatched target throws
 * ClassCastException.
 */
public final class FocusChangeDispatcher implements View.OnFocusChangeListener {
    public final int kind;  // 0 = DialogShowListener, otherwise SearchView
    public final Object target;

    public FocusChangeDispatcher(final int k, final Object t) {
        kind = k;
        target = t;
    }

    @Override
    public final void onFocusChange(android.view.View v, boolean f) {
        switch (kind) {
            case 0: {
                // Acts only on focus loss, and only while this dialog is still the activity's
                // showing exit dialog.
                if (!f) {
                    DialogShowListener d = (DialogShowListener) target;
                    if (d.activity.isExitDialogShowing() && d.activity.exitDialog == d.dialog) {
                        d.activity.uiHandler.removeCallbacks(d.activity.hideMessageRunnable);
                        d.activity.uiHandler.post(d.activity.hideMessageRunnable);
                    }
                }
                return;
            }
            default: {
                SearchView sv = (SearchView) target;
                // Forwards the event with the SearchView as the view, but only when t0 is set.
                if (sv.t0 != null) sv.t0.onFocusChange(sv, f);
                return;
            }
        }
    }
}
