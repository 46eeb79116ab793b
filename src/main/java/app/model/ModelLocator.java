/*
 * Static file helpers for installing a speech model. They check whether the model folder under
 * filesDir holds its acoustic model file, stream a URL into a file, hash a file with SHA-256,
 * unpack a zip and delete trees. They share no state, and each one passes its I/O errors to the
 * caller. copy is the one stream loop that download and unzip share.
 */
package app.model;

import android.content.Context;

import com.garvitro.monoeye.ModelDownloadCallback;
import com.garvitro.monoeye.MapDownloadManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File steps of the Vosk model provisioning (TaskRunnable kind 16): where the installed model
 * lives, download, SHA-256, unzip and delete.
 */
public abstract class ModelLocator {

    /** Runs each task at once on the calling thread. */
    public static app.exec.TaskExecutor directExecutor() {
        // Each submitted Runnable runs synchronously inside the call, so its work is done and its
        // exceptions surface before the call returns.
        return Runnable::run;
    }

    /** The model folder filesDir/models/vosk-model-small-ru-0.22, or null while it lacks am/final.mdl. */
    public static File findInstalledModel(Context context) {
        File model = new File(new File(context.getFilesDir(), "models"), "vosk-model-small-ru-0.22");
        // The one file am/final.mdl stands for a complete install; a folder without it, such as
        // after an interrupted unzip, reads as not installed.
        return new File(model, "am/final.mdl").isFile() ? model : null;
    }

    /** GETs url into target through MapDownloadManager.open (any status other than 200 throws). */
    public static void download(File target, String url, ModelDownloadCallback callback) throws IOException {
        HttpURLConnection connection = MapDownloadManager.open(url);
        // Both streams close before disconnect runs in the finally block; if copying fails, the
        // partial file is left in place.
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
        } finally {
            connection.disconnect();
        }
    }

    /** Lower-case hex SHA-256 of the file. */
    public static String checksum(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) digest.update(buf, 0, n);
        }
        StringBuilder sb = new StringBuilder();
        // Masking with 0xFF keeps negative bytes to two hex digits, so a 32-byte digest gives 64
        // characters.
        for (byte b : digest.digest()) sb.append(String.format("%02x", b & 0xFF));
        return sb.toString();
    }

    /** Deletes a file or a whole folder; a missing path is fine. */
    public static void deleteRecursively(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        // Children are deleted first because File.delete does not remove a non-empty folder.
        // Failed deletes are not reported.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        file.delete();
    }

    /** Unpacks every entry of the zip under dir. */
    public static void unzip(File zip, File dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)))) {
            ZipEntry entry;
            // Entries are read in stream order; the ZipInputStream yields the current entry's
            // bytes until the next getNextEntry.
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                // Directory entries only create folders. File entries also create their parent
                // folders, since a zip need not list a folder before its contents.
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    // copy reads only up to the end of the current entry; the inner try closes the
                    // per-entry file, not the zip stream.
                    copy(in, os);
                }
            }
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        // 64 KiB buffer. The loop ends when read returns -1, and neither stream is closed here.
        byte[] buf = new byte[64 * 1024];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
    }
}
