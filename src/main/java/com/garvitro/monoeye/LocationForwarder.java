/*
 * Adapts a LocationCallback to Consumer<Location>: each Location passed to accept goes straight to
 * the callback's onLocation.
 */
package com.garvitro.monoeye;

import android.location.Location;

import java.util.function.Consumer;

/** Передаёт полученную Location в LocationCallback. */
public final class LocationForwarder implements Consumer<Location> {
    public final LocationCallback target;
    public LocationForwarder(LocationCallback target) { this.target = target; }
    @Override public final void accept(Location loc) { target.onLocation(loc); }
}
