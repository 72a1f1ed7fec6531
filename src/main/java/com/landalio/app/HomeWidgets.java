/*
 * Keeps one JSON blob in private preferences and builds three kinds of home-screen widgets from
 * it: a five-row track chart, a four-slot playlist list and a single-button recognize widget. save
 * stores the JSON and then calls updateAll, which rebuilds every placed widget. The nested
 * providers call the same builders when the system asks for an update, so both paths show the same
 * views. Every builder re-reads the stored JSON on each call. Every tap goes through open, which
 * builds an intent to MainActivity carrying at most one extra.
 */
package com.landalio.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

/** Home-screen widgets. Pre-rendered data (track labels + playlist names) is stored via save();
 * widget views are plain RemoteViews.
 * Tapping a widget either starts playback (`play_query` / `play_playlist` extra) or deep-links to a tab. */
public final class HomeWidgets {
    private HomeWidgets() {}

    // save("{chart:[{title,artist}],playlists:[{id,name,n}]}")
    static void save(Context ctx, String json) {
        // apply writes to disk later but updates the in-memory preferences at once, so the data
        // call inside updateAll already sees the new JSON.
        ctx.getSharedPreferences("widgets", Context.MODE_PRIVATE).edit().putString("data", json).apply();
        updateAll(ctx);
    }

    static JSONObject data(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("widgets", Context.MODE_PRIVATE);
        // A missing key and malformed JSON both give an empty object, so the builders fall back to
        // their placeholder texts.
        try { return new JSONObject(sp.getString("data", "{}")); } catch (Exception e) { return new JSONObject(); }
    }

    static void updateAll(Context ctx) {
        AppWidgetManager m = AppWidgetManager.getInstance(ctx);
        // Each provider class is rebuilt only if at least one of its widgets is placed; the
        // ternary picks the matching builder.
        for (Class<?> c : new Class[]{Chart.class, Playlists.class, Recognize.class}) {
            int[] ids = m.getAppWidgetIds(new ComponentName(ctx, c));
            if (ids.length > 0)
                m.updateAppWidget(ids, c == Chart.class ? chart(ctx) : c == Playlists.class ? playlists(ctx) : recognize(ctx));
        }
    }

    /**
     * The request code keeps PendingIntents apart: intents that differ only in extras would
     * otherwise resolve to one PendingIntent, and FLAG_UPDATE_CURRENT would let the last extra win
     * for every row. A null action gives an intent that just opens the app.
     */
    static PendingIntent open(Context ctx, int reqCode, String action, String value) {
        Intent i = new Intent(ctx, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (action != null) i.putExtra(action, value);
        return PendingIntent.getActivity(ctx, reqCode, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The chart arrays run in parallel, so index i of rows, titles and artists is the same row;
     * the widgets show at most five tracks and four playlists.
     */
    private static final int[] CHART_ROWS = {R.id.wc_r1, R.id.wc_r2, R.id.wc_r3, R.id.wc_r4, R.id.wc_r5};
    private static final int[] CHART_T = {R.id.wc_t1, R.id.wc_t2, R.id.wc_t3, R.id.wc_t4, R.id.wc_t5};
    private static final int[] CHART_A = {R.id.wc_a1, R.id.wc_a2, R.id.wc_a3, R.id.wc_a4, R.id.wc_a5};
    private static final int[] PL = {R.id.wp_p1, R.id.wp_p2, R.id.wp_p3, R.id.wp_p4};

    static RemoteViews chart(Context ctx) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_chart);
        JSONArray ch = data(ctx).optJSONArray("chart");
        for (int i = 0; i < CHART_ROWS.length; i++) {
            // With a two-entry chart, rows 0 and 1 are filled and rows 2 to 4 are blanked; the
            // hint text appears only in row 0, when the chart has no first entry.
            JSONObject t = ch != null ? ch.optJSONObject(i) : null;
            if (t == null) {
                v.setTextViewText(CHART_T[i], i == 0 ? "Apri l'app per caricare la classifica" : "");
                v.setTextViewText(CHART_A[i], "");
                // Empty rows still get an intent, which opens the app without playback; their
                // texts are blanked because a placed widget keeps text from earlier updates.
                v.setOnClickPendingIntent(CHART_ROWS[i], open(ctx, 600 + i, null, null));
            } else {
                v.setTextViewText(CHART_T[i], t.optString("title"));
                v.setTextViewText(CHART_A[i], t.optString("artist"));
                // The query is artist, a dash, then title, so artist "A" and title "B" give "A -
                // B"; row codes run from 600 to 604.
                v.setOnClickPendingIntent(CHART_ROWS[i], open(ctx, 600 + i, "play_query", t.optString("artist") + " - " + t.optString("title")));
            }
        }
        v.setOnClickPendingIntent(R.id.wc_root, open(ctx, 610, "tab", "disc"));
        return v;
    }

    static RemoteViews playlists(Context ctx) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_playlists);
        JSONArray pls = data(ctx).optJSONArray("playlists");
        int n = pls == null ? 0 : pls.length();
        for (int i = 0; i < PL.length; i++) {
            // The i < n guard covers a missing or short array; INVISIBLE hides a slot but keeps
            // its space in the layout.
            JSONObject p = i < n ? pls.optJSONObject(i) : null;
            v.setViewVisibility(PL[i], p == null ? android.view.View.INVISIBLE : android.view.View.VISIBLE);
            if (p == null) continue;
            v.setTextViewText(PL[i], "▶  " + p.optString("name") + "  ·  " + p.optInt("n"));
            v.setOnClickPendingIntent(PL[i], open(ctx, 620 + i, "play_playlist", p.optString("id")));
        }
        // A placed widget keeps texts set by an earlier update, so the header gets the layout's
        // own text back whenever at least one playlist exists.
        v.setTextViewText(R.id.wp_head, n == 0 ? "🎵 Crea una playlist nell'app" : ctx.getString(R.string.widget_playlists));
        v.setOnClickPendingIntent(R.id.wp_head, open(ctx, 630, "tab", "pl"));
        return v;
    }

    static RemoteViews recognize(Context ctx) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_recognize);
        // This widget reads no stored data and only carries a single tap intent.
        v.setOnClickPendingIntent(R.id.wr_root, open(ctx, 640, "action", "shazam"));
        return v;
    }

    /**
     * The providers rebuild only the ids the system passes in; updateAll covers updates that
     * follow a save.
     */
    public static class Chart extends AppWidgetProvider {
        @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) { m.updateAppWidget(ids, chart(c)); }
    }
    public static class Playlists extends AppWidgetProvider {
        @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) { m.updateAppWidget(ids, playlists(c)); }
    }
    public static class Recognize extends AppWidgetProvider {
        @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) { m.updateAppWidget(ids, recognize(c)); }
    }
}
