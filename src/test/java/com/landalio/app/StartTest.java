/*
 * Checks startup: a launch intent with play_query reaches the page once the placeholder is
 * replaced, the server behind App.url() serves HTML, and notification permission is requested. It
 * also checks that an uncaught exception is reported exactly once by lastCrash.
 */
package com.landalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.Manifest.permission.POST_NOTIFICATIONS;

import android.content.Intent;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import org.junit.Test;

public class StartTest extends Shell {
    @Test public void startsServerLoadsPageAndHandsOnIntents() throws Exception {
        start(new Intent(Intent.ACTION_MAIN).putExtra("play_query", "A - B"));
        System.out.println("WebView loaded " + web.getUrl());
        // Before the page loads, a placeholder is shown through loadDataWithBaseURL.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Avvio in corso"));
        assertTrue(Arrays.asList(shadowOf(act).getLastRequestedPermission().requestedPermissions).contains(POST_NOTIFICATIONS));
        try (InputStream in = new URL(App.url()).openStream()) { assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<html")); }
        assertEquals("window.playQuery && playQuery(\"A - B\")", js());
    }

    @Test public void lastCrashReturnsAnUncaughtExceptionOnce() throws Exception {
        start();
        Thread t = new Thread(() -> { throw new IllegalStateException("boom"); });
        t.start(); t.join();
        assertTrue(((String) call("lastCrash")).contains("boom"));
        // The first read clears the crash text.
        assertEquals("", call("lastCrash"));
    }
}
