package com.landalio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;

import fi.iki.elonen.NanoHTTPD;

/** Foreground service running the local HTTP server on 127.0.0.1 that serves the web interface from the assets. */
public class DownloadService extends Service {
    private NanoHTTPD server;

    @Override public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel("server", "Servizio", NotificationManager.IMPORTANCE_MIN));
        Notification n = new Notification.Builder(this, "server").setSmallIcon(R.drawable.ic_music)
            .setContentTitle("App attiva").setOngoing(true).build();
        // Notification id 1, on a minimum-importance channel, keeps the service in the foreground
        // while the server runs.
        ServiceCompat.startForeground(this, 1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        server = new NanoHTTPD("127.0.0.1", 0) {
            @Override public Response serve(IHTTPSession s) {
                // Example: "/css/a.css" opens the asset "css/a.css", and "/" opens "index.html";
                // any failure to open the asset returns a 404.
                String path = s.getUri().equals("/") ? "index.html" : s.getUri().substring(1);
                try { return newChunkedResponse(Response.Status.OK, getMimeTypeForFile(path), getAssets().open(path)); }
                catch (Exception e) { return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "404"); }
            }
        };
        // If start fails, App.port is not updated and only the toast reports the problem.
        try { server.start(); App.port = server.getListeningPort(); }
        catch (Exception e) { App.toast("Server locale non avviato"); }
    }

    /**
     * START_STICKY lets the system recreate the service after it is killed; onCreate then runs
     * again and starts a new server on a new port.
     */
    @Override public int onStartCommand(Intent i, int flags, int id) { return START_STICKY; }

    @Override public void onDestroy() { server.stop(); App.port = 0; super.onDestroy(); }

    @Override public IBinder onBind(Intent i) { return null; }
}
