/*
 * A one-shot UI runnable that holds the callbacks and an optional status line. run shows the line,
 * then refreshes the music menu.
 */
package com.garvitro.monoeye;

/**
 * Yandex Music installer step on the UI thread: shows the status text, if one is given, and
 * rebuilds the music menu while that screen is open, so its first row shows the install state.
 */
public final class MusicScreenRefresh implements Runnable {
    public final ActivityCallbacks callbacks;
    /** Status line to show, or null. */
    public final String text;

    public MusicScreenRefresh(ActivityCallbacks callbacks, String text) {
        this.callbacks = callbacks;
        this.text = text;
    }

    /** The installer's end: the menu reads the installed state again itself. */
    public MusicScreenRefresh(ActivityCallbacks callbacks, boolean installed) {
        this(callbacks, (String) null);
    }

    @Override
    public void run() {
        MainActivity activity = callbacks.activity;
        if (text != null) {
            activity.showMessage(text);
        }
        // The screen is checked when the task runs, so a post that lands after the user has left
        // the music screen only shows the text.
        if (activity.currentScreen == ScreenMode.MUSIC) {
            activity.updateMusicMenu();
        }
    }
}
