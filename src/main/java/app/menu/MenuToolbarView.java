/*
 * Open class holding one pending Runnable and a drawableStateChanged hook that subclasses can
 * override.
 */
package app.menu;

/**
 * Drop-down list (appcompat DropDownListView): MultiTaskRunnable kind 19 clears its pending
 * hover action and refreshes its drawable state.
 */
public class MenuToolbarView {
    public Runnable pendingAction;

    public void drawableStateChanged() {
    }
}
