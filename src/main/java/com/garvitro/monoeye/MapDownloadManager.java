/*
 * Fetches the offline map catalog once for all the callers that ask during one fetch, keeps it,
 * and answers which catalog regions are selected and fully downloaded. refreshCatalog queues a
 * holder under the waiting lock and starts a background thread only when no fetch is running.
 * applyManifest stores a fetched list, drains the queue and clears loading under the same lock,
 * then posts delivery to the main-thread handler. Region files sit under filesDir/maps. Whether a
 * file is complete rests on a digest kept in the overlay preferences under the region's id.
 */
package com.garvitro.monoeye;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.async.TaskRunnable;
import app.base64url.MultiTaskRunnable;
import com.garvitro.monoeye.licence.LicenceManager;

/**
 * The offline map catalog and the region files: fetches the catalog for the screens that wait for
 * it, knows where each region's file lives and whether it is complete, and tells the map panel
 * which regions it can draw.
 */
public final class MapDownloadManager implements MapPipListener {
    public final Context context;
    public final OverlaySettings settings;
    /**
     * Every callback this class posts goes through this main-thread handler, so holders and
     * DownloadTask run on the UI thread whatever thread calls in.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** The last catalog, empty until the first one arrives. */
    public volatile List regions = Collections.emptyList();
    /** Holders waiting for the catalog that is being fetched. */
    public final ArrayList<ActivityHolder> waiting = new ArrayList<>();
    /**
     * True from the start of a fetch until applyManifest clears it. It is read and written only
     * while holding the waiting lock, so it needs no volatile.
     */
    public boolean loading;

    public MapDownloadManager(MainActivity activity, OverlaySettings settings) {
        // Keeps the application context rather than the activity, so a long fetch holds no
        // reference to the activity's views.
        this.context = activity.getApplicationContext();
        this.settings = settings;
    }

    /**
     * Fetches the catalog on its own thread and hands it to the holder (TaskRunnable kind 14); a
     * holder that asks while a fetch runs waits for that one. Without the licence the holder gets
     * MultiTaskRunnable kind 8 instead.
     */
    public final void refreshCatalog(ActivityHolder holder) {
        // The licence check comes before queuing, so an unlicensed holder is never added to
        // waiting and never receives kind 14.
        if (!LicenceManager.get().isMonoEyePermitted(context)) {
            handler.post(new MultiTaskRunnable(8, holder));
            return;
        }
        synchronized (waiting) {
            // The holder is queued even while a fetch runs, and that fetch's result reaches it
            // too. Example: two calls in a row give one thread and two holders served.
            waiting.add(holder);
            if (loading) {
                return;
            }
            loading = true;
        }
        // The thread is started outside the lock so other callers are not blocked. loading already
        // prevents a second start.
        new Thread(new MultiTaskRunnable(9, this), "monoeye-map-catalog").start();
    }

    /** Keeps the catalog and hands it to every waiting holder on the main thread. */
    public static void applyManifest(MapDownloadManager manager, List regions) {
        // The list is stored before the queue is drained, so getInstalledRegions already sees the
        // new catalog when any holder is told. The volatile field makes the list visible across
        // threads.
        manager.regions = regions;
        ArrayList<ActivityHolder> holders;
        synchronized (manager.waiting) {
            // A copy is taken, so the posted task iterates a list that later refreshCatalog calls
            // cannot change. A holder that arrives after the clear starts a new fetch.
            holders = new ArrayList<>(manager.waiting);
            manager.waiting.clear();
            manager.loading = false;
        }
        manager.handler.post(new TaskRunnable(manager, holders, 14, false));
    }

    /**
     * Reads the catalog: {"regions":[{"id", "name", "section", "fileName", "sizeBytes", "sha256",
     * "minLon", "minLat", "maxLon", "maxLat", "includes":[ids]}]}. Section, size, digest and
     * includes may be left out.
     */
    public static List parseRegions(String json) throws JSONException {
        // A missing "regions" array, or a region without id, name, fileName or any of its four
        // bounds, throws JSONException, and no partial list is returned.
        JSONArray array = new JSONObject(json).getJSONArray("regions");
        ArrayList<MapRegion> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            ArrayList<String> includes = new ArrayList<>();
            JSONArray included = o.optJSONArray("includes");
            if (included != null) {
                for (int j = 0; j < included.length(); j++) {
                    includes.add(included.getString(j));
                }
            }
            // Absent optional keys give "" for section and sha256 and 0 for sizeBytes. An empty
            // sha256 later means there is no digest to match.
            result.add(new MapRegion(o.getString("id"), o.getString("name"), o.optString("section", ""),
                    o.getString("fileName"), o.optLong("sizeBytes", 0L), o.optString("sha256", ""),
                    o.getDouble("minLon"), o.getDouble("minLat"), o.getDouble("maxLon"), o.getDouble("maxLat"),
                    includes));
        }
        return result;
    }

    /** The body of a GET as text. */
    public static String httpGet(String url) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Reads in 8 KB chunks until the end of the stream and decodes only once at the
                // end, so a UTF-8 character split across two chunks stays whole.
                byte[] buf = new byte[8192];
                int r;
                while ((r = in.read(buf)) != -1) {
                    out.write(buf, 0, r);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The URL to reach: the system property "monoeye.host.<host>" (such as http://127.0.0.1:8080),
     * when set, takes the place of the URL's scheme and host.
     */
    public static URL localUrl(String url) throws IOException {
        URI uri = URI.create(url);
        String local = System.getProperty("monoeye.host." + uri.getHost());
        // Example: with the property for the URL's host set to a base, a URL whose path is
        // /maps/a.json is fetched from that base plus /maps/a.json. Only the raw path is appended,
        // so any query string is left out.
        return new URL(local == null ? url : local + uri.getRawPath());
    }

    /** Opens a GET, at localUrl, that answered 200. */
    public static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) localUrl(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // getResponseCode sends the request, so both timeouts must be set before it. Any other
        // final status, such as 204 or 404, disconnects and becomes an IOException.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection;
    }

    public final File fileFor(MapRegion region) {
        // The path depends only on fileName, so two regions with the same fileName share one file.
        return new File(context.getFilesDir(), "maps/" + region.fileName);
    }

    /**
     * A region is complete when its file is there and a digest was stored for it after the
     * download, equal to the catalog's when the catalog gives one.
     */
    public final boolean isComplete(MapRegion region) {
        // Example: the file is present, the stored digest is "ab" and the catalog's is "AB", so
        // the region is complete because the match ignores case. An empty catalog digest accepts
        // any stored one, but no stored digest at all means not complete.
        String digest = settings.overlayPrefs.getString("mapRegionDigest." + region.id, null);
        return fileFor(region).isFile() && digest != null
                && (region.sha256.isEmpty() || region.sha256.equalsIgnoreCase(digest));
    }

    /** A failed selection or download: the region is deselected on the main thread (DownloadTask). */
    public final void reportFailure(ActivityCallbacks callbacks, MapRegion region, String message) {
        Log.w("MapRegions", "region " + region.id + ": " + message);
        // Only the log line runs on the calling thread and the deselection is posted, so a
        // download thread can call this.
        handler.post(new DownloadTask(callbacks, region, message));
    }

    /** The selected regions of the catalog whose files are complete. */
    @Override
    public final List<MapRegion> getInstalledRegions() {
        ArrayList<MapRegion> installed = new ArrayList<>();
        // The volatile field is read once for the loop, so a catalog swapped in meanwhile does not
        // change this pass. Before the first catalog arrives, the result is empty.
        for (MapRegion region : (List<MapRegion>) regions) {
            if (settings.selectedMapRegions.contains(region.id) && isComplete(region)) {
                installed.add(region);
            }
        }
        return installed;
    }
}
