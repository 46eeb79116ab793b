package com.garvitro.monoeye;

/**
 * One callback object of MainActivity that serves several roles.
 */
public final class ActivityCallbacks {
    public final MainActivity activity;

    public ActivityCallbacks(MainActivity activity) {
        this.activity = activity;
    }

    /** A map region callback; whether the region was switched off changes nothing it does. */
    public ActivityCallbacks(MainActivity activity, boolean off) {
        this(activity);
    }

    /**
     * A map region was switched off, found complete or downloaded (DownloadTask 0-2): the status
     * clears, the map panel reloads its regions and the maps screen is redrawn when shown.
     */
    public final void onServiceDone(MapRegion region) {
        activity.mapStatusText = "";
        if (activity.mapOverlay != null) {
            activity.mapOverlay.loadStyleAsync();
        }
        activity.hideMessage();
        if (activity.currentScreen == ScreenMode.MAPS) {
            activity.updateMapsList();
        }
    }
}
