/*
 * install downloads the APK synchronously into the cache as update.apk, so it has to be called off
 * the main thread. On success it records the file in pending and, when the app is in the
 * foreground with a live activity, starts launch on the UI thread; otherwise the file stays
 * pending, as hasPending reports, until launch is called. launch first sends the user to the
 * unknown-sources setting if installs are not allowed, keeping pending for a later attempt. Once
 * the installer intent is sent, launch clears pending.
 */
package com.landalio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import androidx.core.content.FileProvider;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Downloads an update APK to the cache and hands it to the package installer, now or on the next resume. */
final class Updater {
    static volatile File pending;

    static void install(Context ctx, String url) {
        File f = new File(ctx.getCacheDir(), "update.apk");
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new java.io.IOException("HTTP " + c.getResponseCode());
            // REPLACE_EXISTING overwrites an earlier download with the same name.
            try (InputStream in = c.getInputStream()) { Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING); }
        } catch (Exception e) { pending = null; App.toast("Aggiornamento non riuscito"); return; }
        // Set only after a complete download; a failed download clears pending, so an older file
        // is not offered.
        pending = f;
        Activity a = App.activity.get();
        if (App.foreground && a != null) a.runOnUiThread(() -> launch(a));
    }

    static boolean hasPending() { return pending != null; }

    static void launch(Activity a) {
        String pkg = a.getPackageName();
        if (!a.getPackageManager().canRequestPackageInstalls()) {
            a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + pkg)));
            return;
        }
        // The FileProvider authority is the package name plus ".files"; the read grant lets the
        // installer open the content URI.
        a.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(FileProvider.getUriForFile(a, pkg + ".files", pending),
            "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        pending = null;
    }
}
