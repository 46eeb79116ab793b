/*
 * Focus listener shared by two callers and selected by kind. Kind 0 keeps focus on the exit
 * dialog's positive button. Any other kind forwards the event to the SearchView's t0 listener when
 * t0 is set.
 */
package com.garvitro.monoeye;

import android.view.View;

import androidx.appcompat.widget.SearchView;

public final class FocusChangeDispatcher implements View.OnFocusChangeListener {
    public final int kind;  // 0 = DialogShowListener, otherwise SearchView
    public final Object target;

    public FocusChangeDispatcher(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onFocusChange(android.view.View view, boolean hasFocus) {
        switch (kind) {
            case 0: {
                // Only a loss of focus matters. It is acted on only if the activity still shows
                // this same dialog, so a listener left over from an earlier dialog does nothing.
                if (!hasFocus) {
                    DialogShowListener listener = (DialogShowListener) target;
                    if (listener.activity.isExitDialogShowing() && listener.activity.exitDialog == listener.dialog) {
                        // Removing before posting keeps at most one refocus runnable queued, even
                        // when focus changes rapidly.
                        listener.activity.uiHandler.removeCallbacks(listener.activity.focusExitButtonRunnable);
                        listener.activity.uiHandler.post(listener.activity.focusExitButtonRunnable);
                    }
                }
                return;
            }
            default: {
                SearchView searchView = (SearchView) target;
                if (searchView.t0 != null) searchView.t0.onFocusChange(searchView, hasFocus);
                return;
            }
        }
    }
}
