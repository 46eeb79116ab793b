package com.garvitro.monoeye;

/**
 * UI-thread runnable for a map region: modes 0-2 forward the region to the activity callbacks,
 * mode 3 removes the region from the settings and refreshes the maps screen.
 */
public final class DownloadTask implements Runnable {
        /**
         * Modes 0–2 report the region as done. Mode 3, and any higher value, removes it.
         */
        public final int kind;
        public final ActivityCallbacks activity;
        public final MapRegion region;

        public DownloadTask(final ActivityCallbacks activity, final MapRegion region, final int kind) {
            this.kind = kind;
            this.activity = activity;
            this.region = region;
        }

        @Override
        public final void run() {
            switch (this.kind) {
                case 0: {
                    this.activity.onServiceDone(this.region);
                    return; }
                case 1: {
                    this.activity.onServiceDone(this.region);
                    return; }
                case 2: {
                    this.activity.onServiceDone(this.region);
                    return; }
                default: {
                    // Remove the region, clear the status text and refresh the maps screen if it is shown.
                    MainActivity mainActivity = activity.activity;
                    // The region is removed by id before the screen is refreshed, so the refreshed
                    // list no longer shows it.
                    mainActivity.settings.removeMapRegion(region.id);
                    mainActivity.mapStatusText = "";
                    mainActivity.hideMessage();
                    // The list is rebuilt only while the maps screen is shown.
                    if (mainActivity.currentScreen == ScreenMode.MAPS) {
                        mainActivity.updateMapsList();
                    }
                    return;
                }
            }
        }

        /**
         * The tag is not stored. This constructor always selects removal.
         */
        public DownloadTask(final ActivityCallbacks activity, final MapRegion region, final String tag) {
            this.kind = 3;
            this.activity = activity;
            this.region = region;
        }
    }
