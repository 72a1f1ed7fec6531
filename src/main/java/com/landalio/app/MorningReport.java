/*
 * Schedules or cancels a daily alarm that broadcasts to this receiver. The receiver posts a
 * notification with today's date in Italian, and its tap intent, built by HomeWidgets.open,
 * carries a "speak" action and the same text. The same request code 53 is used for scheduling and
 * cancelling.
 */
package com.landalio.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Daily 7:30 alarm posting a short spoken-style morning report (notification 53, spoken when opened). */
public class MorningReport extends BroadcastReceiver {
    static void schedule(Context ctx, boolean on) {
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        // Same request code, intent and flags as when scheduling, so cancel matches the
        // PendingIntent that was scheduled.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 53, new Intent(ctx, MorningReport.class), PendingIntent.FLAG_IMMUTABLE);
        if (!on) { am.cancel(pi); return; }
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 7); c.set(Calendar.MINUTE, 30); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        // If 7:30 has already passed today, for example at 9:00, the first trigger moves to 7:30
        // tomorrow; exactly 7:30:00.000 also counts as passed.
        if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.DAY_OF_YEAR, 1);
        // Inexact repeating alarms may be shifted by the system, so the report arrives near 7:30
        // rather than exactly at it.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
    }

    @Override public void onReceive(Context ctx, Intent intent) {
        // Full weekday and month names in Italian, whatever the device locale.
        String text = "Buongiorno! Oggi è " + new SimpleDateFormat("EEEE d MMMM", Locale.ITALIAN).format(new Date()) + ".";
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("morning", "Buongiorno", NotificationManager.IMPORTANCE_DEFAULT));
        // The fixed id 53 makes each day's report replace the previous one instead of stacking.
        nm.notify(53, new Notification.Builder(ctx, "morning").setSmallIcon(R.drawable.ic_music)
            .setContentTitle("Buongiorno").setContentText(text).setContentIntent(HomeWidgets.open(ctx, 53, "speak", text)).setAutoCancel(true).build());
    }
}
