/*
 * Runs a fixed list of checks and stores each result under its name in one JSONObject: true,
 * false, or an error text. The first five run on the caller's thread. The server check does
 * network I/O, so it runs on its own thread, which then passes the finished object to the
 * activity's js method.
 */
package com.landalio.app;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import org.json.JSONObject;

/** Debug self-checks that need no person, reported to the page as one JSON object ({"check": true/false/error}). */
final class AutoTest {
    static void run(MainActivity a) {
        JSONObject r = new JSONObject();
        check(r, "audioOut", () -> new JSONObject(a.audioOutJson()).has("type"));
        check(r, "widgetChart", () -> HomeWidgets.chart(a).apply(a, null) != null);
        check(r, "widgetPlaylists", () -> HomeWidgets.playlists(a).apply(a, null) != null);
        check(r, "widgetRecognize", () -> HomeWidgets.recognize(a).apply(a, null) != null);
        check(r, "download", () -> Media.saveDownload(a, "autotest.json", "{}") != null);
        new Thread(() -> {
            // The report is built on this thread only after this last check completes, so r holds
            // every result when it is sent.
            check(r, "server", () -> ((HttpURLConnection) new URL(App.url()).openConnection()).getResponseCode() == HttpURLConnection.HTTP_OK);
            a.js("window.onAutoTest && onAutoTest(" + r + ")");
        }, "autotest").start();
    }

    private static void check(JSONObject r, String name, Callable<Boolean> c) {
        Object v;
        // A thrown exception is stored as its toString() text, so one failing check reports its
        // reason and the other checks still run.
        try { v = c.call(); } catch (Exception e) { v = e.toString(); }
        // An error from put is ignored, so one bad entry cannot stop the run.
        try { r.put(name, v); } catch (Exception ignored) {}
    }
}
