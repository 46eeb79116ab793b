/*
 * Drives the self-update. check starts a background check with a main-thread timeout,
 * fetchManifest reads the channel's manifest and resolves its APK location, and parseVersionParts
 * turns version names into comparable numbers. reportStatus carries progress text to the UI
 * thread. The class also holds statics used elsewhere: matching a device's GATT services against a
 * raw table, converting a map camera position, and formatting task-runner log lines. dialogVisible
 * is the only shared state, a plain unsynchronized static.
 */
package app.font;

import android.bluetooth.BluetoothGattService;
import android.content.Context;

import app.ble.WheelModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.async.TaskRunnable;

import com.garvitro.monoeye.ActivityCallbacks;
import com.garvitro.monoeye.DeferredAction;
import com.garvitro.monoeye.MapDownloadManager;
import com.garvitro.monoeye.StringCallback;
import com.garvitro.monoeye.UpdateChecker;
import com.garvitro.monoeye.UpdateManifest;
import com.garvitro.monoeye.licence.LicenceManager;

import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import tasks.UpdateTask;

import org.maplibre.android.camera.CameraPosition;

import map.MapPosition;

/**
 * Self-update: update check, manifest, install; also static helpers that other classes call.
 */
public final class AppUpdate {
    /** Set while the update dialog is shown; its dismiss listener clears it. */
    public static boolean dialogVisible;

    /** After this long without an answer the start goes on without the update check. */
    private static final long CHECK_TIMEOUT_MS = 10_000L;

    /**
     * Runs UpdateChecker on its own thread. Whatever the check ends in, including a timeout,
     * callbacks builds the UI once (DeferredAction mode 0); a null callbacks only reports status.
     */
    public static void check(Activity activity, StringCallback status, ActivityCallbacks callbacks) {
        // A handler of its own, so that the once-only action can clear it without touching others.
        final Handler handler = new Handler(Looper.getMainLooper());
        // One flag is handed to both the timeout task and the checker thread, and it is the only
        // state they share here.
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        // DeferredAction gets a flag of its own, separate from cancelled, which carries its
        // once-only guard.
        final DeferredAction onNoUpdate = new DeferredAction(callbacks, new AtomicBoolean(false), handler, activity);
        final UpdateTask dismissTask = new UpdateTask(cancelled, onNoUpdate, status, 1);
        // Posted before the thread starts, so the timeout is already pending whatever the checker
        // does first.
        handler.postDelayed(dismissTask, CHECK_TIMEOUT_MS);
        // The checker receives the handler and the timeout task along with the cancelled flag, so
        // it can act on the pending timeout from its own thread.
        new Thread(new UpdateChecker(activity, status, onNoUpdate, handler, dismissTask, cancelled),
                "monoeye-update-check").start();
    }

    /**
     * Reads the manifest of the licence's channel. The system property
     * monoeye.host.update.vendor.example points the check at another server (MapDownloadManager.httpGet).
     * A relative apkUrl is taken from the manifest's location.
     */
    public static UpdateManifest fetchManifest(Activity activity) throws IOException, JSONException {
        final String channel = LicenceManager.get().serverChannel(activity);
        // A null or empty channel asks for the public manifest.
        final String requested = channel == null || channel.isEmpty() ? "public" : channel;
        final String url = "https://update.vendor.example/v1/manifest?channel=" + requested;
        // The required keys versionName and apkUrl throw JSONException when absent. versionCode,
        // channel and legacy fall back to 0, the requested channel and false.
        final JSONObject json = new JSONObject(MapDownloadManager.httpGet(url));
        // new URL(base, apkUrl) keeps an absolute apkUrl as it is and resolves a relative one
        // against the manifest path, so "apk/a.apk" becomes /v1/apk/a.apk on the same host.
        return new UpdateManifest(json.getString("versionName"), json.optLong("versionCode", 0L),
                json.optString("channel", requested), json.optBoolean("legacy", false),
                new URL(new URL(url), json.getString("apkUrl")).toString());
    }

    /**
     * The numbers of a version name in order, at least three, missing ones 0: "1.4.0-beta2" gives
     * 1, 4, 0, 2.
     */
    public static int[] parseVersionParts(String version) {
        // Splitting on runs of non-digits turns "v2.10" into the groups "", "2" and "10". The
        // leading empty group is skipped below, and split drops trailing empty groups itself.
        final String[] groups = version.split("\\D+");
        // Keeps at least three slots, so "2" gives 2, 0, 0. There are never fewer slots than digit
        // groups.
        final int[] parts = new int[Math.max(3, groups.length)];
        int count = 0;
        for (String group : groups) {
            if (!group.isEmpty()) {
                try {
                    parts[count++] = Integer.parseInt(group);
                } catch (NumberFormatException tooLong) {
                    // A group too large for int, such as ten nines, counts as the largest possible
                    // part instead of failing.
                    parts[count++] = Integer.MAX_VALUE;
                }
            }
        }
        return parts;
    }

    /** Hands the text to the callback on the UI thread; a null callback drops it. */
    public static void reportStatus(Activity activity, StringCallback status, String text) {
        // The text is logged even when no callback is set.
        Log.i("AppUpdate", "status: " + text);
        if (status != null) {
            // runOnUiThread runs the task at once when already on the UI thread and queues it
            // otherwise.
            activity.runOnUiThread(new TaskRunnable(text, status, 8, false));
        }
    }

    /**
     * Finds the wheel model whose GATT layout the raw table resId lists. Each line of the table is
     * "MODEL service=characteristic,characteristic service=…"; a line matches when the device has
     * exactly those services (the generic 1800 and 1801 aside), each with the listed
     * characteristics. The first matching line wins; no match gives UNKNOWN.
     */
    public static WheelModel matchAdapter(Context context, List<BluetoothGattService> services, int resId) {
        Set<UUID> present = new HashSet<>();
        for (BluetoothGattService service : services) {
            String id = service.getUuid().toString().toLowerCase(Locale.US);
            // The generic 1800 and 1801 services are left out of the count, so table lines need
            // not list them. present is a set, so a UUID seen twice counts once.
            if (!id.startsWith("00001800-") && !id.startsWith("00001801-")) {
                present.add(service.getUuid());
            }
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(resId), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split("\\s+");
                // The service count must match exactly before any service is checked, so a device
                // with services A and B never matches a line that lists only A.
                boolean match = parts.length - 1 == present.size();
                for (int i = 1; match && i < parts.length; i++) {
                    String[] entry = parts[i].split("=");
                    UUID serviceId = UUID.fromString(entry[0]);
                    BluetoothGattService service = null;
                    // When several services share the UUID, the last one wins.
                    for (BluetoothGattService candidate : services) {
                        if (candidate.getUuid().equals(serviceId)) {
                            service = candidate;
                        }
                    }
                    match = service != null;
                    // An entry without "=" requires only that the service exists.
                    if (match && entry.length > 1) {
                        for (String characteristic : entry[1].split(",")) {
                            // &= keeps checking every listed characteristic, and any one missing
                            // makes the line fail.
                            match &= service.getCharacteristic(UUID.fromString(characteristic)) != null;
                        }
                    }
                }
                if (match) {
                    // The first matching line ends the search, and its model name must be spelled
                    // exactly as a WheelModel constant.
                    return WheelModel.valueOf(parts[0]);
                }
            }
        } catch (IOException e) {
            // A read failure gives UNKNOWN, the same as no match.
            return WheelModel.UNKNOWN;
        }
        return WheelModel.UNKNOWN;
    }

    /** MapLibre's CameraUpdateFactory.newCameraPosition: a move to every value of the position. */
    public static MapPosition toMapPosition(CameraPosition position) {
        // All five values are copied straight across, none of them adjusted.
        return new MapPosition(position.target, position.bearing, position.tilt, position.zoom, position.padding);
    }

    /**
     * Logs one step of a task-runner task at FINE, as "queue task: message" (MultiTaskRunnable kind 3).
     */
    public static void logEntry(app.concurrent.ScheduledTask task, app.concurrent.DispatchTask queue, String message) {
        // Logger.fine drops the line unless FINE is enabled for this logger.
        app.concurrent.TaskDispatcher.logger.fine(queue + " " + task + ": " + message);
    }

    /**
     * Nanoseconds as whole milliseconds, right-aligned: 1_500_000 gives "     2 ms".
     */
    public static String formatDuration(long nanos) {
        // Adding half a million rounds half up: 499_999 ns gives 0 ms and 500_000 gives 1 ms. %6d
        // pads the number to six characters.
        return String.format("%6d ms", (nanos + 500_000L) / 1_000_000L);
    }
}
