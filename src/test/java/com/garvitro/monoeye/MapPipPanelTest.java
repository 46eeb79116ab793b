package com.garvitro.monoeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.MapLibre;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.maps.D_2;
import org.maplibre.android.maps.H_2;
import org.maplibre.android.maps.w_2;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Point;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import server.LocalFileServer;

/** Map picture-in-picture: the panel and its keys, following the fix, the offline style. */
@RunWith(RobolectricTestRunner.class)
public class MapPipPanelTest {
    static final MapRegion SPB = new MapRegion("spb", "СПб", "Города", "spb.mbtiles", 0L, "",
            29.4, 59.6, 30.8, 60.2, Collections.emptyList());
    MainActivity a;
    MapPipPanel p;
    ShadowLocationManager lm;

    /** The map panel, built as MultiTaskRunnable kind 6 builds it. */
    static MapPipPanel panel(MainActivity a) {
        FrameLayout root = (FrameLayout) a.previewContainer.getParent();
        a.mapDownloader = new MapDownloadManager(a, a.settings);
        MapPipPanel p = a.mapOverlay = new MapPipPanel(a, a.dialogState, a.settings, a.mapDownloader);
        p.host = new ActivityCallbacks(a);
        MapLibre.getInstance(p.appContext);
        p.container = root;
        p.collapsedSize = 74;
        p.expandedSize = 148;
        (p.controlsLayout = new LinearLayout(a)).setOrientation(LinearLayout.VERTICAL);
        p.controlsLayout.setVisibility(View.GONE);
        p.controlsLayout.addView(p.buttonRow = new LinearLayout(a));
        String[] labels = {"+", "\u2212", "\u25eb", "N", "\u2715"};
        for (int i = 0; i < labels.length; i++) {
            p.buttonRow.addView(p.buttons[i] = p.createButton(root, labels[i], i));
        }
        p.mapFrame = new FrameLayout(a);
        w_2 options = new w_2();
        options.p = 25.5;
        p.mapFrame.addView(p.mapView = new D_2(a, options));
        p.mapFrame.addView(p.loadingOverlay = new FrameLayout(a));
        p.loadingOverlay.setVisibility(View.GONE);
        p.mapFrame.addView(p.borderView = new View(a));
        p.controlsLayout.addView(p.mapFrame, new LinearLayout.LayoutParams(148, 148));
        p.controlsLayout.addView(p.sideRow = new LinearLayout(a));
        p.sideRow.addView(p.counterText = new TextView(a));
        root.addView(p.controlsLayout, new FrameLayout.LayoutParams(-2, -2));
        p.mapView.H.a.add(new MapReadyHandler(p));
        return p;
    }

    /** A region as a finished download leaves it: its file, its digest and its selection. */
    static void install(MainActivity a, MapRegion r) throws Exception {
        File file = a.mapDownloader.fileFor(r);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        a.settings.overlayPrefs.edit().putString("mapRegionDigest." + r.id, "d").commit();
        HashSet<String> selected = new HashSet<>(a.settings.selectedMapRegions);
        selected.add(r.id);
        a.settings.saveMapRegions(selected);
    }

    @Before
    public void setUp() {
        a = BehindGate.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        lm = shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE));
        p = panel(a);
        assertTrue(Screen.idleUntil(() -> p.mapReady, 10000));
    }

    void key(int... codes) {
        for (int code : codes) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        }
    }

    static Location fix(String provider, double lat, double lon, float bearing, long ageMillis) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setBearing(bearing);
        l.setTime(System.currentTimeMillis() - ageMillis);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageMillis * 1000000L);
        return l;
    }

    CameraPosition camera() {
        return p.map.getCameraPosition();
    }

    void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /** Loads the offline style again (as the catalog, a download or DEL do) and waits for it. */
    void reloadStyle(int regions) {
        p.loadStyleAsync();
        assertTrue(Screen.idleUntil(() -> p.regions.size() == regions && p.map.c().d() != null, 10000));
    }

    @Test
    public void rightOpensPanelStartsLocationAndCloseStopsIt() {
        lm.setLastKnownLocation("network", fix("network", 59.9, 30.3, 0f, 5 * 60000L));
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(SheetState.EXPANDED, p.state);
        assertEquals(View.VISIBLE, p.controlsLayout.getVisibility());
        assertEquals(59.9, a.dialogState.latitude, 1e-9);
        assertEquals(1, lm.getLocationUpdateListeners("network").size());
        assertEquals(1, lm.getLocationUpdateListeners("passive").size());
        lm.simulateLocation(fix("gps", 59.95, 30.31, 0f, 0));
        Screen.idleUntil(() -> a.dialogState.latitude == 59.95, 2000);
        assertEquals(59.95, a.dialogState.latitude, 1e-9);
        assertTrue(a.settings.overlayPrefs.getBoolean("gpsEnabled", false));

        // Button 4 closes the panel and switches GPS off.
        key(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(SheetState.HIDDEN, p.state);
        assertEquals(View.GONE, p.controlsLayout.getVisibility());
        assertTrue(lm.getLocationUpdateListeners().isEmpty());
        assertTrue(Double.isNaN(a.dialogState.latitude));
        assertFalse(a.settings.overlayPrefs.getBoolean("gpsEnabled", true));
    }

    @Test
    public void panelModesAndButtons() {
        // A last fix older than 15 minutes is not taken.
        lm.setLastKnownLocation("gps", fix("gps", 59.9, 30.3, 0f, 16 * 60000L));
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(Double.isNaN(a.dialogState.latitude));
        // + and − zoom within 7..17.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(15.0, camera().zoom, 1e-9);
        key(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(17.0, camera().zoom, 1e-9);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        for (int i = 0; i < 12; i++) {
            key(KeyEvent.KEYCODE_DPAD_CENTER);
        }
        assertEquals(7.0, camera().zoom, 1e-9);
        // North-up off: the button shows ↻ and the choice is saved.
        key(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("↻", p.buttons[3].getText().toString());
        assertFalse(a.settings.overlayPrefs.getBoolean("mapNorthUp", true));
        // Split: controls take 30 % of the width, preview and HUD 70 %.
        key(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER);
        int width = a.getResources().getDisplayMetrics().widthPixels;
        assertTrue(a.settings.overlayPrefs.getBoolean("mapSplitEnabled", false));
        assertEquals(Math.round(width * 0.3f), p.controlsLayout.getLayoutParams().width);
        assertEquals(Math.round(width * 0.7f), a.previewContainer.getLayoutParams().width);
        assertEquals(Math.round(width * 0.7f), a.hudView.getLayoutParams().width);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(-1, a.previewContainer.getLayoutParams().width);
        // DOWN: map; CENTER: panning, where the arrows move the camera; BACK, UP: controls.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(PanelMode.MAP, p.mode);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(PanelMode.PANNING, p.mode);
        double lon = camera().target.longitude;
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(camera().target.longitude > lon);
        key(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(PanelMode.CONTROLS, p.mode);
        // UP: compact, a small map without buttons; RIGHT opens it again without a second start.
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(SheetState.COMPACT, p.state);
        assertEquals(View.GONE, p.buttonRow.getVisibility());
        assertEquals(View.VISIBLE, p.controlsLayout.getVisibility());
        assertEquals(74, p.mapFrame.getLayoutParams().width);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(SheetState.EXPANDED, p.state);
        assertEquals(1, lm.getLocationUpdateListeners("network").size());
    }

    @Test
    public void cameraFollowsTheFixInsideAnInstalledRegion() throws Exception {
        install(a, SPB);
        MapDownloadManager.applyManifest(a.mapDownloader, Collections.singletonList(SPB));
        reloadStyle(1);
        a.settings.mapNorthUp = false;
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        lm.simulateLocation(fix("gps", 59.93, 30.32, 90f, 0));
        lm.simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 1, 30f, 40f, 100f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 2, 30f, 40f, 100f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GLONASS, 3, 20f, 10f, 200f, false, false, false, false, 0f, false, 0f)
                .build());
        tick();
        assertEquals(59.93, camera().target.latitude, 1e-9);
        assertEquals(30.32, camera().target.longitude, 1e-9);
        assertEquals(90.0, camera().bearing, 1e-9);
        assertEquals("2/3", p.counterText.getText().toString());
        assertEquals(View.VISIBLE, p.loadingOverlay.getVisibility());
        GeoJsonSource marker = (GeoJsonSource) p.map.c().d();
        Point point = (Point) marker.features.features().get(0).geometry();
        assertEquals(59.93, point.latitude(), 1e-9);

        // North-up: the camera turns to 0 at once.
        key(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(0.0, camera().bearing, 1e-9);

        // Outside every region: no marker, and the camera goes back to Moscow once.
        lm.simulateLocation(fix("gps", 55.0, 20.0, 90f, 0));
        tick();
        assertTrue(marker.features.features().isEmpty());
        assertEquals(View.GONE, p.loadingOverlay.getVisibility());
        assertEquals(55.7512, camera().target.latitude, 1e-9);
    }

    @Test
    public void offlineStyleHoldsTheInstalledRegionsAndTheLocationLayers() throws Exception {
        MapRegion other = new MapRegion("msk", "Москва", "Города", "msk.mbtiles", 0L, "",
                37.0, 55.0, 38.0, 56.0, Collections.emptyList());
        install(a, SPB);
        a.mapDownloader.fileFor(other).createNewFile();
        MapDownloadManager.applyManifest(a.mapDownloader, List.of(SPB, other));
        reloadStyle(1);
        H_2 style = p.map.c();
        JSONObject json = new JSONObject(style.json);
        File fonts = new File(a.getFilesDir(), "fonts/NotoSansRegular");
        assertEquals("file://" + fonts.getParent() + "/{fontstack}/{range}.pbf", json.getString("glyphs"));
        assertTrue(new File(fonts, "1024-1279.pbf").length() > 1000);
        assertEquals("mbtiles://" + a.mapDownloader.fileFor(SPB).getAbsolutePath(),
                json.getJSONObject("sources").getJSONObject("map-spb").getString("url"));
        assertFalse(json.getJSONObject("sources").has("map-msk"));
        assertEquals("user-location-circle", style.layers.get(style.layers.size() - 1).id);
        assertEquals("user-location-halo", style.layers.get(style.layers.size() - 2).id);
        // Not tracking: the camera is centred on the regions.
        assertEquals(59.9, camera().target.latitude, 1e-9);
        assertEquals(30.1, camera().target.longitude, 1e-9);

        // A font file cut short is copied again; with no region left the style has no sources.
        Files.write(new File(fonts, "0-255.pbf").toPath(), new byte[10]);
        a.settings.saveMapRegions(new HashSet<>());
        reloadStyle(0);
        assertTrue(new File(fonts, "0-255.pbf").length() > 1000);
        assertEquals(0, new JSONObject(p.map.c().json).getJSONObject("sources").length());
    }

    /** The map hosts: a local server on a folder with the manifest and the region file. */
    static LocalFileServer hosts(File root, String manifest, byte[] tiles) throws Exception {
        new File(root, "maps").mkdirs();
        Files.write(new File(root, "maps/manifest.json").toPath(), manifest.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, "maps/spb.mbtiles").toPath(), tiles);
        LocalFileServer server = new LocalFileServer(root);
        System.setProperty("monoeye.host.download-primary.example", server.url());
        System.setProperty("monoeye.host.download-mirror.example", server.url() + "/none");
        return server;
    }

    static String manifest(String sha256) {
        return "{\"regions\":[{\"id\":\"spb\",\"name\":\"СПб\",\"section\":\"Города\",\"fileName\":"
                + "\"spb.mbtiles\",\"sizeBytes\":3000000,\"sha256\":\"" + sha256 + "\",\"minLon\":29.4,"
                + "\"minLat\":59.6,\"maxLon\":30.8,\"maxLat\":60.2}]}";
    }

    void fetchCatalog() {
        a.mapDownloader.waiting.add(new ActivityHolder(a, 1));
        new app.base64url.MultiTaskRunnable(9, a.mapDownloader).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mapsScreenCatalogDownloadAndDelete() throws Exception {
        byte[] tiles = "tiles".getBytes(StandardCharsets.UTF_8);
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(tiles));
        try (LocalFileServer server = hosts(Files.createTempDirectory("hosts").toFile(), manifest(sha), tiles)) {
            // MAPS from the main menu: behind the gate the catalog is refused.
            key(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                    KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(Screen.texts(a).contains("Оффлайн-карты · MonoEYE licence unavailable"));
            // The catalog fetch behind the check.
            fetchCatalog();
            assertTrue(Screen.texts(a).contains("[ ] СПб · 3 MB"));
            // Selecting needs the licence: refused, nothing selected or fetched.
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(a.settings.selectedMapRegions.contains("spb"));
            MapRegion spb = a.mapList.get(0);
            File file = a.mapDownloader.fileFor(spb);
            assertFalse(file.exists());

            // The download of a selected region, with its progress, then the map takes it.
            a.settings.saveMapRegions(new HashSet<>(List.of("spb")));
            new app.work.BackgroundTask(a.mapDownloader, spb, new ActivityCallbacks(a, false), 4).run();
            shadowOf(Looper.getMainLooper()).runOneTask();
            assertTrue(Screen.texts(a).contains("Оффлайн-карты · Скачивание СПб: 100%"));
            assertTrue(Screen.idleUntil(() -> p.regions.size() == 1, 10000));
            assertTrue(Screen.texts(a).contains("[✓] СПб · 3 MB"));
            assertEquals("tiles", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            assertEquals(sha, a.settings.overlayPrefs.getString("mapRegionDigest.spb", null));

            // DEL removes the file, a part left over, the digest and the selection.
            File part = new File(file.getParentFile(), "spb.mbtiles.part");
            part.createNewFile();
            key(KeyEvent.KEYCODE_DEL);
            assertTrue(Screen.idleUntil(() -> p.regions.isEmpty(), 10000));
            assertFalse(file.exists() || part.exists());
            assertNull(a.settings.overlayPrefs.getString("mapRegionDigest.spb", null));
            assertTrue(Screen.texts(a).contains("[ ] СПб · 3 MB"));
        } finally {
            System.clearProperty("monoeye.host.download-primary.example");
            System.clearProperty("monoeye.host.download-mirror.example");
        }
    }

    @Test
    public void mirrorsBuiltInRegionAndBadDownloads() throws Exception {
        File root = Files.createTempDirectory("hosts").toFile();
        try (LocalFileServer server = hosts(root, manifest("00"), new byte[] {7})) {
            // The primary host answers 404: the mirror serves both the catalog and the file.
            System.setProperty("monoeye.host.download-mirror.example", server.url());
            System.setProperty("monoeye.host.download-primary.example", server.url() + "/none");
            fetchCatalog();
            MapRegion spb = a.mapList.get(0);
            assertEquals("00", spb.sha256);
            // Its digest doesn't match: the part is dropped and the region deselected.
            a.settings.saveMapRegions(new HashSet<>(List.of("spb")));
            new app.work.BackgroundTask(a.mapDownloader, spb, new ActivityCallbacks(a, false), 4).run();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(a.settings.selectedMapRegions.contains("spb"));
            assertEquals(0, new File(a.getFilesDir(), "maps").list().length);
            // No host has a catalog: the built-in region.
            System.setProperty("monoeye.host.download-mirror.example", server.url() + "/none");
            fetchCatalog();
            assertEquals("spb-lenobl", a.mapList.get(0).id);
        } finally {
            System.clearProperty("monoeye.host.download-primary.example");
            System.clearProperty("monoeye.host.download-mirror.example");
        }
    }
}
