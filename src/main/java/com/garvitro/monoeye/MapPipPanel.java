/*
 * Runs a small map panel next to MainActivity's preview and HUD columns. It shows, hides and lays
 * out the panel, keeps a GPS marker and the camera in step with TelemetryState, acts on five
 * buttons, and builds an offline MapLibre style from downloaded regions and glyph files copied
 * from the assets. updateVisibility is the central step: it reads state and the split setting,
 * calls applyLayout, updateButtons and updateMapWidth, then restarts updateRunnable on the
 * main-thread handler and refreshes the location and satellite count. The fields state, mode,
 * selectedButton, panning, tracking and zoom are shared between methods and decide what each one
 * does.
 */
package com.garvitro.monoeye;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.D_2;
import org.maplibre.android.maps.H_2;
import org.maplibre.android.maps.v_2;
import org.maplibre.android.maps.renderer.MapRenderer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.Point;

import camera.ZoomLevelUpdate;
import app.font.AppUpdate;
import app.font.FontManager;

public final class MapPipPanel {
    /**
     * Application context taken in the constructor; buildStyleJson and ensureFonts use it to
     * resolve internal storage paths and assets.
     */
    public final Context appContext;
    public final TelemetryState location;
    public final OverlaySettings settings;
    public final MapDownloadManager listener;
    /**
     * Bound to the main looper; updateVisibility removes updateRunnable before posting it, so at
     * most one copy of the loop is ever queued here.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The integer passed to MapPipTask picks its job: 0 is this loop, and 1 and 2 are used by
     * loadStyleAsync and updateVisibility.
     */
    public final MapPipTask updateRunnable = new MapPipTask(this, 0);
    public ActivityCallbacks host;
    public FrameLayout container;
    public FrameLayout mapFrame;
    public View borderView;
    public LinearLayout buttonRow;
    public LinearLayout sideRow;
    public LinearLayout controlsLayout;
    public TextView counterText;
    public FrameLayout markerOverlay;
    public D_2 mapView;
    public v_2 map;
    /**
     * updateLocation and zoomBy do nothing until mapReady is true; mapDisabled also blocks
     * location and label updates and the close button.
     */
    public boolean mapReady;
    public boolean mapDisabled;
    /**
     * Set by onPanDrag and cleared when the panel closes; while it is true, updateLocation updates
     * the marker but never moves the camera.
     */
    public boolean panning;
    /**
     * The last position and bearing sent to the camera; NaN until the first move, so the first
     * fresh fix inside a region always moves the camera.
     */
    public double lastLat = Double.NaN;
    public double lastLon = Double.NaN;
    public float lastBearing = Float.NaN;
    public float density = 1f;
    /**
     * Five slots indexed as onButtonClicked reads them: 0 zoom in, 1 zoom out, 2 split toggle, 3
     * north-up toggle, 4 close.
     */
    public final TextView[] buttons = new TextView[5];
    public int selectedButton = 0;
    public PanelMode mode = PanelMode.CONTROLS;
    public SheetState state = SheetState.HIDDEN;
    /**
     * Pixel edge of the square map when not in split mode, chosen by applyLayout from whether the
     * sheet is expanded.
     */
    public int expandedSize;
    public int collapsedSize;
    /**
     * Cache for updateSatelliteLabel; the label always contains a slash, so the first call always
     * writes it.
     */
    public String lastSatelliteText = "";
    /**
     * True while the camera follows a fix inside a region; when the fix is lost, the flag makes
     * the camera jump back just once.
     */
    public boolean tracking;
    /**
     * Kept within 7..17 by zoomBy; updateLocation resets it to 14 when it drifts outside that
     * range.
     */
    public double zoom = 14.0;
    /**
     * Raw list of MapRegion bounds; while it is empty no fix counts as inside a region, so the
     * marker stays hidden.
     */
    public List regions = Collections.emptyList();

    /**
     * Stores the application context rather than the given one; the view fields stay null until
     * the caller assigns them.
     */
    public MapPipPanel(Context context, TelemetryState location, OverlaySettings settings, MapDownloadManager listener) {
        this.appContext = context.getApplicationContext();
        this.location = location;
        this.settings = settings;
        this.listener = listener;
    }

    public final void updateVisibility(boolean animate) {
        // Nothing happens until both views exist, so calling this before the views are built is a
        // no-op.
        if (controlsLayout == null || mapFrame == null) {
            return;
        }
        boolean active = state != SheetState.HIDDEN;
        boolean expanded = state == SheetState.EXPANDED;
        // Split applies only while the panel is shown; a hidden panel ignores the saved split
        // setting.
        boolean split = active && settings != null && settings.mapSplitEnabled;
        controlsLayout.setVisibility(active ? View.VISIBLE : View.GONE);
        if (buttonRow != null) {
            buttonRow.setVisibility(expanded ? View.VISIBLE : View.GONE);
        }
        if (sideRow != null) {
            // The side row is hidden only in split mode while collapsed; it shows in every other
            // shown case.
            sideRow.setVisibility((split && !expanded) ? View.GONE : View.VISIBLE);
        }
        // Layout is set first, then button sizes and styles, then the activity columns are resized
        // to 70% to match the 30% panel.
        applyLayout(split, expanded);
        updateButtons();
        updateMapWidth(split);
        if (split && container != null) {
            // Queued on the container so the task runs after the current layout work, not inside
            // this call.
            container.post(new MapPipTask(this, 2));
        }
        // Hiding stops the update loop, hides the marker, ends tracking and pauses the renderer
        // before the map view; errors during the pause are ignored.
        if (!active) {
            handler.removeCallbacks(updateRunnable);
            setMarkerVisible(false);
            tracking = false;
            if (mapView != null) {
                try {
                    MapRenderer renderer = mapView.O;
                    if (renderer != null) {
                        renderer.onPause();
                    }
                    mapView.d();
                } catch (Throwable ignored) {
                }
                return;
            }
            return;
        }
        // A missing map view is tolerated here: any failure is swallowed.
        if (animate || mapView != null) {
            try {
                mapView.c();
                MapRenderer renderer = mapView.O;
                if (renderer != null) {
                    renderer.onResume();
                }
            } catch (Throwable ignored) {
            }
        }
        // Removing before posting restarts the loop at once and stops two copies from running side
        // by side.
        handler.removeCallbacks(updateRunnable);
        handler.post(updateRunnable);
        // Refreshes the marker, camera and label right away instead of waiting for the loop's next
        // run.
        updateLocation();
        updateSatelliteLabel();
    }

    public final void updateLocation() {
        // Only runs while the panel is shown, the map is ready and not disabled; otherwise the
        // marker and camera keep their last state.
        if (isActive() && mapReady && map != null && !mapDisabled) {
            double lat = location.latitude;
            double lon = location.longitude;
            long age = System.currentTimeMillis() - location.lastGpsTime;
            // A fix counts only with valid coordinates, a positive timestamp and an age between 0
            // and 20000 ms; for example, a fix 25 s old clears the marker.
            boolean hasFix = !Double.isNaN(lat) && !Double.isNaN(lon) && location.lastGpsTime > 0 && age >= 0 && age < 20000;
            boolean inRegion = false;
            if (hasFix) {
                // Stops at the first region whose bounding box holds the point; the edges count as
                // inside.
                Iterator it = this.regions.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    MapRegion region = (MapRegion) it.next();
                    if (lon >= region.minLon && lon <= region.maxLon && lat >= region.minLat && lat <= region.maxLat) {
                        inRegion = true;
                        break;
                    }
                }
            }
            boolean visible = hasFix && inRegion;

            // Writes either an empty collection or one point into the style's GeoJSON source;
            // Point.fromLngLat takes longitude first.
            H_2 loadedStyle = this.map.c();
            if (loadedStyle != null) {
                GeoJsonSource source = (GeoJsonSource) loadedStyle.d();
                if (source != null) {
                    if (!visible) {
                        source.a(FeatureCollection.fromFeatures(new Feature[0]));
                    } else {
                        source.a(FeatureCollection.fromFeature(Feature.fromGeometry(Point.fromLngLat(lon, lat))));
                    }
                }
            }

            // While the user pans, the camera is left alone and only the marker follows the
            // region check.
            if (panning) {
                setMarkerVisible(inRegion);
                return;
            }
            // Outside every region, the first update after tracking moves the camera once to a
            // fixed coordinate, keeping the current zoom (14 if zoom is not positive) with bearing
            // 0; later updates only keep the marker hidden.
            if (!inRegion) {
                setMarkerVisible(false);
                if (this.tracking) {
                    this.tracking = false;
                    double curZoom = this.zoom > 0.0d ? this.zoom : 14.0d;
                    this.map.d(AppUpdate.toMapPosition(new CameraPosition(new LatLng(55.7512d, 37.6184d), curZoom, -1.0d, 0.0d, null)));
                    return;
                }
                return;
            }
            setMarkerVisible(true);
            this.tracking = true;
            LatLng latLng = new LatLng(lat, lon);
            // Zoom outside 7..17 falls back to 14 before the camera move.
            if (this.zoom < 7.0d || this.zoom > 17.0d) {
                this.zoom = 14.0d;
            }
            // Uses the GPS bearing unless north-up is set, which pins the bearing to 0; with no
            // settings the GPS bearing is used.
            float bearing = (this.settings == null || !this.settings.mapNorthUp) ? this.location.gpsBearing : 0.0f;
            boolean samePosition = false;
            // Skip camera moves when position and bearing barely changed.
            if (!Double.isNaN(this.lastLat)) {
                // Thresholds are in degrees: 3e-5 of latitude is about 3.3 m, so a fix that shifts
                // less than that and turns less than 3 degrees leaves the camera alone.
                samePosition = Math.abs(this.lastLat - lat) < 3.0E-5d && Math.abs(this.lastLon - lon) < 4.0E-5d;
                if (samePosition) {
                    if (Float.isNaN(this.lastBearing)) {
                        return;
                    }
                    // Wrap-aware difference: bearings 359 and 1 give da 358, folded to 2, which is
                    // under 3 and skipped; 358 and 2 give 4, which moves the camera.
                    float da = Math.abs(this.lastBearing - bearing) % 360.0f;
                    if ((da > 180.0f ? 360.0f - da : da) < 3.0f) {
                        return;
                    }
                }
            }
            // Stored only when the camera really moves, so small drifts add up against the old
            // values until they pass a threshold.
            this.lastLat = lat;
            this.lastLon = lon;
            this.lastBearing = bearing;

            v_2 m = this.map;
            double b = bearing;
            // Brings the bearing into [0, 360): for example -90 becomes 270 and 725 becomes 5.
            while (b >= 360.0d) {
                b -= 360.0d;
            }
            while (b < 0.0d) {
                b += 360.0d;
            }
            m.d(AppUpdate.toMapPosition(new CameraPosition(latLng, this.zoom, -1.0d, b, null)));
        }
    }

    public final boolean isActive() {
        return state != SheetState.HIDDEN;
    }

    public final boolean isSplit() {
        // Same test as the split flag in updateVisibility: setting on and panel not hidden.
        return settings != null && settings.mapSplitEnabled && state != SheetState.HIDDEN;
    }

    /**
     * Builds a 16sp centered label in the FontManager typeface; it is not focusable and reports
     * clicks through ModeClickListener with its index; the caller must add it to a layout.
     */
    public final TextView createButton(FrameLayout parent, String text, final int index) {
        TextView b = new TextView(parent.getContext());
        b.setText(text);
        b.setTextColor(-1);
        b.setTextSize(16.0f);
        FontManager.ensureLoaded(parent.getContext());
        b.setTypeface(FontManager.typeface);
        b.setGravity(Gravity.CENTER);
        b.setClickable(true);
        b.setFocusable(false);
        b.setOnClickListener(new ModeClickListener(this, index));
        return b;
    }

    public final void onButtonClicked() {
        // Buttons act only in the EXPANDED state; in any other state the selection is ignored.
        if (state != SheetState.EXPANDED) {
            return;
        }
        if (selectedButton == 0) {
            zoomBy(1.0d);
            return;
        }
        if (selectedButton == 1) {
            zoomBy(-1.0d);
            return;
        }
        if (selectedButton == 2) {
            if (settings != null) {
                // Flips split, saves it under "mapSplitEnabled" and re-lays out at once; the host
                // refresh below runs even when settings is null.
                settings.mapSplitEnabled ^= true;
                settings.overlayPrefs.edit().putBoolean("mapSplitEnabled", settings.mapSplitEnabled).apply();
                updateVisibility(false);
            }
            if (host != null) {
                host.activity.refreshMapState();
                return;
            }
            return;
        }
        if (selectedButton == 3) {
            if (settings != null) {
                // Flips north-up and saves it; the camera is recomputed now unless the user is
                // panning, and updateLocation may still skip the move if the bearing changes by
                // less than 3 degrees.
                settings.mapNorthUp ^= true;
                settings.overlayPrefs.edit().putBoolean("mapNorthUp", settings.mapNorthUp).apply();
                updateButtons();
                if (!panning) {
                    updateLocation();
                }
                if (host != null) {
                    host.activity.refreshMapState();
                    return;
                }
                return;
            }
            return;
        }
        // Close works only when the map is enabled and the panel is not already hidden.
        if (selectedButton == 4 && !mapDisabled && state != SheetState.HIDDEN) {
            // state is set to HIDDEN before updateVisibility so that its hide branch runs and
            // stops the loop.
            state = SheetState.HIDDEN;
            mode = PanelMode.CONTROLS;
            panning = false;
            updateVisibility(false);
            if (host != null) {
                // Closing the map also switches GPS off and clears the telemetry.
                MainActivity activity = host.activity;
                activity.locationTracker.stop();
                activity.telemetry.latitude = Double.NaN;
                activity.telemetry.longitude = Double.NaN;
                activity.telemetry.gpsSpeed = 0.0f;
                activity.telemetry.gpsBearing = 0.0f;
                activity.telemetry.satellitesInView = 0;
                activity.telemetry.satellitesUsed = 0;
                activity.telemetry.lastGpsTime = 0L;
                // postInvalidate makes the HUD redraw with the cleared telemetry.
                View hud = activity.hudView;
                if (hud != null) {
                    hud.postInvalidate();
                }
                OverlaySettings gpsSettings = activity.settings;
                if (gpsSettings != null) {
                    // Saves gpsEnabled as false so GPS stays off until it is switched on again.
                    gpsSettings.gpsEnabled = false;
                    gpsSettings.overlayPrefs.edit().putBoolean("gpsEnabled", gpsSettings.gpsEnabled).apply();
                }
                host.activity.refreshMapState();
            }
        }
    }

    /**
     * Ignored until the map is ready; the target is clamped to 7..17, so a zoom of 16.5 plus 1
     * becomes 17, and the clamped value is both stored and sent through ZoomLevelUpdate.
     */
    public final void zoomBy(double delta) {
        if (map != null && mapReady) {
            double next = zoom + delta;
            if (next < 7.0d) {
                next = 7.0d;
            }
            if (next > 17.0d) {
                next = 17.0d;
            }
            zoom = next;
            map.a(new ZoomLevelUpdate(next));
        }
    }

    public final void applyLayout(boolean split, boolean expanded) {
        int mapSize;
        // The casts below require controlsLayout to sit in a FrameLayout and mapFrame in a
        // LinearLayout; nothing happens until all three views exist.
        if (controlsLayout == null || mapFrame == null || container == null) {
            return;
        }
        // 18 dp corner margin, converted to pixels, used only in the non-split layout.
        int margin = Math.round(18.0f * density);
        FrameLayout.LayoutParams cpar = (FrameLayout.LayoutParams) controlsLayout.getLayoutParams();
        if (cpar == null) {
            cpar = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        LinearLayout.LayoutParams mpar = (LinearLayout.LayoutParams) mapFrame.getLayoutParams();
        if (mpar == null) {
            mpar = new LinearLayout.LayoutParams(expandedSize, expandedSize);
        }
        // Split makes the panel a full-height right column 30% of the container width (display
        // width if not yet measured), e.g. 1080 px gives 324 px, and the map fills the leftover
        // height through weight 1 with height 0.
        if (split) {
            int cw = container.getWidth();
            if (cw <= 0) {
                cw = container.getResources().getDisplayMetrics().widthPixels;
            }
            cpar.width = Math.max(1, Math.round(cw * 0.3f));
            cpar.height = ViewGroup.LayoutParams.MATCH_PARENT;
            cpar.gravity = Gravity.TOP | Gravity.END;
            cpar.setMargins(0, 0, 0, 0);
            controlsLayout.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL);
            controlsLayout.setPadding(0, Math.round(6.0f * density), 0, Math.round(6.0f * density));
            controlsLayout.setClipChildren(false);
            controlsLayout.setClipToPadding(false);
            mpar.width = ViewGroup.LayoutParams.MATCH_PARENT;
            mpar.height = 0;
            mpar.weight = 1.0f;
            mapFrame.setAlpha(0.92f);
            mapFrame.setClipToOutline(false);
            mapFrame.setElevation(0.0f);
            if (buttonRow != null) {
                buttonRow.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams bp = (LinearLayout.LayoutParams) buttonRow.getLayoutParams();
                if (bp != null) {
                    bp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    buttonRow.setLayoutParams(bp);
                }
            }
            if (sideRow != null) {
                sideRow.setGravity(Gravity.CENTER);
            }
        } else {
            // Non-split puts a square map at the bottom-end corner, clipped to its outline and
            // raised 8 dp; its edge is expandedSize or collapsedSize.
            if (expanded) {
                mapSize = expandedSize;
            } else {
                mapSize = collapsedSize;
            }
            cpar.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            cpar.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            cpar.gravity = Gravity.BOTTOM | Gravity.END;
            cpar.setMargins(margin, margin, margin, margin);
            controlsLayout.setGravity(Gravity.END);
            controlsLayout.setPadding(0, 0, 0, 0);
            mpar.width = mapSize;
            mpar.height = mapSize;
            mpar.weight = 0.0f;
            mapFrame.setAlpha(0.72f);
            mapFrame.setClipToOutline(true);
            mapFrame.setElevation(8.0f * density);
            if (buttonRow != null) {
                buttonRow.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
                LinearLayout.LayoutParams bp2 = (LinearLayout.LayoutParams) buttonRow.getLayoutParams();
                if (bp2 != null) {
                    bp2.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    buttonRow.setLayoutParams(bp2);
                }
            }
            if (sideRow != null) {
                sideRow.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            }
        }
        controlsLayout.setLayoutParams(cpar);
        mapFrame.setLayoutParams(mpar);
        // The outline is refreshed so clipping follows the new size, and the border is redrawn to
        // match the layout.
        mapFrame.invalidateOutline();
        updateBorder();
    }

    /**
     * Gives MainActivity's preview and HUD 70% of the parent width in split mode (e.g. 2000 px
     * gives 1400 px), or -1 otherwise; refreshMapState runs whenever a host exists, even if those
     * views are missing.
     */
    public final void updateMapWidth(boolean split) {
        if (host != null) {
            MainActivity main = host.activity;
            if (main.previewContainer != null && main.hudView != null) {
                int screen = main.getResources().getDisplayMetrics().widthPixels;
                View parent = (View) main.previewContainer.getParent();
                if (parent != null && parent.getWidth() > 0) {
                    screen = parent.getWidth();
                }
                int w = split ? Math.max(1, Math.round(screen * 0.7f)) : -1;
                MainActivity.applyColumnLayout(main.previewContainer, w);
                MainActivity.applyColumnLayout(main.hudView, w);
            }
            main.refreshMapState();
        }
    }

    /**
     * Marks the user as panning so updateLocation stops steering the camera, then scales the drag
     * by max(24, 22% of the map width in px): a 300 px map gives 66 px per unit of drag, and an 80
     * px map gives the 24 px minimum.
     */
    public final void onPanDrag(float dragX, float dragY) {
        if (map == null || !mapReady) {
            return;
        }
        panning = true;
        int w = expandedSize;
        if (mapFrame != null && mapFrame.getWidth() > 0) {
            w = mapFrame.getWidth();
        }
        float step = Math.max(24.0f, w * 0.22f);
        map.g(dragX * step, dragY * step);
    }

    public final void updateButtons() {
        String northIcon;
        String splitIcon;
        // Highlighting is shown only while expanded in CONTROLS mode.
        boolean selectable = state == SheetState.EXPANDED && mode == PanelMode.CONTROLS;
        boolean split = settings != null && settings.mapSplitEnabled;
        if (buttonRow != null) {
            float cellW = 36.0f;
            float cellH = 32.0f;
            int fontSp = 16;
            float gap = 6.0f;
            int count = buttons.length;
            // Worked example: a 1080 px container at density 3 gives availDp max(80, 108 - 6) =
            // 102; gaps 4 × 1.5 = 6; cellW (102 - 6) / 5 = 19.2, inside 15..24; needed 102 fits;
            // cellH 16.9; font 9sp.
            if (split) {
                // Fit all buttons into the side panel, which takes 30% of the width.
                int availWidth = container != null ? container.getWidth() : 0;
                if (availWidth <= 0 && container != null) {
                    availWidth = container.getResources().getDisplayMetrics().widthPixels;
                }
                float availDp = Math.max(80.0f, ((availWidth * 0.3f) / density) - 6.0f);
                gap = 1.5f;
                float totalGap = (count - 1) * 1.5f;
                cellW = (availDp - totalGap) / count;
                if (cellW > 24.0f) {
                    cellW = 24.0f;
                }
                if (cellW < 15.0f) {
                    cellW = 15.0f;
                }
                float needed = (cellW * count) + totalGap;
                // Needed when the 15 dp minimum overflows: availDp 80 gives cellW 15 and needed
                // 81, so cells and gaps shrink by 80/81.
                if (needed > availDp && needed > 0.0f) {
                    float scale = availDp / needed;
                    cellW *= scale;
                    gap *= scale;
                }
                cellH = Math.max(16.0f, cellW * 0.88f);
                fontSp = cellW < 20.0f ? 9 : 11;
            }
            int bottomPad = Math.round((split ? 3 : 6) * density);
            int sidePad = split ? Math.round(density * 1.0f) : 0;
            buttonRow.setPadding(sidePad, 0, sidePad, bottomPad);
            // Button sizes are in dp and converted with density; each button after the first gets
            // a left margin of one gap.
            for (int i = 0; i < buttons.length; i++) {
                TextView b = buttons[i];
                if (b != null) {
                    b.setTextSize(fontSp);
                    b.setPadding(0, 0, 0, 0);
                    b.setIncludeFontPadding(false);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) b.getLayoutParams();
                    if (lp == null) {
                        lp = new LinearLayout.LayoutParams(Math.round(cellW * density), Math.round(cellH * density));
                    } else {
                        lp.width = Math.round(cellW * density);
                        lp.height = Math.round(cellH * density);
                    }
                    lp.leftMargin = i > 0 ? Math.round(gap * density) : 0;
                    b.setLayoutParams(lp);
                }
            }
        }
        // A fresh background is built for each button; the selected one gets a filled color and a
        // thicker, lighter stroke.
        int i = 0;
        while (i < buttons.length) {
            TextView b = buttons[i];
            if (b != null) {
                boolean sel = selectable && i == selectedButton;
                GradientDrawable bg = new GradientDrawable();
                bg.setCornerRadius((split ? 5.0f : 8.0f) * density);
                bg.setColor(sel ? -16748976 : -870178270);
                bg.setStroke(split ? Math.round((sel ? 1.5f : 1.0f) * density) : Math.round((sel ? 2.0f : 1.0f) * density), sel ? -1 : -10066330);
                b.setBackground(bg);
                // Buttons 2 and 3 show icons that follow the current split and north-up settings.
                if (i == 2) {
                    if (split) {
                        splitIcon = "●";
                    } else {
                        splitIcon = "◫";
                    }
                    b.setText(splitIcon);
                } else if (i == 3) {
                    if (settings != null && !settings.mapNorthUp) {
                        northIcon = "↻";
                    } else {
                        northIcon = "N";
                    }
                    b.setText(northIcon);
                }
            }
            i++;
        }
        updateBorder();
    }

    public final void updateBorder() {
        int strokeWidth;
        int color;
        if (borderView == null) {
            return;
        }
        // Counts as expanded here only in the EXPANDED state with the map or panning mode in
        // front.
        boolean expanded = state == SheetState.EXPANDED && (mode == PanelMode.MAP || mode == PanelMode.PANNING);
        boolean panned = mode == PanelMode.PANNING;
        boolean split = isSplit();
        // In split mode the border shows only while the map has focus; otherwise it is removed and
        // hidden.
        if (split && !expanded) {
            borderView.setForeground(null);
            borderView.setVisibility(View.GONE);
            return;
        }
        borderView.setVisibility(View.VISIBLE);
        GradientDrawable border = new GradientDrawable();
        // Rectangle in split mode, oval otherwise.
        border.setShape(split ? GradientDrawable.RECTANGLE : GradientDrawable.OVAL);
        border.setColor(0);
        // Strokes are set in dp with a pixel floor: in split, 2.5 dp (3 while panning) and at
        // least 2 px; otherwise 2.5 or 3.5 dp when expanded, else 1.5 dp and at least 1 px.
        if (split) {
            strokeWidth = Math.max(2, Math.round((panned ? 3.0f : 2.5f) * density));
            color = panned ? -12532481 : -1;
        } else {
            strokeWidth = expanded ? Math.max(2, Math.round((panned ? 3.5f : 2.5f) * density)) : Math.max(1, Math.round(1.5f * density));
            color = panned ? -12532481 : expanded ? -1 : -855638017;
        }
        border.setStroke(strokeWidth, color);
        borderView.setForeground(border);
    }

    public final void updateSatelliteLabel() {
        if (!isActive() || counterText == null || mapDisabled) {
            return;
        }
        int used = Math.max(0, location.satellitesUsed);
        int inView = Math.max(0, location.satellitesInView);
        // Shows satellites used / in view, with negatives shown as 0; the label is only rewritten
        // when the text changes.
        String next = used + "/" + inView;
        if (next.equals(lastSatelliteText)) {
            return;
        }
        lastSatelliteText = next;
        counterText.setText(next);
    }

    /**
     * Changes visibility only when it differs, so repeated calls from the update loop cause no
     * extra layout requests.
     */
    public final void setMarkerVisible(boolean visible) {
        if (markerOverlay == null) {
            return;
        }
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (markerOverlay.getVisibility() != visibility) {
            markerOverlay.setVisibility(visibility);
        }
    }

    /**
     * Each call starts a new named thread for MapPipTask job 1.
     */
    public final void loadStyleAsync() {
        new Thread(new MapPipTask(this, 1), "monoeye-map-style").start();
    }

    /**
     * Backslashes are escaped before quotes; reversed, the backslash added for a quote would be
     * doubled. For example, a"b becomes a\"b.
     */
    public static String escapeJson(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public static String buildStyleJson(MapPipPanel panel, List regions, String fontsPath) {
        File fontsFile = new File(fontsPath);
        File fontsDir = fontsFile.getParentFile();
        String glyphDir = fontsDir != null ? fontsDir.getAbsolutePath() : fontsPath;
        String glyphsUrl = "file://" + glyphDir + "/{fontstack}/{range}.pbf";

        StringBuilder sources = new StringBuilder();
        StringBuilder layers = new StringBuilder();

        // The background layer goes first so it draws beneath every region layer, since later
        // layers draw on top.
        layers.append("{\"id\":\"background\",\"type\":\"background\",\"paint\":{\"background-color\":\"#1a2332\"}}");

        // One vector source and a fixed set of layers per downloaded region.
        for (Object o : regions) {
            MapRegion r = (MapRegion) o;
            String sourceId = "map-" + r.id;
            // Commas separate sources only from the second region on, which keeps the sources
            // object valid JSON.
            if (sources.length() > 0) sources.append(',');

            String absPath = new File(panel.appContext.getFilesDir(), "maps/" + r.fileName).getAbsolutePath();
            sources.append("\"").append(escapeJson(sourceId))
                    .append("\":{\"type\":\"vector\",\"url\":\"")
                    .append(escapeJson("mbtiles://" + absPath))
                    .append("\"}");

            // Layer entries start with a comma because the background layer always comes before
            // them.
            String prefix = ",{\"id\":\"" + escapeJson(sourceId);
            layers.append(prefix).append("-land\",\"type\":\"fill\",\"source\":\"").append(escapeJson(sourceId))
                    .append("\",\"source-layer\":\"landuse\",\"paint\":{\"fill-color\":\"#243040\",\"fill-opacity\":0.85}}");
            layers.append(prefix).append("-water\",\"type\":\"fill\",\"source\":\"").append(escapeJson(sourceId))
                    .append("\",\"source-layer\":\"water\",\"paint\":{\"fill-color\":\"#2a6ea8\"}}");
            layers.append(prefix).append("-building\",\"type\":\"fill\",\"source\":\"").append(escapeJson(sourceId))
                    .append("\",\"source-layer\":\"building\",\"paint\":{\"fill-color\":\"#4a5568\",\"fill-opacity\":0.95}}");
            layers.append(prefix).append("-roads\",\"type\":\"line\",\"source\":\"").append(escapeJson(sourceId))
                    .append("\",\"source-layer\":\"transportation\",\"paint\":{\"line-color\":\"#9aa8b8\",\"line-width\":1.1}}");
            // Major road classes are drawn again, wider and in another color, after the generic
            // road lines so they sit on top.
            layers.append(prefix).append("-major\",\"type\":\"line\",\"source\":\"").append(escapeJson(sourceId))
                    .append("\",\"source-layer\":\"transportation\",\"filter\":[\"any\",[\"==\",\"class\",\"motorway\"],[\"==\",\"class\",\"trunk\"],[\"==\",\"class\",\"primary\"],[\"==\",\"class\",\"secondary\"]],\"paint\":{\"line-color\":\"#f0d060\",\"line-width\":2.6}}");
            // Road labels prefer name:ru, then name, then ref; place labels below appear only from
            // zoom 10.
            layers.append(prefix).append("-labels\",\"type\":\"symbol\",\"source\":\"").append(escapeJson(sourceId))
                    .append("\",\"source-layer\":\"transportation_name\",\"layout\":{\"text-field\":[\"coalesce\",[\"get\",\"name:ru\"],[\"get\",\"name\"],[\"get\",\"ref\"]]")
                    .append(",\"text-font\":[\"NotoSansRegular\"],\"symbol-placement\":\"line\",\"text-size\":13,\"text-ignore-placement\":true,\"text-allow-overlap\":true},\"paint\":{\"text-color\":\"#f2f6fa\",\"text-halo-color\":\"#0d1520\",\"text-halo-width\":2}}");
            layers.append(prefix).append("-places\",\"type\":\"symbol\",\"source\":\"").append(escapeJson(sourceId))
                    .append("\",\"source-layer\":\"place\",\"minzoom\":10,\"layout\":{\"text-field\":[\"coalesce\",[\"get\",\"name:ru\"],[\"get\",\"name\"]]")
                    .append(",\"text-font\":[\"NotoSansRegular\"],\"text-size\":12,\"text-ignore-placement\":true,\"text-allow-overlap\":true},\"paint\":{\"text-color\":\"#d0e0f0\",\"text-halo-color\":\"#0d1520\",\"text-halo-width\":1.5}}");
        }

        String style = "{\"version\":8,\"name\":\"MonoEYE offline\",\"glyphs\":\"" + escapeJson(glyphsUrl) + "\",\"sources\":{"
                + sources + "},\"layers\":[" + layers + "]}";
        return new String(style.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    }

    // Copies the bundled glyph files into internal storage unless they are already there.
    public static File ensureFonts(MapPipPanel panel) throws IOException {
        // Treats the folder as ready when both the 0-255 and 1024-1279 range files exist and
        // exceed 1000 bytes; otherwise it clears the folder's files and recopies.
        File target = new File(panel.appContext.getFilesDir(), "fonts/NotoSansRegular");
        File latin = new File(target, "0-255.pbf");
        File cyrillic = new File(target, "1024-1279.pbf");
        if (latin.isFile() && latin.length() > 1000 && cyrillic.isFile() && cyrillic.length() > 1000) {
            return target;
        }
        if (target.exists()) {
            File[] oldFiles = target.listFiles();
            if (oldFiles != null) {
                for (File f : oldFiles) {
                    f.delete();
                }
            }
        } else if (!target.mkdirs()) {
            throw new IllegalStateException("mkdir fonts failed");
        }
        // Every .pbf asset in the folder is copied and other names are skipped; an empty asset
        // folder is an error.
        String[] names = panel.appContext.getAssets().list("fonts/NotoSansRegular");
        if (names == null || names.length == 0) {
            throw new IllegalStateException("no font assets in fonts/NotoSansRegular");
        }
        for (String name : names) {
            if (name == null || !name.endsWith(".pbf")) {
                continue;
            }
            InputStream in = panel.appContext.getAssets().open("fonts/NotoSansRegular/" + name);
            try {
                File dst = new File(target, name);
                OutputStream out = new FileOutputStream(dst);
                try {
                    // Streams in 16 KB chunks; the nested finally blocks close the output before
                    // the input even when a write fails.
                    byte[] buf = new byte[16384];
                    while (true) {
                        int r = in.read(buf);
                        if (r == -1) {
                            break;
                        }
                        out.write(buf, 0, r);
                    }
                    out.flush();
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        }
        // Only the Latin range is checked after copying, so a missing Cyrillic file makes the next
        // call repeat the whole copy.
        if (!latin.isFile() || latin.length() < 1000) {
            throw new IllegalStateException("font copy incomplete: " + target);
        }
        Log.i("MapPip", "fonts ready: " + target.getAbsolutePath() + " (" + names.length + " files)");
        return target;
    }
}
