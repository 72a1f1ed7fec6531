/*
 * Copies files into shared storage: a downloaded audio file into the ringtone library, text or
 * bytes into Downloads, and a list of files into a folder picked through the Storage Access
 * Framework. On API 29 and later, ringtone and Downloads writes insert a MediaStore row with a
 * relative path and stream into it. Older releases write straight to the public directory and then
 * ask the media scanner to index the file. Failures come back as result strings or a null uri
 * rather than as exceptions. copy is the shared byte pump, and scan turns the scanner's callback
 * into a blocking call.
 */
package com.landalio.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Media-store helpers: ringtone install, Downloads export, SAF tree copies. */
final class Media {

    private Media() {
    }

    /** Sets a downloaded file as the system ringtone. Returns "ok", "perm" (needs WRITE_SETTINGS — settings page is
     * opened) or "err". The file is copied into the ringtones library first. */
    static String ringtone(Context ctx, String path, String title) {
        try {
            File src = new File(path);
            // A missing or non-regular source file returns "err" before any permission check.
            if (!src.isFile()) return "err";
            // Without the write-settings grant, the settings page opens and "perm" is returned;
            // the caller has to call again once the user has granted it.
            if (!Settings.System.canWrite(ctx)) {
                ctx.startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + ctx.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return "perm";
            }
            String name = src.getName();
            String low = name.toLowerCase();
            // The type comes from the lowercased extension, so "song.OPUS" maps to audio/ogg; any
            // other extension is treated as audio/mpeg.
            String mime = low.endsWith(".m4a") ? "audio/mp4" : low.endsWith(".opus") ? "audio/ogg"
                    : low.endsWith(".flac") ? "audio/flac" : "audio/mpeg";
            ContentValues v = new ContentValues();
            // A null or empty title falls back to the file name.
            v.put(MediaStore.MediaColumns.TITLE, title != null && !title.isEmpty() ? title : name);
            v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            v.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            v.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= 29) {
                v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                v.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES);
                // On API 29+, the row is created on the primary external volume under Ringtones
                // already flagged as a ringtone, then the bytes are streamed into it.
                uri = ctx.getContentResolver().insert(MediaStore.Audio.Media.getContentUri("external_primary"), v);
                if (uri == null) return "err";
                try (InputStream in = new FileInputStream(src);
                     OutputStream out = ctx.getContentResolver().openOutputStream(uri)) {
                    copy(in, out);
                }
            } else {
                // Before API 29, a file with the same name in the public Ringtones folder is
                // truncated and overwritten by FileOutputStream.
                File ringDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
                //noinspection ResultOfMethodCallIgnored
                ringDir.mkdirs();
                File dst = new File(ringDir, name);
                try (InputStream in = new FileInputStream(src);
                     OutputStream out = new FileOutputStream(dst)) {
                    copy(in, out);
                }
                // The scanner supplies the content uri, and the update then applies the ringtone
                // columns to the scanned row.
                uri = scan(ctx, dst.getPath());
                if (uri == null) return "err";
                ctx.getContentResolver().update(uri, v, null, null);
            }
            RingtoneManager.setActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE, uri);
            return "ok";
        } catch (Exception e) {
            return "err";
        }
    }

    /** Writes `data` to public Downloads and returns its uri (null on failure). */
    static Uri saveDownload(Context c, String name, String data) {
        try {
            // Text is always written as UTF-8 bytes.
            byte[] bytes = data.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                android.content.ContentValues v = new android.content.ContentValues();
                v.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, name);
                v.put(android.provider.MediaStore.MediaColumns.MIME_TYPE,
                        name.endsWith(".csv") ? "text/csv" : "application/json");
                v.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH,
                        android.os.Environment.DIRECTORY_DOWNLOADS);
                android.net.Uri uri = c.getContentResolver().insert(
                        android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                if (uri == null) return null;
                try (java.io.OutputStream os = c.getContentResolver().openOutputStream(uri)) {
                    os.write(bytes);
                }
                return uri;
            }
            // Before API 29, the file is written directly into public Downloads, and a same-named
            // file is overwritten.
            java.io.File dir = android.os.Environment.getExternalStoragePublicDirectory(
                    android.os.Environment.DIRECTORY_DOWNLOADS);
            java.io.File f = new java.io.File(dir, name);
            try (java.io.OutputStream os = new java.io.FileOutputStream(f)) {
                os.write(bytes);
            }
            // This scan is not awaited, unlike the ringtone path, so the returned uri does not
            // depend on the scanner finishing.
            android.media.MediaScannerConnection.scanFile(c, new String[]{f.getPath()}, null, null);
            // The returned uri is a FileProvider uri under the package name plus ".files"; if
            // getUriForFile throws, the catch returns null.
            return androidx.core.content.FileProvider.getUriForFile(c, c.getPackageName() + ".files", f);
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes `bytes` into public Downloads; returns its uri (null on failure). */
    static Uri saveBytes(Context c, String name, String mime, byte[] bytes) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                android.content.ContentValues v = new android.content.ContentValues();
                v.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, name);
                v.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, mime);
                v.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH,
                        android.os.Environment.DIRECTORY_DOWNLOADS);
                android.net.Uri uri = c.getContentResolver().insert(
                        android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                if (uri == null) return null;
                try (java.io.OutputStream os = c.getContentResolver().openOutputStream(uri)) {
                    os.write(bytes);
                }
                return uri;
            }
            java.io.File dir = android.os.Environment.getExternalStoragePublicDirectory(
                    android.os.Environment.DIRECTORY_DOWNLOADS);
            java.io.File f = new java.io.File(dir, name);
            try (java.io.OutputStream os = new java.io.FileOutputStream(f)) {
                os.write(bytes);
            }
            android.media.MediaScannerConnection.scanFile(c, new String[]{f.getPath()}, null, null);
            return androidx.core.content.FileProvider.getUriForFile(c, c.getPackageName() + ".files", f);
        } catch (Exception e) {
            return null;
        }
    }

    /** Copies `paths` into a SAF tree folder. Skips files already present with the same size and overwrites
     * one of another size, e.g. an earlier partial copy.
     * Returns [count of files copied or already present, last error or null]. */
    static String[] copyToTree(Context ctx, Uri treeUri, String[] paths) {
        int copied = 0;
        String err = null;
        DocumentFile root = DocumentFile.fromTreeUri(ctx, treeUri);
        // An unreadable or unwritable tree returns a zero count with a message and copies nothing.
        if (root == null || !root.canWrite()) return new String[]{"0", "cartella non scrivibile"};
        for (String p : paths) {
            File src = new File(p);
            // Paths that are not regular files are skipped without counting or recording an error.
            if (!src.isFile()) continue;
            String name = src.getName();
            String low = name.toLowerCase();
            String mime = low.endsWith(".mp3") ? "audio/mpeg" : low.endsWith(".m4a") ? "audio/mp4"
                    : low.endsWith(".flac") ? "audio/flac" : low.endsWith(".opus") ? "audio/ogg"
                    : low.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
            try {
                // Matching is by name and byte length only. For example, with three paths where
                // one is already present at the same size, one copies and one fails, the result is
                // ["2", that failure's message].
                DocumentFile existing = root.findFile(name);
                if (existing != null && existing.length() == src.length()) {
                    copied++;
                    continue;
                }
                // A same-named file of another size is reused and opened in "wt" mode, which
                // truncates it, so the new bytes replace it rather than being appended.
                DocumentFile dst = existing != null ? existing : root.createFile(mime, name);
                if (dst == null) {
                    // Processing continues after a failure, and err keeps only the most recent
                    // message.
                    err = "impossibile creare " + name;
                    continue;
                }
                try (InputStream in = new FileInputStream(src);
                     OutputStream out = ctx.getContentResolver().openOutputStream(dst.getUri(), "wt")) {
                    copy(in, out);
                }
                copied++;
            } catch (Exception e) {
                // getMessage can be null, so a failure can leave err null.
                err = e.getMessage();
            }
        }
        return new String[]{String.valueOf(copied), err};
    }

    private static Uri scan(Context ctx, String path) throws InterruptedException {
        // A one-slot array lets the callback lambda hand the uri back, because a lambda cannot
        // assign a local variable.
        final Uri[] out = new Uri[1];
        final CountDownLatch latch = new CountDownLatch(1);
        MediaScannerConnection.scanFile(ctx, new String[]{path}, null, (p, uri) -> {
            out[0] = uri;
            latch.countDown();
        });
        // This blocks the calling thread for up to 15 seconds; on timeout, or if the scan reports
        // no uri, null is returned and ringtone answers "err".
        latch.await(15, TimeUnit.SECONDS);
        return out[0];
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Data moves in 64 KiB chunks until read reports no more bytes; neither stream is closed
        // here, because callers close both with try-with-resources.
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }
}
