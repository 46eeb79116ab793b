/*
 * Runnable that does one job chosen by kind; only kind 4 does anything. It gets the region's file
 * from the manager and tries each map host in turn, streaming into a part file while hashing and
 * posting progress. It then checks the digest, moves the part file into place, stores the digest
 * in overlayPrefs under a per-region key and posts completion. Every failure path deletes the part
 * file and reports through manager.reportFailure. All UI work goes through manager.handler.
 */
package app.work;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.garvitro.monoeye.ActivityCallbacks;
import com.garvitro.monoeye.DownloadTask;
import com.garvitro.monoeye.MapDownloadManager;
import com.garvitro.monoeye.MapRegion;
import com.garvitro.monoeye.MultiTaskRunnable;

/**
 * Background job chosen by kind. Kind 4 downloads a map region: the file comes from the primary map
 * host, else the mirror, into "<file>.part" with the progress shown in percent; its SHA-256 must
 * match the catalog's when the catalog gives one. The finished file replaces the old one, its
 * digest is stored and DownloadTask 2 reports it; any failure deselects the region.
 */
public final class BackgroundTask implements Runnable {
    /**
     * Hosts are tried in order and the first one that yields a digest wins; each URL is the host
     * followed by the region's file name.
     */
    public static final String[] MAP_HOSTS = {"https://download-primary.example/maps/",
            "https://download-mirror.example/maps/"};
    public final MapDownloadManager manager;
    public final MapRegion region;
    public final ActivityCallbacks callbacks;
    public final int kind;

    public BackgroundTask(MapDownloadManager manager, MapRegion region, ActivityCallbacks callbacks, int kind) {
        this.manager = manager;
        this.region = region;
        this.callbacks = callbacks;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 4: {
                File file = manager.fileFor(region);
                // The download goes to a sibling named region.fileName plus .part, so the existing
                // file is untouched until the rename.
                File part = new File(file.getParentFile(), region.fileName + ".part");
                // digest stays null unless some host finished; failure keeps only the exception of
                // the last host that failed.
                String digest = null;
                Exception failure = null;
                // Creates the folder first so the part file can be opened; the result of mkdirs is
                // not checked, and a missing folder surfaces as an IOException from download.
                file.getParentFile().mkdirs();
                for (String host : MAP_HOSTS) {
                    try {
                        // When a host fails, the next host writes the same part file from the
                        // start, since FileOutputStream truncates on open.
                        digest = download(host + region.fileName, part);
                        break;
                    } catch (IOException | NoSuchAlgorithmException e) {
                        failure = e;
                        Log.w("MapRegions", "download failed from " + host, e);
                    }
                }
                // Every host failed, so the message carries the last exception's text.
                if (digest == null) {
                    part.delete();
                    manager.reportFailure(callbacks, region, "download failed: " + failure);
                    return;
                }
                // An empty catalog digest skips the check; the comparison ignores case, while
                // download produces lower-case hex.
                if (!region.sha256.isEmpty() && !region.sha256.equalsIgnoreCase(digest)) {
                    part.delete();
                    manager.reportFailure(callbacks, region, "checksum mismatch");
                    return;
                }
                // The old file is removed before the rename; if renameTo then fails, the region is
                // left with neither file and the failure is reported.
                file.delete();
                if (!part.renameTo(file)) {
                    part.delete();
                    manager.reportFailure(callbacks, region, "cannot store " + file);
                    return;
                }
                // commit writes the preference synchronously on this thread before completion is
                // posted, so the digest is stored by the time DownloadTask 2 runs.
                manager.settings.overlayPrefs.edit().putString("mapRegionDigest." + region.id, digest).commit();
                // Posted to manager.handler, so the report runs on that handler's thread, not on
                // this one.
                manager.handler.post(new DownloadTask(callbacks, region, 2));
                return;
            }
        }
    }

    /** Writes the body of a GET to the file and returns its SHA-256 in hex. */
    public final String download(String url, File target) throws IOException, NoSuchAlgorithmException {
        HttpURLConnection connection = MapDownloadManager.open(url);
        try {
            // When the server sends no length, the catalog size is used instead; if both are
            // unknown, total stays 0 or below and progress shows 0.
            long total = connection.getContentLengthLong();
            if (total <= 0L) {
                total = region.sizeBytes;
            }
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            try {
                // Each chunk goes to the file and the digest in the same pass, so the hash covers
                // exactly the bytes written.
                byte[] buf = new byte[65536];
                long done = 0L;
                int shown = -1;
                int r;
                while ((r = in.read(buf)) != -1) {
                    out.write(buf, 0, r);
                    sha.update(buf, 0, r);
                    done += r;
                    // Capped at 100 in case more bytes arrive than total. For example, 3 000 000
                    // of 12 000 000 bytes gives 25.
                    int percent = total > 0L ? (int) Math.min(100L, done * 100L / total) : 0;
                    // Only a change of the whole percent is shown.
                    if (percent != shown) {
                        // shown starts at -1, so the first chunk always posts, even at 0 percent;
                        // one download posts at most 101 updates.
                        shown = percent;
                        manager.handler.post(new MultiTaskRunnable(region, percent, callbacks, 0));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : sha.digest()) {
                // Formatter prints a negative byte in hex as unsigned, so each byte gives two
                // lower-case digits, e.g. -1 gives ff.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } finally {
            // disconnect runs after the streams are closed, on success and failure alike.
            connection.disconnect();
        }
    }
}
