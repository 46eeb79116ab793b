package org.maplibre.android.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.ArrayList;

import org.maplibre.android.maps.renderer.MapRenderer;

/**
 * Stand-in for MapLibre's MapView: a plain view in the options' load colour. Its
 * map (K) is made on the main thread after the constructor returns and handed to the callbacks
 * queued in H.a; O is its renderer. a() is onDestroy, b() onLowMemory, c() onStart, d() onStop.
 */
public class D_2 extends FrameLayout {
    public final w_2 options;
    public final MapCallback H = new MapCallback(this);
    public final MapRenderer O = new MapRenderer();
    public v_2 K;
    public boolean started;
    public boolean destroyed;

    public D_2(Context context, w_2 options) {
        super(context);
        this.options = options;
        setBackgroundColor(options.I);
        new Handler(Looper.getMainLooper()).post(H);
    }

    public void a() {
        destroyed = true;
        H.a.clear();
    }

    /** Nothing is cached, so there is nothing to free. */
    public void b() {
    }

    public void c() {
        started = true;
    }

    public void d() {
        started = false;
    }

    /** Makes the map and calls the queued ready callbacks, each once. */
    public static final class MapCallback implements Runnable {
        public final ArrayList<OnMapReadyCallback> a = new ArrayList<>();
        public final D_2 view;

        public MapCallback(D_2 view) {
            this.view = view;
        }

        @Override
        public void run() {
            if (view.destroyed) {
                return;
            }
            if (view.K == null) {
                view.K = new v_2(view.options);
            }
            ArrayList<OnMapReadyCallback> ready = new ArrayList<>(a);
            a.clear();
            for (OnMapReadyCallback callback : ready) {
                callback.a(view.K);
            }
        }
    }
}
