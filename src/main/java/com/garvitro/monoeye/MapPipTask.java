/*
 * Runs one MapPipPanel job chosen by taskId, working directly on the panel's handler, listener and
 * layout fields. Task 0 refreshes location and satellite label and reposts itself every second.
 * Task 1 builds the style JSON for the installed offline regions and posts it back through the
 * handler as a PostedTask. Task 2 reapplies the split layout, and task 3 refreshes once without
 * rescheduling.
 */
package com.garvitro.monoeye;

import android.util.Log;

import java.util.Collections;
import java.util.List;

import tasks.PostedTask;

/**
 * One runnable per panel job, chosen by taskId; ids above 3 only refresh the satellite label.
 */
public final class MapPipTask implements Runnable {
    public final int taskId;
    public final MapPipPanel owner;

    public MapPipTask(MapPipPanel owner, int taskId) {
        this.taskId = taskId;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (taskId) {
        case 0: {
            // Periodic refresh, repeated every second
            owner.updateLocation();
            owner.updateSatelliteLabel();
            // Reposting this same instance makes the refresh loop continue until the callback is
            // removed from the handler.
            owner.handler.postDelayed(this, 1000L);
            return;
        }
        case 1: {
            try {
                MapPipListener listener = owner.listener;
                // Without a listener the style is built for an empty region list.
                List<MapRegion> regions = listener == null
                        ? Collections.emptyList() : listener.getInstalledRegions();
                String json = MapPipPanel.buildStyleJson(owner, regions,
                        MapPipPanel.ensureFonts(owner).getAbsolutePath());
                // The JSON is applied later on the handler rather than here, and any failure while
                // loading is only logged.
                owner.handler.post(new PostedTask(this, regions, json, 3));
            } catch (Throwable t) {
                Log.e("MapPip", "failed to load offline maps", t);
            }
            return;
        }
        case 2: {
            if (!owner.mapDisabled && owner.isSplit()) {
                owner.applyLayout(true, owner.state == SheetState.EXPANDED);
                owner.updateMapWidth(true);
            }
            return;
        }
        case 3: {
            owner.updateLocation();
            owner.updateSatelliteLabel();
            return;
        }
        default: {
            owner.updateSatelliteLabel();
            return;
        }
        }
    }
}
