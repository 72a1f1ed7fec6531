/*
 * Covers how MainActivity's WebView clients and intent handling serve the page: link routing,
 * JavaScript dialogs, the file chooser, mic and camera permission requests, fullscreen video,
 * launch intents forwarded as script calls, audio output changes and picture-in-picture. The
 * helpers reach the chrome and view clients through the WebView shadow, answer started activities
 * with receiveResult and read the last evaluated script. Each result is therefore checked right
 * after the step that causes it.
 */
package com.landalio.app;

import static android.Manifest.permission.*;
import static android.content.Intent.*;
import static android.content.pm.PackageManager.*;
import static android.webkit.PermissionRequest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.view.View;
import android.webkit.*;
import java.lang.reflect.*;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.shadows.*;

public class ShellJobsTest extends Shell {
    /**
     * The no-op receiver leaves the confirm, cancel or string result readable on the object
     * afterwards.
     */
    JsPromptResult j() { return new JsPromptResult(r -> {}); }
    WebChromeClient c() { return shadowOf(web).getWebChromeClient(); }
    AlertDialog d() { return (AlertDialog) ShadowDialog.getLatestDialog(); }
    Intent next() { return shadowOf(act).getNextStartedActivity(); }
    String seen() { Intent i = next(); return i.getAction() + i.getData(); }
    Intent x(String k, String v) { return new Intent().putExtra(k, v); }
    /**
     * Delivers i as a new intent, then gives the window focus, and expects window.f && f(a) with
     * single quotes in a turned into double quotes, so 'q' becomes "q".
     */
    void on(Intent i, String f, String a) { ctl.newIntent(i).windowFocusChanged(true); assertEquals("window." + f + " && " + f + "(" + a.replace('\'', '"') + ")", js()); }
    /**
     * Clicks the dialog button, then idles the main looper once.
     */
    void click(int b) { d().getButton(b).performClick(); until(() -> true); }
    boolean go(String u) {
        // Every method of the proxied request returns Uri u, so only getUrl() is usable. The
        // client's return value says whether it handled the URL itself.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, (WebResourceRequest) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> Uri.parse(u)));
    }
    String[] answer(int g) {
        // Replies to the next started activity, which is a permission request, with its own names
        // and a single grant result g, then returns the names that were asked for.
        Intent q = next(); String k = EXTRA_REQUEST_PERMISSIONS_NAMES, n[] = q.getStringArrayExtra(k);
        shadowOf(act).receiveResult(q, Activity.RESULT_OK, new Intent().putExtra(k, n).putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{g}));
        return n;
    }
    /**
     * PermissionRequest that records a grant as the granted resources joined by commas, and a
     * denial as no.
     */
    static class P extends PermissionRequest {
        String[] r; String out; P(String... r) { this.r = r; }
        public Uri getOrigin() { return null; } public String[] getResources() { return r; }
        public void grant(String[] g) { out = String.join(",", g); } public void deny() { out = "no"; }
    }

    @Test public void links() throws Exception {
        start();
        // A foreign URL is handed to the system viewer, while one under App.url() stays in the
        // WebView.
        assertTrue(go("http://a/") && !go(App.url() + "x")); assertEquals(ACTION_VIEW + "http://a/", seen());
        call("openUrl", "http://b/"); assertEquals(ACTION_VIEW + "http://b/", seen());
    }

    @Test public void dialogs() throws Exception {
        start(); JsPromptResult a = j(), n = j(), y = j(), p = j();
        c().onJsAlert(web, "", "a", a); assertEquals("a", shadowOf(d()).getMessage()); click(DialogInterface.BUTTON_POSITIVE);
        c().onJsConfirm(web, "", "b", n); click(DialogInterface.BUTTON_NEGATIVE);
        c().onJsConfirm(web, "", "b", y); click(DialogInterface.BUTTON_POSITIVE);
        // The prompt is accepted without typing, so its result is the default value d.
        c().onJsPrompt(web, "", "c", "d", p); click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.getResult() && shadowOf(n).wasCancelled() && y.getResult() && "d".equals(p.getStringResult()));
    }

    @Test public void fileChooser() throws Exception {
        start(); Uri[][] got = {null};
        // Returning true claims the chooser, and the picked f:1 must reach the callback as a
        // one-element array.
        assertTrue(c().onShowFileChooser(web, v -> got[0] = v, null));
        Intent i = next(); assertEquals(ACTION_GET_CONTENT, i.getAction());
        shadowOf(act).receiveResult(i, Activity.RESULT_OK, new Intent().setData(Uri.parse("f:1")));
        assertEquals("f:1", got[0][0].toString());
    }

    @Test public void micCamera() throws Exception {
        // Denies the permission request that start() makes, which clears it from the queue before
        // the WebView requests below.
        start(); answer(PERMISSION_DENIED);
        shadowOf(act.getApplication()).grantPermissions(RECORD_AUDIO);
        String au = RESOURCE_AUDIO_CAPTURE, vi = RESOURCE_VIDEO_CAPTURE;
        P a = new P(au), v = new P(vi), b = new P(au, vi);
        // RECORD_AUDIO is already held, so a is granted at once. v needs CAMERA, so it stays open
        // until the system request is answered.
        c().onPermissionRequest(a); c().onPermissionRequest(v); assertNull(v.out);
        assertArrayEquals(new String[]{CAMERA}, answer(PERMISSION_DENIED));
        c().onPermissionRequest(b); answer(PERMISSION_GRANTED);
        // The expected results: a is granted audio, v is denied after CAMERA was refused, and b is
        // granted both once CAMERA was allowed.
        assertEquals(au + " no " + au + "," + vi, a.out + " " + v.out + " " + b.out);
    }

    @Test public void fullscreen() throws Exception {
        start(); View v = new View(act); boolean[] h = {false};
        c().onShowCustomView(v, () -> h[0] = true);
        // The custom view is placed beside the WebView, which is hidden.
        assertTrue(web.getParent() == v.getParent() && web.getVisibility() == View.GONE);
        act.onBackPressed();
        // The first back press leaves fullscreen, runs the hide callback and restores the WebView
        // without leaving the app; only a second back press moves the task back.
        assertTrue(h[0] && v.getParent() == null && web.getVisibility() == View.VISIBLE && !shadowOf(act).isTaskMovedToBack());
        act.onBackPressed(); assertTrue(shadowOf(act).isTaskMovedToBack());
    }

    @Test public void intents() throws Exception {
        start();
        act.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "c"));
        on(x("shortcut", "clipboard"), "shortcutClipboard", "'c'");
        on(x("play_query", "q"), "playQuery", "'q'");
        on(x("play_playlist", "p"), "playPlaylist", "'p'");
        on(x("shortcut", "shazam"), "shazam", "");
        on(x("shortcut", "m"), "shortcut", "'m'");
        on(x("alarm", "7"), "alarmFire", "'7'");
        on(x("msg_action", "ok").putExtra("msg_id", 3), "onMsgAction", "3,'ok'");
        on(new Intent("android.media.action.MEDIA_PLAY_FROM_SEARCH").putExtra("query", "s"), "playFromSearch", "'s'");
        on(new Intent(ACTION_VIEW, Uri.parse("landalio://i?u=U")), "importShared", "'U'");
        on(x("action", "shazam"), "shazam", "");
        on(x("tab", "pl"), "showTab", "'pl'");
        // These two are checked without the focus step.
        ctl.newIntent(new Intent().putExtra("wrist", true)); assertEquals("window.__wrist = 1", js());
        ctl.newIntent(new Intent(ACTION_SEND).putExtra(EXTRA_TEXT, "t")); assertEquals("window.addShared && window.addShared(\"t\")", js());
        // Speech is posted, so one idle lets it reach the engine before spoken() reads it.
        ctl.newIntent(x("speak", "hi")); until(() -> true);
        assertEquals("hi", spoken());
    }

    @Test public void audioOutput() throws Exception {
        start();
        shadowOf(act.getSystemService(android.media.AudioManager.class)).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build(), true);
        shadowOf(act.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The script sent after the device change must carry the same value that audioOutput
        // returns, and that value must mention bluetooth.
        assertTrue(js().equals("window.onAudioOut16 && onAudioOut16(" + call("audioOutput") + ")") && js().contains("bluetooth"));
    }

    @Test public void pip() throws Exception {
        start();
        call("enterPip"); assertTrue(act.isInPictureInPictureMode());
        // The mode-change callback is invoked directly and must be forwarded to the page.
        act.onPictureInPictureModeChanged(true, act.getResources().getConfiguration());
        assertEquals("window.onPip && onPip(true)", js());
    }
}
