/*
 * Mirrors the page player's state in a MediaSession and a media-style foreground notification.
 * update is the entry point: a JSON state with a non-empty title starts or refreshes the service,
 * and an empty title stops it. Intents with an action come from the notification buttons. Those
 * actions and the session's transport callbacks all become "toggle", "next" or "prev" and are sent
 * to the current activity's playerCommand, so the page decides what playback does. The session is
 * created once per service instance and released in onDestroy.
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
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

/** Media notification and MediaSession for the page's player; buttons reach the page through playerCommand. */
public class PlayerService extends Service {
    /**
     * Null until the first state update; a button intent that arrives while it is null makes the
     * service stop itself.
     */
    private MediaSession session;

    static void update(Context ctx, String json) {
        Intent i = new Intent(ctx, PlayerService.class);
        // parse never throws: null or invalid JSON becomes an empty object with title "", so bad
        // input stops the service. "{}" stops it, and {"title":"T"} starts it.
        if (parse(json).optString("title").isEmpty()) ctx.stopService(i);
        else ContextCompat.startForegroundService(ctx, i.putExtra("json", json));
    }

    private static JSONObject parse(String json) {
        try { return new JSONObject(json); } catch (Exception e) { return new JSONObject(); }
    }

    private static void command(String cmd) {
        MainActivity a = App.activity.get();
        // With no live activity the command is dropped.
        if (a != null) a.playerCommand(cmd);
    }

    @Override public int onStartCommand(Intent i, int flags, int id) {
        // Button intents carry an action and no JSON, so they must not rebuild the notification
        // from an empty state.
        if (i != null && i.getAction() != null) {
            command(i.getAction());
            // A button intent can create a fresh instance that has nothing to show; with no
            // session it stops at once.
            if (session == null) stopSelf();
            return START_NOT_STICKY;
        }
        // A null intent becomes parse(null), an empty object, giving title "" and playing false.
        JSONObject o = parse(i == null ? null : i.getStringExtra("json"));
        boolean playing = o.optBoolean("playing");
        if (session == null) {
            session = new MediaSession(this, "player");
            session.setCallback(new MediaSession.Callback() {
                // Play and pause both send toggle, so the page decides the resulting state.
                @Override public void onPlay() { command("toggle"); }
                @Override public void onPause() { command("toggle"); }
                @Override public void onSkipToNext() { command("next"); }
                @Override public void onSkipToPrevious() { command("prev"); }
            });
            session.setActive(true);
        }
        session.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, o.optString("title"))
            .putString(MediaMetadata.METADATA_KEY_ARTIST, o.optString("artist")).build());
        // The advertised actions let system media controls reach the callback above; the position
        // is sent as unknown, with speed 1.
        session.setPlaybackState(new PlaybackState.Builder().setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
            .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f).build());
        getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel("player", "Riproduzione", NotificationManager.IMPORTANCE_LOW));
        // The compact view shows actions 0 to 2 in the order added (prev, toggle, next); ongoing
        // follows playing, so a paused notification is not marked ongoing.
        Notification n = new Notification.Builder(this, "player").setSmallIcon(R.drawable.ic_music)
            .setContentTitle(o.optString("title")).setContentText(o.optString("artist"))
            .setContentIntent(HomeWidgets.open(this, 0, null, null))
            .addAction(action(android.R.drawable.ic_media_previous, "Precedente", "prev"))
            .addAction(playing ? action(android.R.drawable.ic_media_pause, "Pausa", "toggle")
                               : action(android.R.drawable.ic_media_play, "Riproduci", "toggle"))
            .addAction(action(android.R.drawable.ic_media_next, "Successivo", "next"))
            .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0, 1, 2))
            .setOngoing(playing).build();
        // Id 52 keeps this notification apart from the other services' notifications.
        ServiceCompat.startForeground(this, 52, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        return START_NOT_STICKY;
    }

    private Notification.Action action(int icon, String title, String cmd) {
        // Each command has its own action string and its own request code (the string's hashCode),
        // so the three PendingIntents stay separate.
        return new Notification.Action.Builder(Icon.createWithResource(this, icon), title, PendingIntent.getService(this,
            cmd.hashCode(), new Intent(this, PlayerService.class).setAction(cmd), PendingIntent.FLAG_IMMUTABLE)).build();
    }

    @Override public void onDestroy() { if (session != null) session.release(); super.onDestroy(); }

    @Override public IBinder onBind(Intent i) { return null; }
}
