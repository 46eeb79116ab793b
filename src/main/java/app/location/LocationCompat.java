/*
 * Static pass-throughs to LocationManager for GNSS status, one current GPS fix and a single
 * update. Each forwards to the platform call and delivers results to the callback it is given.
 */
package app.location;

import android.location.Criteria;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Location calls of newer API levels.
 */
public final class LocationCompat {
    public static void registerGnssStatusCallback(LocationManager manager, Executor executor, GnssStatus.Callback callback) {
        manager.registerGnssStatusCallback(executor, callback);
    }

    /** One fresh GPS fix, or null when none comes. */
    public static void getCurrentLocation(LocationManager manager, Executor executor, Consumer<Location> consumer) {
        // No cancellation signal is passed, so this request cannot be cancelled from here; the
        // executor runs the consumer.
        manager.getCurrentLocation(LocationManager.GPS_PROVIDER, null, executor, consumer);
    }

    /** One fix from the best enabled fine provider, delivered on the main thread. */
    public static void requestSingleUpdate(LocationManager manager, Executor executor, Consumer<Location> consumer) {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        // Passing true limits the choice to providers that are enabled.
        String provider = manager.getBestProvider(criteria, true);
        // When no enabled provider is found, nothing is requested and the consumer is never
        // called.
        if (provider != null) {
            // The method reference adapts the consumer to a LocationListener, and the update
            // arrives on the main Looper.
            manager.requestSingleUpdate(provider, consumer::accept, Looper.getMainLooper());
        }
    }
}
