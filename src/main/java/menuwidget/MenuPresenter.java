/*
 * Holds a presenter's callback, its container view, the overflow popup and a pending show
 * runnable; showOverflowMenu does nothing here.
 */
package menuwidget;

import android.view.View;

import app.widget.PopupShowHelper;

import menu.MenuCallback;

/**
 * Action-menu presenter fragment (appcompat ActionMenuPresenter): its callback, menu view, shown
 * overflow popup and pending show (TaskRunnable kind 20, MultiTaskRunnable kind 20).
 */
public class MenuPresenter {
    public MenuCallback callback;
    public View containerView;
    public PopupShowHelper overflowPopup;
    public Runnable pendingShow;

    public void showOverflowMenu() {
    }
}
