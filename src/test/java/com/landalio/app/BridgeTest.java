/*
 * Drives the AndroidApp bridge of a started MainActivity under Robolectric and checks the effects
 * each call leaves behind: values it returns, system services changed through their shadows,
 * activities it starts, JavaScript it evaluates in the WebView, and files or streams it writes.
 * Every test first runs start() from Shell. Results that arrive later are awaited with until(), so
 * the helpers below poll the started activities or the last evaluated script instead of reading
 * them once. Activity results are fed back with receiveResult on the intent the bridge started, so
 * that intent must be taken from the activity's queue before replying.
 */
package com.landalio.app;

import static android.app.Activity.*;
import static android.content.Intent.*;
import static java.util.List.of;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.database.*;
import android.hardware.biometrics.BiometricManager;
import android.hardware.camera2.*;
import android.location.*;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.*;
import android.provider.*;
import android.view.WindowManager;
import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

public class BridgeTest extends Shell {
    Application app() { return RuntimeEnvironment.getApplication(); }
    /**
     * Pops the application's started activities, dropping each whose action differs, until one
     * with action a appears, and polls again after every main-looper idle. It returns null if none
     * comes within until's limit. Skipped intents are consumed, so a later got() can no longer see
     * them.
     */
    Intent got(String a) {
        Intent[] r = {null};
        until(() -> { Intent i; while ((i = shadowOf(app()).getNextStartedActivity()) != null && !a.equals(i.getAction())); return (r[0] = i) != null; });
        return r[0];
    }
    /**
     * Shares go out wrapped in ACTION_CHOOSER, so this unwraps the inner intent, checks its MIME
     * type and returns its EXTRA_STREAM Uri, for example the FileProvider URI of a shared cache
     * file.
     */
    Uri sent(String type) { Intent s = got(ACTION_CHOOSER).getParcelableExtra(EXTRA_INTENT); assertEquals(type, s.getType()); return s.getParcelableExtra(EXTRA_STREAM); }
    /**
     * Intent of the latest startActivityForResult, which receiveResult needs in order to route a
     * reply back to the bridge's pending request.
     */
    Intent req() { return shadowOf(act).getNextStartedActivityForResult().intent; }
    /**
     * Waits for the last evaluated script to equal s, then asserts, so a timeout fails with both
     * strings shown.
     */
    void see(String s) { until(() -> s.equals(js())); assertEquals(s, js()); }
    File file(String n, String s) throws IOException { File f = new File(act.getCacheDir(), n); Files.writeString(f.toPath(), s); return f; }
    /**
     * Registers o as what the shadow resolver hands out for openOutputStream on u, so the test can
     * read back what the app writes there; it must be registered before the write happens.
     */
    ByteArrayOutputStream out(String u) { ByteArrayOutputStream o = new ByteArrayOutputStream(); shadowOf(act.getContentResolver()).registerOutputStream(Uri.parse(u), o); return o; }

    @Test public void queries() throws Exception {
        start();
        // Without a location permission, only the perm flag comes back.
        assertEquals("{\"perm\":false}", call("location", false));
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        Location l = new Location("network"); l.setLatitude(45.5); l.setTime(System.currentTimeMillis());
        ShadowLocationManager lm = shadowOf(act.getSystemService(LocationManager.class));
        lm.setProviderEnabled("network", true); lm.setLastKnownLocation("network", l);
        // lon was never set, so it reads 0, and a fix stamped just now gives age 0.
        assertEquals("{\"perm\":true,\"lat\":45.5,\"lon\":0,\"age\":0}", call("location", false));
        // A level of 5 on a scale of 10 is expected as 50, and plugged 1 counts as charging.
        app().sendStickyBroadcast(new Intent(ACTION_BATTERY_CHANGED).putExtra("level", 5).putExtra("scale", 10).putExtra("plugged", 1));
        shadowOf(act.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        assertEquals("{\"level\":50,\"charging\":true,\"powerSave\":true,\"metered\":true}", call("powerInfo"));
        ShadowUIModeManager um = shadowOf(act.getSystemService(UiModeManager.class));
        um.setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertEquals(of(true, false), of(call("isTv"), call("isCar")));
        um.setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
        assertEquals(of(false, true), of(call("isTv"), call("isCar")));
        call("copyText", "ciao");
        assertEquals(of("ciao", 1, "1.0"), of(call("readClipboard"), call("versionCode"), call("versionName")));
        // The three calls run in order on one volume, so "down" starts from the level that
        // "set:100" left and is expected to answer 80.
        assertEquals(of(100, 80, 0), of(call("mediaVolume", "set:100"), call("mediaVolume", "down"), call("mediaVolume", "mute")));
    }

    @Test public void deviceControls() throws Exception {
        start();
        call("setTheme", true);
        assertEquals(0xfff3f4f8, shadowOf(web).getBackgroundColor());
        // The camera must report a flash unit; torch then targets camera id "0".
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(cc).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cm = act.getSystemService(CameraManager.class);
        shadowOf(cm).addCamera("0", cc);
        call("torch", true);
        assertTrue(shadowOf(cm).getTorchMode("0"));
        ShadowVibrator v = shadowOf(act.getSystemService(Vibrator.class));
        v.setHasVibrator(true);
        call("vibrate", 900);
        // The test expects 500 ms to reach the vibrator, not the 900 that was requested.
        assertEquals(500, v.getMilliseconds());
        call("djMode", true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, act.getRequestedOrientation());
        assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        call("notify", "Tit", "Testo");
        assertTrue(shadowOf(act.getSystemService(NotificationManager.class)).getAllNotifications().stream().anyMatch(n -> "Tit".equals(n.extras.getString(Notification.EXTRA_TITLE))));
        call("speak", "Ciao");
        // Speech is posted to the main looper, and idling lets it reach the engine first; spoken()
        // then reports init success and reads the last text.
        ShadowLooper.idleMainLooper();
        assertEquals("Ciao", spoken());
    }

    @Test public void sleepAndShares() throws Exception {
        start();
        // A 60000 ms timer: an idle that does not move the clock must not fire it, while advancing
        // the main looper by one minute must. String.valueOf guards against a null last script.
        call("sleepTimer", 60000L);
        ShadowLooper.idleMainLooper();
        assertFalse(String.valueOf(js()).contains("sleep"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("window.pCmd && pCmd(\"sleep\")", js());
        call("shareText", "vieni");
        assertEquals("vieni", ((Intent) got(ACTION_CHOOSER).getParcelableExtra(EXTRA_INTENT)).getStringExtra(EXTRA_TEXT));
        call("shareFile", file("a.mp3", "x").getPath(), "audio/mpeg");
        assertEquals("content://com.landalio.app.files/cache/a.mp3", sent("audio/mpeg").toString());
        // The written file must hold the bytes 0, 1, 2, so "AAEC" is taken as Base64; the file
        // lands under cache/share with the name shown below, not with the raw second argument.
        call("shareImage", "AAEC", "anno");
        assertEquals("content://com.landalio.app.files/cache/share/il-mio-anno-in-musica.png", sent("image/png").toString());
        assertArrayEquals(new byte[]{0, 1, 2}, Files.readAllBytes(new File(act.getCacheDir(), "share/il-mio-anno-in-musica.png").toPath()));
    }

    @Test public void voiceAndBiometric() throws Exception {
        start();
        call("voiceSearch");
        shadowOf(act).receiveResult(req(), RESULT_OK, new Intent().putStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(of("Vasco"))));
        see("window.onVoice && onVoice(\"Vasco\")");
        ShadowBiometricManager bm = Shadow.extract(act.getSystemService(BiometricManager.class));
        bm.setCanAuthenticate(false);
        assertEquals(false, call("biometricAvailable"));
        bm.setCanAuthenticate(true);
        assertEquals(true, call("biometricAvailable"));
        call("biometric");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        see("window.onBio && onBio(true)");
    }

    /**
     * The test expects the first downloads insert to get id 1 and the second id 2, so both output
     * streams are registered up front. Each save is then shared through a chooser and reported to
     * the page.
     */
    @Test public void saves() throws Exception {
        start();
        String d = "content://media/external/downloads/";
        ByteArrayOutputStream a = out(d + 1), b = out(d + 2);
        call("saveFile", "a.csv", "x,y");
        assertEquals(d + 1, sent("text/csv").toString());
        assertEquals("window.onSaved && onSaved(true,'Download',\"a.csv\")", js());
        call("saveBase64", "p.png", "image/png", "AAEC");
        assertEquals(d + 2, sent("image/png").toString());
        assertEquals("window.onSaved && onSaved(true,'Download',\"p.png\")", js());
        assertEquals("x,y", a.toString());
        assertArrayEquals(new byte[]{0, 1, 2}, b.toByteArray());
        // "e30=" must arrive as the two bytes {} in the file chosen through the create-document
        // result, while a cancelled result reports false with an empty name.
        call("saveDocument", "b.json", "application/json", "e30=");
        File o = new File(act.getCacheDir(), "doc");
        shadowOf(act).receiveResult(req(), RESULT_OK, new Intent().setData(Uri.fromFile(o)));
        see("window.onDocSaved && onDocSaved(true,\"b.json\")");
        assertEquals("{}", Files.readString(o.toPath()));
        call("saveDocument", "b.json", "application/json", "e30=");
        shadowOf(act).receiveResult(req(), RESULT_CANCELED, null);
        see("window.onDocSaved && onDocSaved(false, '')");
    }

    @Test public void ringtone() throws Exception {
        start();
        String p = file("r.mp3", "x").getPath();
        ShadowAppOpsManager ops = shadowOf(act.getSystemService(AppOpsManager.class));
        // With WRITE_SETTINGS denied, the bridge must report perm to the page and open the system
        // screen where the user can allow it.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), act.getPackageName(), AppOpsManager.MODE_ERRORED);
        call("setRingtone", p, "T");
        see("window.onRingtone && onRingtone(\"perm\")");
        assertNotNull(got(Settings.ACTION_MANAGE_WRITE_SETTINGS));
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), act.getPackageName(), AppOpsManager.MODE_ALLOWED);
        call("setRingtone", p, "T");
        see("window.onRingtone && onRingtone(true)");
        // The new default ringtone is expected to be the first audio row inserted into
        // external_primary.
        assertEquals("content://media/external_primary/audio/media/1", RingtoneManager.getActualDefaultRingtoneUri(act, RingtoneManager.TYPE_RINGTONE).toString());
    }

    /** SAF tree stand-in: one writable folder holding a.mp3 of 2 bytes, new documents at content://t/d. */
    public static class Tree extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Returns one row with one value, chosen as follows: a path ending in children gives the
         * child id a. Otherwise the first projected column decides: flags gives create support,
         * _size gives 2, _display_name gives a.mp3, and anything else gives the directory MIME
         * type. MatrixCursor rejects a row whose length differs from the projection, so callers
         * must ask for exactly one column per query.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[]{u.getPath().endsWith("children") ? "a" : p[0].equals("flags") ? DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE : p[0].equals("_size") ? 2
                : p[0].equals("_display_name") ? "a.mp3" : DocumentsContract.Document.MIME_TYPE_DIR});
            return c;
        }
        public Bundle call(String m, String a, Bundle b) { Bundle r = new Bundle(); r.putParcelable("uri", Uri.parse("content://t/d")); return r; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test public void copyFiles() throws Exception {
        start();
        Robolectric.setupContentProvider(Tree.class, "t");
        ByteArrayOutputStream o = out("content://t/d"), stale = out("content://t/tree/r/document/a");
        call("copyFiles", "[\"" + file("a.mp3", "xyz").getPath() + "\",\"" + file("b.mp3", "b").getPath() + "\",\"/nope\"]");
        shadowOf(act).receiveResult(req(), RESULT_OK, new Intent().setData(DocumentsContract.buildTreeDocumentUri("t", "r")));
        see("window.onCopied && onCopied(2,'')");
        assertEquals("xyz", stale.toString()); // the stale a.mp3 is replaced, not copied beside it
        assertEquals("b", o.toString());
    }

    @Test public void widgetTest() throws Exception {
        start();
        shadowOf(AppWidgetManager.getInstance(act)).setAllowedToBindAppWidgets(true);
        act.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        String r = (String) call("widgetTest");
        // (?s) lets . cross line breaks, so the three texts may sit on separate lines but must
        // appear in this order.
        assertTrue(r, r.matches("(?s).*Apri l'app per caricare la classifica.*Crea una playlist.*Riconosci brano.*"));
    }
}
