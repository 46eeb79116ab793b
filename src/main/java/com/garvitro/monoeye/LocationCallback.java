package com.garvitro.monoeye;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

/**
 * GPS for the map and the HUD: location updates from the providers it is asked for and the GNSS
 * satellite counts, written into the telemetry; after each it runs onFix or onStatus. The full
 * HUD's build creates it; the map panel starts it when it opens and stops it when it closes.
 */
public final class LocationCallback extends GnssStatus.Callback implements LocationListener {
    public final Context context;
    public final TelemetryState state;
    public final Runnable onFix;
    public final Runnable onStatus;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final GnssStatus.Callback gnssCallback = this;
    public LocationManager locationManager;
    public boolean gnssRegistered;

    public LocationCallback(Context context, TelemetryState state, Runnable onFix,
                            Runnable onStatus) {
        this.context = context;
        this.state = state;
        this.onFix = onFix;
        this.onStatus = onStatus;
    }

    /** Asks a provider for updates every second; a provider the device lacks is skipped. */
    public final void requestUpdates(String provider) {
        try {
            locationManager.requestLocationUpdates(provider, 1000L, 0.0f, this, Looper.getMainLooper());
        } catch (IllegalArgumentException | SecurityException ignored) {
        }
    }

    /**
     * A fix: its position, its speed in km/h and its course when it has them. lastGpsTime is the
     * time of arrival, which the map and the HUD use to tell a live position from a stale one.
     */
    public final void onLocation(Location location) {
        if (location == null) {
            return;
        }
        state.latitude = location.getLatitude();
        state.longitude = location.getLongitude();
        if (location.hasSpeed()) {
            state.gpsSpeed = location.getSpeed() * 3.6f;
        }
        if (location.hasBearing()) {
            state.gpsBearing = location.getBearing();
        }
        state.lastGpsTime = System.currentTimeMillis();
        onFix.run();
    }

    @Override
    public final void onLocationChanged(Location location) {
        onLocation(location);
    }

    @Override
    public final void onSatelliteStatusChanged(GnssStatus status) {
        int used = 0;
        for (int i = 0; i < status.getSatelliteCount(); i++) {
            if (status.usedInFix(i)) {
                used++;
            }
        }
        state.satellitesUsed = used;
        state.satellitesInView = status.getSatelliteCount();
        onStatus.run();
    }

    /** Ends the updates and the GNSS callback. */
    public final void stop() {
        if (locationManager == null) {
            return;
        }
        locationManager.removeUpdates(this);
        if (gnssRegistered) {
            locationManager.unregisterGnssStatusCallback(this);
            gnssRegistered = false;
        }
    }
}
