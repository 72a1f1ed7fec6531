package com.landalio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.provider.Settings;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import tv.StandInTv;

public class NetworkTest extends Shell {
    static final String APK = "application/vnd.android.package-archive";
    String h0 = CastHelper.ssdpHost, w0 = CastHelper.wifiHost; int p0 = CastHelper.ssdpPort, t0 = CastHelper.waitMs;

    @After public void reset() { CastHelper.ssdpHost = h0; CastHelper.wifiHost = w0; CastHelper.ssdpPort = p0; CastHelper.waitMs = t0; Updater.pending = null; }

    static byte[] get(String u) throws Exception { try (InputStream in = new URL(u).openStream()) { return in.readAllBytes(); } }

    ShadowApplication app() { return shadowOf(RuntimeEnvironment.getApplication()); }

    void debug() { act.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE; }

    boolean toast(String s) { return s.equals(ShadowToast.getTextOfLatestToast()); }

    @Test public void installUpdate() throws Exception {
        byte[] apk = "APK".getBytes();
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Requests under /a.apk get the three bytes of apk, while other paths get HttpServer's
        // 404, which the failure case below relies on.
        s.createContext("/a.apk", x -> { x.sendResponseHeaders(HttpURLConnection.HTTP_OK, 3); x.getResponseBody().write(apk); x.close(); });
        s.start();
        String u = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
        start();
        var pm = shadowOf(act.getPackageManager());
        pm.setCanRequestPackageInstalls(true);
        app().clearNextStartedActivities();
        call("installUpdate", u + "a.apk");
        until(() -> app().peekNextStartedActivity() != null);
        Intent i = app().getNextStartedActivity();
        assertEquals(APK, i.getType());
        assertEquals("com.landalio.app.files", i.getData().getAuthority());
        // The FileProvider path starts with /cache/, which is 7 characters; stripping it leaves
        // the name relative to the cache directory, where the downloaded bytes must be.
        assertArrayEquals(apk, Files.readAllBytes(new File(act.getCacheDir(), i.getData().getPath().substring(7)).toPath()));
        // While the activity is paused, the install is held as pending. Permission is revoked
        // before resuming, so resume must send the user to the unknown-sources screen for this
        // package instead.
        ctl.pause();
        call("installUpdate", u + "a.apk");
        until(Updater::hasPending);
        pm.setCanRequestPackageInstalls(false);
        ctl.resume();
        i = app().getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.getAction());
        assertEquals(Uri.parse("package:com.landalio.app"), i.getData());
        pm.setCanRequestPackageInstalls(true);
        // Once installs are allowed, another pause and resume completes the held install.
        ctl.pause().resume();
        assertEquals(APK, app().getNextStartedActivity().getType());
        ctl.pause();
        // A 404 must end in the failure toast and start nothing, even after resume.
        call("installUpdate", u + "x");
        until(() -> toast("Aggiornamento non riuscito"));
        ctl.resume();
        assertNull(app().getNextStartedActivity());
        s.stop(0);
    }

    @Test public void castThroughRelayToStandInTv() throws Exception {
        start();
        CastHelper.wifiHost = "127.0.0.1";
        // castDebug answers an empty string until the app is debuggable; after that it returns a
        // relay URL that must serve the same bytes as App.url().
        assertEquals("", call("castDebug", App.url()));
        debug();
        String r = (String) call("castDebug", App.url());
        byte[] page = get(App.url());
        assertArrayEquals(page, get(r));
        StandInTv tv = new StandInTv();
        CastHelper.ssdpHost = "127.0.0.1"; CastHelper.ssdpPort = tv.ssdpPort();
        call("cast", App.url());
        until(() -> toast("Riproduco sulla TV…"));
        tv.stop();
        assertEquals(Arrays.asList("SetAVTransportURI", "Play"), tv.actions);
        assertEquals(r, tv.uri);
        assertArrayEquals(page, tv.bytes);
        try (DatagramSocket mute = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // A bound UDP socket that never replies makes discovery time out, and a waitMs of 300
            // keeps that wait short.
            CastHelper.ssdpPort = mute.getLocalPort(); CastHelper.waitMs = 300;
            call("cast", App.url());
            until(() -> toast("Nessuna TV trovata"));
        }
        // until only waits and does not assert, so the final state is asserted here.
        assertTrue(toast("Nessuna TV trovata"));
    }

    @Test public void autoTestReportsChecksOnlyWhenDebuggable() throws Exception {
        start();
        call("autoTest");
        // Joins the self-test thread if one was started. until(() -> true) then skips its loop and
        // idles the main looper once, flushing any script the thread posted.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("autotest")) t.join();
        until(() -> true);
        assertFalse(String.valueOf(js()).contains("onAutoTest"));
        debug();
        call("autoTest");
        until(() -> String.valueOf(js()).contains("onAutoTest"));
        // The wrapper is stripped to leave the JSON argument. download is removed without checking
        // its value, and the five checks left must each be true.
        JSONObject o = new JSONObject(js().replaceAll("^window.onAutoTest && onAutoTest\\((.*)\\)$", "$1"));
        assertNotNull(o.remove("download")); // MediaStore-less
        assertEquals(5, o.length());
        for (var k = o.keys(); k.hasNext(); ) { String n = k.next(); assertEquals(n, true, o.get(n)); }
    }
}
