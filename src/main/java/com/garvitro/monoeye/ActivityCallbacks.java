package com.garvitro.monoeye;

/**
 * One callback object of MainActivity that serves several roles.
 */
public final class ActivityCallbacks {
    public final MainActivity activity;

    public ActivityCallbacks(MainActivity activity) {
        this.activity = activity;
    }
}
