/*
 * Tests the map picture-in-picture panel and the offline maps screen against a local file server.
 * setUp writes a tile file and a catalog into a temporary host folder, and points the primary
 * download host at the server and the mirror at a path that serves nothing. It then starts the
 * activity and waits until the map is ready and the catalog listed. openMaps and download drive
 * the maps screen with bare key-down events, and fix builds location fixes of a chosen age for the
 * shadow LocationManager to deliver. Assertions read the panel state, camera position, style JSON,
 * saved preferences and files under the app's files directory.
 */
package com.garvitro.monoeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.maps.H_2;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Point;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import server.LocalFileServer;

/** Map picture-in-picture: the panel and its keys, following the fix, the offline style. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BehindGate.class, instrumentedPackages = "com.garvitro.monoeye.licence")
public class MapPipPanelTest {
    /**
     * Set fresh in setUp for each test: the activity, its map panel, the shadow location manager,
     * the host folder, its server, and the hex SHA-256 of the tile bytes.
     */
    MainActivity a;
    MapPipPanel p;
    ShadowLocationManager lm;
    File hosts;
    LocalFileServer server;
    String sha;

    /** The map hosts serve the catalog and the spb region from the start on. */
    @Before
    public void setUp() throws Exception {
        byte[] tiles = "tiles".getBytes(StandardCharsets.UTF_8);
        // The lowercase hex digest of the tile file becomes spb's digest in the catalog, so a
        // download of that file passes its check.
        sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(tiles));
        hosts = Files.createTempDirectory("hosts").toFile();
        new File(hosts, "maps").mkdirs();
        Files.write(new File(hosts, "maps/spb.mbtiles").toPath(), tiles);
        catalog(sha, "");
        server = new LocalFileServer(hosts);
        System.setProperty("monoeye.host.download-primary.example", server.url());
        // The mirror points at a path with no files, so here only the primary serves the catalog.
        System.setProperty("monoeye.host.download-mirror.example", server.url() + "/none");
        a = BehindGate.start();
        lm = shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE));
        p = a.mapOverlay;
        // The build loads the catalog on its own; tests begin once the catalog is listed and the
        // map is ready.
        assertTrue(Screen.idleUntil(() -> p.mapReady && !a.mapList.isEmpty(), 10000)); // the build's catalog
    }

    @After
    public void tearDown() {
        server.close();
        System.clearProperty("monoeye.host.download-primary.example");
        System.clearProperty("monoeye.host.download-mirror.example");
    }

    /** The hosts' catalog: spb with the given digest, and the given other regions. */
    void catalog(String sha256, String more) throws Exception {
        // Builds the manifest by hand: spb at 3000000 bytes with bounds lon 29.4–30.8 and lat
        // 59.6–60.2. The more string is inserted after the spb object, so it must start with a
        // comma.
        Files.write(new File(hosts, "maps/manifest.json").toPath(), ("{\"regions\":[{\"id\":\"spb\","
                + "\"name\":\"СПб\",\"section\":\"Города\",\"fileName\":\"spb.mbtiles\",\"sizeBytes\":3000000,"
                + "\"sha256\":\"" + sha256 + "\",\"minLon\":29.4,\"minLat\":59.6,\"maxLon\":30.8,\"maxLat\":60.2}"
                + more + "]}").getBytes(StandardCharsets.UTF_8));
    }

    /** MAPS from the main menu (which opens again on its last row), once the catalog is listed. */
    void openMaps(int downs) {
        // downs counts from the row the menu opens on: the first row on a fresh activity, MAPS
        // once MAPS has been opened before.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        for (int i = 0; i < downs; i++) {
            key(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // Opening MAPS starts a catalog refresh whose status line shows at once; an empty status
        // text marks its end.
        assertTrue(Screen.texts(a).contains("Оффлайн-карты · Обновление каталога…"));
        assertTrue(Screen.idleUntil(() -> a.mapStatusText.isEmpty(), 10000));
    }

    /** CENTER on MAPS: the region under the cursor (de)selected and (down)loaded; BACK ×2 to the camera. */
    void download(int regions) {
        // CENTER toggles the region under the cursor. The wait is for the panel to hold the
        // expected number of regions, and two BACKs then return to the camera.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(Screen.idleUntil(() -> p.regions.size() == regions && p.map.c().d() != null, 10000));
        key(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK);
    }

    void key(int... codes) {
        for (int code : codes) {
            // Unlike press, this sends only ACTION_DOWN and does not idle. Handlers act on the
            // down event, and posted work waits for the next tick or wait.
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        }
    }

    static Location fix(String provider, double lat, double lon, float bearing, long ageMillis) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setBearing(bearing);
        // Wall time and elapsed realtime are set back by the same age, so the fix is equally old
        // whichever clock is compared. For example, 5 × 60000 ms is five minutes.
        l.setTime(System.currentTimeMillis() - ageMillis);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageMillis * 1000000L);
        return l;
    }

    CameraPosition camera() {
        return p.map.getCameraPosition();
    }

    void tick() {
        // One second of looper time lets the fixes and GNSS status reach the panel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void rightOpensPanelStartsLocationAndCloseStopsIt() {
        // A network fix five minutes old is taken when the panel opens, which sets the latitude at
        // once.
        lm.setLastKnownLocation("network", fix("network", 59.9, 30.3, 0f, 5 * 60000L));
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(SheetState.EXPANDED, p.state);
        assertEquals(View.VISIBLE, p.controlsLayout.getVisibility());
        assertEquals(59.9, a.telemetry.latitude, 1e-9);
        // Opening the panel registers one listener each on the network and passive providers.
        assertEquals(1, lm.getLocationUpdateListeners("network").size());
        assertEquals(1, lm.getLocationUpdateListeners("passive").size());
        lm.simulateLocation(fix("gps", 59.95, 30.31, 0f, 0));
        Screen.idleUntil(() -> a.telemetry.latitude == 59.95, 2000);
        assertEquals(59.95, a.telemetry.latitude, 1e-9);
        // Opening the panel also saves GPS as on.
        assertTrue(a.settings.overlayPrefs.getBoolean("gpsEnabled", false));

        // Button 4 closes the panel and switches GPS off.
        key(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER);
        // The cursor starts on +, and LEFT moves it to the close button. Its CENTER hides the
        // panel, removes every location listener, resets the latitude to NaN and saves GPS as off.
        assertEquals(SheetState.HIDDEN, p.state);
        assertEquals(View.GONE, p.controlsLayout.getVisibility());
        assertTrue(lm.getLocationUpdateListeners().isEmpty());
        assertTrue(Double.isNaN(a.telemetry.latitude));
        assertFalse(a.settings.overlayPrefs.getBoolean("gpsEnabled", true));
    }

    @Test
    public void panelModesAndButtons() {
        // A last fix older than 15 minutes is not taken.
        lm.setLastKnownLocation("gps", fix("gps", 59.9, 30.3, 0f, 16 * 60000L));
        // Sixteen minutes is past the 15-minute limit, so opening leaves the latitude NaN.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(Double.isNaN(a.telemetry.latitude));
        // + and − zoom within 7..17.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // Trace: one + gives 15. Three more would give 18 but stop at 17. RIGHT moves to −, and
        // twelve presses from 17 would give 5 but stop at 7.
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
        // The buttons are + (0), − (1), split (2) and north-up (3). Two RIGHTs from − reach
        // north-up, whose label turns to ↻.
        assertEquals("↻", p.buttons[3].getText().toString());
        assertFalse(a.settings.overlayPrefs.getBoolean("mapNorthUp", true));
        // Split: controls take 30 % of the width, preview and HUD 70 %.
        key(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER);
        // LEFT from north-up reaches split. Worked: on a display 1280 pixels wide the controls get
        // 384 and the preview and HUD 896.
        int width = a.getResources().getDisplayMetrics().widthPixels;
        assertTrue(a.settings.overlayPrefs.getBoolean("mapSplitEnabled", false));
        assertEquals(Math.round(width * 0.3f), p.controlsLayout.getLayoutParams().width);
        assertEquals(Math.round(width * 0.7f), a.previewContainer.getLayoutParams().width);
        assertEquals(Math.round(width * 0.7f), a.hudView.getLayoutParams().width);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // A second CENTER ends the split, and the preview width returns to -1, MATCH_PARENT.
        assertEquals(-1, a.previewContainer.getLayoutParams().width);
        // DOWN: map; CENTER: panning, where the arrows move the camera; BACK, UP: controls.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(PanelMode.MAP, p.mode);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(PanelMode.PANNING, p.mode);
        double lon = camera().target.longitude;
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // In panning mode RIGHT moves the camera east, so its longitude rises.
        assertTrue(camera().target.longitude > lon);
        key(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(PanelMode.CONTROLS, p.mode);
        // UP: compact, a small map without buttons; RIGHT opens it again without a second start.
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(SheetState.COMPACT, p.state);
        assertEquals(View.GONE, p.buttonRow.getVisibility());
        assertEquals(View.VISIBLE, p.controlsLayout.getVisibility());
        // Compact keeps the controls layout visible with only the map frame, 74 wide.
        assertEquals(74, p.mapFrame.getLayoutParams().width);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(SheetState.EXPANDED, p.state);
        // Still one network listener: expanding from compact does not request updates again.
        assertEquals(1, lm.getLocationUpdateListeners("network").size());
    }

    @Test
    public void cameraFollowsTheFixInsideAnInstalledRegion() {
        openMaps(3);
        // openMaps(3) reaches MAPS from the first row of a fresh menu, and download(1) installs
        // spb as the only region.
        download(1);
        // RIGHT opens the panel; N switches north-up off; the cursor goes back to +.
        key(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT);
        // A fix inside spb's bounds (lat 59.6–60.2, lon 29.4–30.8), heading 90°.
        lm.simulateLocation(fix("gps", 59.93, 30.32, 90f, 0));
        // The builder's eighth argument is used-in-fix: true for the two GPS satellites, false for
        // the GLONASS one. The counter reads used/visible, so 2/3.
        lm.simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 1, 30f, 40f, 100f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 2, 30f, 40f, 100f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GLONASS, 3, 20f, 10f, 200f, false, false, false, false, 0f, false, 0f)
                .build());
        tick();
        assertEquals(59.93, camera().target.latitude, 1e-9);
        assertEquals(30.32, camera().target.longitude, 1e-9);
        // With north-up off, the camera bearing follows the fix's 90°.
        assertEquals(90.0, camera().bearing, 1e-9);
        assertEquals("2/3", p.counterText.getText().toString());
        assertEquals(View.VISIBLE, p.markerOverlay.getVisibility());
        GeoJsonSource marker = (GeoJsonSource) p.map.c().d();
        // The marker source holds one point, at the fix.
        Point point = (Point) marker.features.features().get(0).geometry();
        assertEquals(59.93, point.latitude(), 1e-9);

        // North-up: the camera turns to 0 at once.
        key(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(0.0, camera().bearing, 1e-9);

        // Outside every region: no marker, and the camera goes back to Moscow once.
        lm.simulateLocation(fix("gps", 55.0, 20.0, 90f, 0));
        // 55.0, 20.0 lies outside spb's bounds.
        tick();
        assertTrue(marker.features.features().isEmpty());
        assertEquals(View.GONE, p.markerOverlay.getVisibility());
        assertEquals(55.7512, camera().target.latitude, 1e-9);
    }

    @Test
    public void offlineStyleHoldsTheInstalledRegionsAndTheLocationLayers() throws Exception {
        // msk comes without size or digest and is left unselected.
        catalog(sha, ",{\"id\":\"msk\",\"name\":\"Москва\",\"section\":\"Города\",\"fileName\":"
                + "\"msk.mbtiles\",\"minLon\":37,\"minLat\":55,\"maxLon\":38,\"maxLat\":56}");
        openMaps(3);
        File msk = new File(a.getFilesDir(), "maps/msk.mbtiles"); // a file whose region is not selected
        msk.getParentFile().mkdirs();
        // The empty file sits in the maps folder, but its region is not selected, so the style
        // must not list it.
        msk.createNewFile();
        download(1);
        H_2 style = p.map.c();
        JSONObject json = new JSONObject(style.json);
        File fonts = new File(a.getFilesDir(), "fonts/NotoSansRegular");
        // Glyphs point at the fonts copied into the app's files, with the font stack and range
        // placeholders kept for the map to fill.
        assertEquals("file://" + fonts.getParent() + "/{fontstack}/{range}.pbf", json.getString("glyphs"));
        assertTrue(new File(fonts, "1024-1279.pbf").length() > 1000);
        assertEquals("mbtiles://" + new File(a.getFilesDir(), "maps/spb.mbtiles").getAbsolutePath(),
                json.getJSONObject("sources").getJSONObject("map-spb").getString("url"));
        assertFalse(json.getJSONObject("sources").has("map-msk"));
        // The two location layers come last, the circle above the halo, so they draw over every
        // region.
        assertEquals("user-location-circle", style.layers.get(style.layers.size() - 1).id);
        assertEquals("user-location-halo", style.layers.get(style.layers.size() - 2).id);
        // Not tracking: the camera is centred on the regions.
        assertEquals(59.9, camera().target.latitude, 1e-9);
        assertEquals(30.1, camera().target.longitude, 1e-9);

        // A font file cut short is copied again; with spb switched off the style has no sources.
        Files.write(new File(fonts, "0-255.pbf").toPath(), new byte[10]);
        // The menu reopens on MAPS, so no DOWNs are needed, and the CENTER in download(0)
        // deselects spb.
        openMaps(0);
        download(0);
        // The cut-short file was copied in full again when the style was rebuilt.
        assertTrue(new File(fonts, "0-255.pbf").length() > 1000);
        assertEquals(0, new JSONObject(p.map.c().json).getJSONObject("sources").length());
    }

    @Test
    public void mapsScreenListsTheCatalogDownloadsTheChosenRegionAndDeletesIt() throws Exception {
        openMaps(3);
        // 3000000 bytes show as "3 MB". [ ] marks an unselected region and [✓] a selected one.
        assertEquals(List.of("Оффлайн-карты", "— Города —", "[ ] СПб · 3 MB"), Screen.texts(a));
        // CENTER selects the region and downloads it; the list, the saved choice and the map follow.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // The preparing status appears at once, before the download runs.
        assertTrue(Screen.texts(a).contains("Оффлайн-карты · Подготовка загрузки…"));
        assertTrue(Screen.idleUntil(() -> p.regions.size() == 1, 10000));
        assertTrue(Screen.texts(a).containsAll(List.of("Оффлайн-карты", "[✓] СПб · 3 MB")));
        File file = new File(a.getFilesDir(), "maps/spb.mbtiles");
        assertEquals("tiles", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The installed file's digest is saved per region, under "mapRegionDigest." followed by
        // the region id.
        assertEquals(sha, a.settings.overlayPrefs.getString("mapRegionDigest.spb", null));
        assertEquals(Set.of("spb"), new OverlaySettings(a).selectedMapRegions);

        // DEL removes the file, a part left over, the digest and the selection.
        File part = new File(file.getParentFile(), "spb.mbtiles.part");
        part.createNewFile();
        // DEL on the selected row removes the region.
        key(KeyEvent.KEYCODE_DEL);
        assertTrue(Screen.idleUntil(() -> p.regions.isEmpty(), 10000));
        assertFalse(file.exists() || part.exists());
        assertNull(a.settings.overlayPrefs.getString("mapRegionDigest.spb", null));
        assertTrue(new OverlaySettings(a).selectedMapRegions.isEmpty());
        assertTrue(Screen.texts(a).contains("[ ] СПб · 3 MB"));
    }

    @Test
    public void mirrorsBuiltInRegionAndBadDownloads() throws Exception {
        // The primary host answers 404: the mirror serves both the catalog and the file.
        catalog("00", "");
        // The hosts swap roles: now the primary path serves nothing and the mirror is the server.
        // "00" cannot match the tile file's digest.
        System.setProperty("monoeye.host.download-mirror.example", server.url());
        System.setProperty("monoeye.host.download-primary.example", server.url() + "/none");
        openMaps(3);
        // The catalog came from the mirror, since its spb entry carries "00".
        assertEquals("00", a.mapList.get(0).sha256);
        // Its digest doesn't match: the part is dropped and the region deselected.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(Screen.idleUntil(() -> a.mapStatusText.isEmpty(), 10000));
        assertTrue(Screen.texts(a).contains("[ ] СПб · 3 MB"));
        assertFalse(new OverlaySettings(a).selectedMapRegions.contains("spb"));
        // The maps folder ends empty: the part file is not kept after the mismatch.
        assertEquals(0, new File(a.getFilesDir(), "maps").list().length);
        // No host has a catalog: the built-in region.
        System.setProperty("monoeye.host.download-mirror.example", server.url() + "/none");
        // Two BACKs return to the camera. The menu then reopens on MAPS, hence openMaps(0).
        key(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK);
        openMaps(0);
        // With both hosts serving nothing, the list falls back to a built-in region with this id.
        assertEquals("spb-lenobl", a.mapList.get(0).id);
    }
}
