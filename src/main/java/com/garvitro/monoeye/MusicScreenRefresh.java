package com.garvitro.monoeye;

/**
 * Yandex Music installer step on the UI thread: shows the status text, if one is given, and
 * rebuilds the music menu while that screen is open, so its first row shows the install state.
 */
public final class MusicScreenRefresh implements Runnable {
    public final ActivityCallbacks callbacks;
    /** Status line to show, or null. */
    public final String text;
    /** The installed state the installer found (the menu reads it again itself). */
    public final boolean installed;

    public MusicScreenRefresh(ActivityCallbacks callbacks, String text) {
        this.callbacks = callbacks;
        this.text = text;
        this.installed = false;
    }

    public MusicScreenRefresh(ActivityCallbacks callbacks, boolean installed) {
        this.callbacks = callbacks;
        this.text = null;
        this.installed = installed;
    }

    @Override
    public void run() {
        MainActivity activity = callbacks.activity;
        if (text != null) {
            activity.showMessage(text);
        }
        if (activity.currentScreen == ScreenMode.MUSIC) {
            activity.updateMusicMenu();
        }
    }
}
