/*
 * Keeps a microphone-typed foreground service alive, with an ongoing notification, while the
 * assistant listens. Other code uses start and stop. The notification's single action sends an
 * "off" intent back to this same service, which notifies MainActivity.inst when it is set and then
 * stops itself.
 */
package com.landalio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/** Foreground service (microphone) while the voice assistant listens; "Spegni" turns the assistant off. */
public class AssistantService extends Service {
    static void start(Context ctx) { ContextCompat.startForegroundService(ctx, new Intent(ctx, AssistantService.class)); }

    static void stop(Context ctx) { ctx.stopService(new Intent(ctx, AssistantService.class)); }

    @Override public int onStartCommand(Intent i, int flags, int id) {
        // Only the notification button below sends the "off" action; any other intent, including a
        // null one, posts the notification again.
        if (i != null && "off".equals(i.getAction())) {
            if (MainActivity.inst != null) MainActivity.inst.assistantOffFromNotification();
            stopSelf();
            return START_NOT_STICKY;
        }
        getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel("assistant", "Assistente", NotificationManager.IMPORTANCE_LOW));
        // The "off" action on an intent aimed at this service is what separates a button tap from
        // a normal start.
        PendingIntent off = PendingIntent.getService(this, 1, new Intent(this, AssistantService.class).setAction("off"),
            PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, "assistant").setSmallIcon(R.drawable.ic_music)
            .setContentTitle("Assistente in ascolto").setOngoing(true)
            .addAction(new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_music), "Spegni", off).build())
            .build();
        // Id 54 differs from the ids used by the other foreground services (1 and 52) and by the
        // morning report (53), so none of them replaces another.
        ServiceCompat.startForeground(this, 54, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent i) { return null; }
}
