/*
 * Hosts the app's web interface in one WebView that shows an inline splash page until App.port is
 * set and that port accepts a loopback connection, then loads App.url(). Native features reach the
 * page through the Bridge object registered as AndroidApp. Native events go back as JavaScript
 * that calls optional window functions, each guarded by a "window.x &&" check so a missing handler
 * does nothing. Launch intents are parked in pending fields and the pendingJs queue, and
 * deliverShare sends them only after a server page has finished loading. A speech-recognition loop
 * (asrStart, asrListen, asrAgain) restarts itself after each result or error, mutes system streams
 * around listening, and falls back between on-device, chosen and default recognizers on repeated
 * failures.
 */
package com.landalio.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.app.StatusBarManager;
import android.app.UiModeManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends ComponentActivity {

    private WebView web;
    /**
     * fullscreen is true while a page video's custom view covers the WebView, and onBackPressed
     * checks it. ready turns true only in onPageFinished for a page under App.url(), and every
     * branch of deliverShare waits for it.
     */
    private boolean fullscreen, ready;
    /**
     * The single file-chooser callback the WebView is waiting on; it is answered exactly once, by
     * fileLauncher's result or by a newer chooser request, and then set back to null.
     */
    private ValueCallback<Uri[]> fileCallback;
    private ActivityResultLauncher<Intent> fileLauncher;
    /**
     * A WebView camera or microphone request parked while runtime permissions are asked under
     * request code 2, together with the capture resources to grant if every permission is allowed.
     */
    private android.webkit.PermissionRequest pendingCapture;
    private String[] pendingGrant;
    /**
     * Each field holds at most one value, and null means nothing to deliver. A newer intent
     * overwrites the older value, so only the latest of each kind reaches the page, unlike
     * pendingJs, which keeps every entry in order.
     */
    private String pendingTab, pendingShare, pendingAction, pendingSearch, pendingImport;
    private FrameLayout root;
    private ActivityResultLauncher<Uri> folderPicker;
    private ActivityResultLauncher<Intent> voiceLauncher;
    private ActivityResultLauncher<String> docSaver;
    private ActivityResultLauncher<Uri> copyPicker;
    /**
     * Handoff between a Bridge call and the matching launcher callback: copyPaths feeds
     * copyPicker, and docData with docName feeds docSaver. Each callback clears its pending data
     * when it uses it.
     */
    private String[] copyPaths;
    private byte[] docData;
    private String docName;
    private WebChromeClient chrome;
    /**
     * Kept so onDestroy can unregister the same callback instance.
     */
    private android.media.AudioDeviceCallback audioCb;
    /**
     * Holds at most one pending sleep command, because sleepTimer removes every callback and
     * message before posting a new one.
     */
    private final Handler sleepHandler = new Handler(Looper.getMainLooper());

    /**
     * Loaded with a null base URL, so its finished load does not count as the server page. While
     * App.port is 0, the check in onPageFinished fails, and ready stays false.
     */
    private static final String SPLASH = "<html><body style=\"margin:0;height:100vh;display:flex;align-items:center;justify-content:center;"
            + "flex-direction:column;background:#0b0c10;color:#8b93a5;font:15px sans-serif\">"
            + "<div style=\"width:42px;height:42px;border:4px solid #262b36;border-top-color:#ffe600;"
            + "border-radius:50%;animation:s 0.9s linear infinite\"></div>"
            + "<p style=\"margin-top:18px\">Avvio in corso…</p>"
            + "<style>@keyframes s{to{transform:rotate(360deg)}}</style></body></html>";

    @Override @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // A weak reference lets the application object reach the current activity without keeping
        // a destroyed one in memory.
        App.activity = new java.lang.ref.WeakReference<>(this);
        // Activity result launchers must be registered before the activity reaches STARTED, so all
        // of them are created here at the top of onCreate. A cancelled tree pick gives a null Uri,
        // which treeToPath turns into "".
        folderPicker = registerForActivityResult(
            new androidx.activity.result.contract.ActivityResultContracts.OpenDocumentTree(),
            uri -> App.folderPicked(treeToPath(uri)));
        voiceLauncher = registerForActivityResult(
            new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), r -> {
                // Only the top hypothesis goes to the page. A cancel, missing data or an empty
                // result list sends nothing.
                java.util.ArrayList<String> res = r.getData() == null ? null
                        : r.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (r.getResultCode() == RESULT_OK && res != null && !res.isEmpty())
                    js("window.onVoice && onVoice(" + org.json.JSONObject.quote(res.get(0)) + ")");
            });
        docSaver = registerForActivityResult(
            new androidx.activity.result.contract.ActivityResultContracts.CreateDocument("application/json"),
            uri -> {
                // Copies the pending bytes and name into locals and clears docData first, so the
                // write thread keeps this save's data even if saveDocument stores new data in the
                // meantime.
                byte[] d = docData; String n = docName; docData = null;
                if (uri == null || d == null) { js("window.onDocSaved && onDocSaved(false, '')"); return; }
                // The write runs off the UI thread. ok stays false on any exception, including a
                // null stream from openOutputStream, which fails at o.write.
                new Thread(() -> {
                    boolean ok = false;
                    try (java.io.OutputStream o = getContentResolver().openOutputStream(uri)) {
                        o.write(d); ok = true;
                    } catch (Exception e) {}
                    // js() posts to the UI thread, which evaluateJavascript requires, so it can be
                    // called from this worker thread.
                    js("window.onDocSaved && onDocSaved(" + ok + "," + org.json.JSONObject.quote(n == null ? "" : n) + ")");
                }, "save-doc").start();
            });

        copyPicker = registerForActivityResult(
            new androidx.activity.result.contract.ActivityResultContracts.OpenDocumentTree(), tree -> {
                // A cancelled picker, or a result with no paths waiting, is reported to the page
                // as zero copied along with a message.
                if (tree == null || copyPaths == null) {
                    js("window.onCopied && onCopied(0, 'nessuna cartella scelta')"); return;
                }
                // Asks for a lasting read/write grant on the chosen tree. If that fails, the copy
                // still proceeds under the grant that came with the result.
                try { getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); }
                catch (Exception ignored) {}
                // Paths are taken and cleared before the thread starts, so a later copyFiles call
                // can fill copyPaths again without touching this copy.
                String[] paths = copyPaths; copyPaths = null;
                App.toast("Copio " + paths.length + " file…");
                new Thread(() -> {
                    String[] r = Media.copyToTree(this, tree, paths);
                    // r[0] is placed into the script unquoted, so it must already be a JavaScript
                    // literal. r[1] is JSON-quoted, and null becomes ''.
                    js("window.onCopied && onCopied(" + r[0] + "," + (r[1] == null ? "''" : org.json.JSONObject.quote(r[1])) + ")");
                }, "copy").start();
            });

        // Answers the waiting chooser with one Uri at most. A cancel or missing data answers with
        // null, which the WebView takes as no file chosen.
        fileLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), r -> {
            if (fileCallback == null) return;
            android.net.Uri uri = (r.getResultCode() == RESULT_OK && r.getData() != null) ? r.getData().getData() : null;
            fileCallback.onReceiveValue(uri == null ? null : new android.net.Uri[]{uri});
            fileCallback = null;
        });

        web = new WebView(this);
        // Remote inspection of the WebView is turned on only in debuggable builds.
        if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true);
        // The dark background matches the splash and root colour, so nothing light shows before
        // the first page paints.
        web.setBackgroundColor(Color.parseColor("#0b0c10"));
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        // Lets the page start media playback without a user tap.
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setSupportZoom(false);
        // Methods on this object run on the WebView's own JavaScript thread, not the UI thread.
        // That is why many Bridge methods hop back with runOnUiThread.
        web.addJavascriptInterface(new Bridge(), "AndroidApp");
        ((android.media.AudioManager) getSystemService(AUDIO_SERVICE)).registerAudioDeviceCallback(audioCb = new android.media.AudioDeviceCallback() {
            @Override public void onAudioDevicesAdded(android.media.AudioDeviceInfo[] d) {
                // Additions and removals both post the same refresh. The 800 ms delay makes
                // audioOutJson read the device list after the change, not at the moment of the
                // callback.
                web.postDelayed(() -> js("window.onAudioOut16 && onAudioOut16(" + audioOutJson() + ")"), 800); }
            @Override public void onAudioDevicesRemoved(android.media.AudioDeviceInfo[] d) {
                web.postDelayed(() -> js("window.onAudioOut16 && onAudioOut16(" + audioOutJson() + ")"), 800); }
        }, null);

        web.setWebChromeClient(chrome = new WebChromeClient() {
            // full is the custom view on screen and done is its callback. A non-null full means a
            // video is in fullscreen.
            private View full; private CustomViewCallback done;

            // Only microphone and camera capture are handled, and requests naming neither are
            // denied at once. Example: a request for both, with RECORD_AUDIO already granted but
            // CAMERA not, gives grant [audio, video] and need [CAMERA]. The request is then parked
            // and CAMERA is asked for under code 2.
            @Override public void onPermissionRequest(PermissionRequest r) {
                runOnUiThread(() -> {
                    java.util.List<String> wanted = java.util.Arrays.asList(r.getResources());
                    boolean audio = wanted.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
                    boolean video = wanted.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
                    if (!audio && !video) { r.deny(); return; }
                    java.util.List<String> need = new java.util.ArrayList<>();
                    java.util.List<String> grant = new java.util.ArrayList<>();
                    if (audio) { grant.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
                        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                            need.add(Manifest.permission.RECORD_AUDIO); }
                    if (video) { grant.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
                        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                            need.add(Manifest.permission.CAMERA); }
                    // Everything needed is already held, so the WebView request is granted with no
                    // dialog.
                    if (need.isEmpty()) { r.grant(grant.toArray(new String[0])); return; }
                    pendingCapture = r;
                    pendingGrant = grant.toArray(new String[0]);
                    requestPermissions(need.toArray(new String[0]), 2);
                });
            }
            @Override public boolean onShowFileChooser(WebView w, ValueCallback<android.net.Uri[]> cb, FileChooserParams p) {
                // A still-pending earlier callback gets null first, so it is not left unanswered
                // when the new one replaces it.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = cb;
                // Any file type is offered. Returning true promises the WebView that fileLauncher
                // will answer. If the launch throws, the callback is dropped and false hands the
                // request back to the WebView's default handling.
                try { fileLauncher.launch(new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")); return true; }
                catch (Exception e) { fileCallback = null; return false; }
            }
            // Page alerts become native dialogs. OK confirms and back or an outside tap cancels,
            // so the JsResult is always resolved and the page's script can go on.
            @Override public boolean onJsAlert(WebView view, String url, String message, android.webkit.JsResult r) {
                new android.app.AlertDialog.Builder(MainActivity.this).setTitle("SpotyBar").setMessage(message)
                    .setPositiveButton("OK", (d, w) -> r.confirm()).setOnCancelListener(d -> r.cancel()).show();
                return true;
            }
            @Override public boolean onJsConfirm(WebView v, String url, String message, android.webkit.JsResult r) {
                // The two buttons map to confirm() and cancel(), so the page's confirm() call
                // returns true or false. Dismissing the dialog counts as cancel.
                new android.app.AlertDialog.Builder(MainActivity.this).setTitle("SpotyBar").setMessage(message)
                    .setPositiveButton("OK", (d, w) -> r.confirm())
                    .setNegativeButton("Annulla", (d, w) -> r.cancel()).setOnCancelListener(d -> r.cancel()).show();
                return true;
            }
            @Override public boolean onJsPrompt(WebView v, String url, String message, String def, android.webkit.JsPromptResult r) {
                final android.widget.EditText box = new android.widget.EditText(MainActivity.this);
                box.setSingleLine(true);
                if (def != null) box.setText(def);
                FrameLayout wrap = new FrameLayout(MainActivity.this);
                // The 20 dp side padding is turned into pixels with the display density. For
                // example, at density 2.75 it becomes 55 px.
                int pad = (int)(getResources().getDisplayMetrics().density * 20);
                wrap.setPadding(pad, 0, pad, 0);
                wrap.addView(box);
                new android.app.AlertDialog.Builder(MainActivity.this).setTitle("SpotyBar").setMessage(message).setView(wrap)
                    .setPositiveButton("OK", (d, w) -> r.confirm(box.getText().toString()))
                    .setNegativeButton("Annulla", (d, w) -> r.cancel()).setOnCancelListener(d -> r.cancel()).show();
                return true;
            }

            @Override public void onShowCustomView(View view, CustomViewCallback cb) {
                // A second fullscreen request while one is showing is refused at once by calling
                // its own callback.
                if (full != null) { cb.onCustomViewHidden(); return; }
                // The video view is added over the WebView in the same parent, which is root, and
                // the WebView is hidden. Landscape is requested until the view is dismissed.
                full = view; done = cb;
                ((FrameLayout) web.getParent()).addView(view,
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                web.setVisibility(View.GONE);
                fullscreen = true;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            @Override public void onHideCustomView() {
                // Does nothing if no custom view is showing, so an extra call from onBackPressed
                // or the WebView has no effect.
                if (full == null) return;
                ((FrameLayout) web.getParent()).removeView(full); full = null;
                web.setVisibility(View.VISIBLE);
                fullscreen = false;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                // Tells the WebView the custom view is gone, so the page leaves its fullscreen
                // state.
                if (done != null) done.onCustomViewHidden();
            }
        });

        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                // While the port is unknown, every navigation opens outside the app. After that,
                // only URLs starting with App.url() stay in the WebView, and anything else goes to
                // openExternal and is blocked here.
                if (App.port == 0 || !u.toString().startsWith(App.url())) { openExternal(u.toString()); return true; }
                return false;
            }
            @Override public void onPageFinished(WebView v, String u) {
                // A finished load of the server page marks the page ready and sends whatever
                // intents were queued before it loaded.
                if (App.port != 0 && u.startsWith(App.url())) { ready = true; deliverShare(); }
            }
        });

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#0b0c10"));
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Pads root by the system bars and the keyboard, so page content never sits under them.
        // Returning CONSUMED stops the child WebView from applying the same insets a second time.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, ins) -> {
            Insets i = ins.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
            v.setPadding(i.left, i.top, i.right, i.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        setContentView(root);
        // askPermissions uses request code 1, and onRequestPermissionsResult does nothing for that
        // code.
        askPermissions();
        ContextCompat.startForegroundService(this, new Intent(this, DownloadService.class));
        // Runs before any page loads, so the launch intent's requests are only queued here. ready
        // is still false, and deliverShare sends them later.
        handleShare(getIntent());
        web.loadDataWithBaseURL(null, SPLASH, "text/html", "utf-8", null);
        waitForServer();
    }

    /**
     * Polls up to 600 times, about 300 ms apart, for roughly three minutes plus connect time.
     * While App.port is 0 it only sleeps. Once a port is set, it tries a loopback TCP connect with
     * a 300 ms timeout, and the first success loads App.url() on the UI thread and ends the
     * thread. If the server never answers, the splash stays up.
     */
    private void waitForServer() {
        new Thread(() -> {
            for (int i = 0; i < 600; i++) {
                if (App.port == 0) { try { Thread.sleep(300); } catch (InterruptedException e) { return; } continue; }
                try (java.net.Socket s = new java.net.Socket()) {
                    s.connect(new java.net.InetSocketAddress("127.0.0.1", App.port), 300);
                    runOnUiThread(() -> web.loadUrl(App.url()));
                    return;
                } catch (Exception e) { try { Thread.sleep(300); } catch (InterruptedException ie) { return; } }
            }
        }, "wait-server").start();
    }

    /**
     * Intents delivered to the running activity go through the same parsing as the launch intent.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); handleShare(intent); }

    /**
     * Each extra it handles is removed from the intent afterwards, so running handleShare again on
     * the same Intent object does not queue the same request twice. Queued scripts wait in
     * pendingJs, and other requests wait in pending fields, until deliverShare finds the page
     * ready.
     */
    private void handleShare(Intent intent) {
        if (intent != null) {
            String pq = intent.getStringExtra("play_query");
            String pp = intent.getStringExtra("play_playlist");
            String shortcut = intent.getStringExtra("shortcut");
            String alarmId = intent.getStringExtra("alarm");
            if (pq != null)
                pendingJs.add("window.playQuery && playQuery(" + org.json.JSONObject.quote(pq) + ")");
            if (pp != null)
                pendingJs.add("window.playPlaylist && playPlaylist(" + org.json.JSONObject.quote(pp) + ")");
            String mAct = intent.getStringExtra("msg_action");
            if (mAct != null) {
                // A missing msg_id is sent as 0.
                pendingJs.add("window.onMsgAction && onMsgAction(" + intent.getIntExtra("msg_id", 0)
                    + "," + org.json.JSONObject.quote(mAct) + ")");
                intent.removeExtra("msg_action");
            }
            if (shortcut != null) {
                // Android 10 and later let only the focused app read the clipboard, so the read
                // waits for onWindowFocusChanged. If the window already has focus, the handler is
                // called directly.
                if ("clipboard".equals(shortcut)) {
                    wantClip = true;
                    if (hasWindowFocus()) onWindowFocusChanged(true);
                } else if ("shazam".equals(shortcut)) {
                    // This one shortcut value goes to pendingAction instead of pendingJs, and
                    // deliverShare has a separate branch for it.
                    pendingAction = "shazam";
                } else {
                    pendingJs.add("window.shortcut && shortcut(" + org.json.JSONObject.quote(shortcut) + ")");
                }
            }
            if (alarmId != null) {
                // Shows the activity over the lock screen and turns the screen on: API 27 and
                // later use the activity methods, and older versions use window flags.
                // Notification 9 is then cancelled.
                if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(true); }
                else getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                pendingJs.add("window.alarmFire && alarmFire(" + org.json.JSONObject.quote(alarmId) + ")");
                NotificationManagerCompat.from(this).cancel(9);
            }
            intent.removeExtra("play_query"); intent.removeExtra("play_playlist");
            intent.removeExtra("shortcut"); intent.removeExtra("alarm");
            deliverShare();
        }
        if (intent != null && MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH.equals(intent.getAction())) {
            String q = intent.getStringExtra(SearchManager.QUERY);
            // A null query becomes "", so the search is still delivered, because deliverShare only
            // checks for non-null.
            pendingSearch = q == null ? "" : q;
            deliverShare();
        }
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())
                && intent.getData() != null && "landalio".equals(intent.getData().getScheme())) {
            // The link's "u" parameter is forwarded. If it is absent, it is null and nothing is
            // delivered.
            pendingImport = intent.getData().getQueryParameter("u");
            deliverShare();
        }
        // Sets a page global instead of calling a function, and cancels notification 10. Here the
        // screen is woken only on API 27 and later.
        if (intent != null && intent.getBooleanExtra("wrist", false)) {
            if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(true); }
            pendingJs.add("window.__wrist = 1");
            NotificationManagerCompat.from(this).cancel(10);
            intent.removeExtra("wrist"); deliverShare();
        }
        if (intent != null && intent.getStringExtra("speak") != null) {
            // Speech is handled natively right away, without waiting for the page to be ready.
            App.speak(intent.getStringExtra("speak"));
            NotificationManagerCompat.from(this).cancel(53);
            intent.removeExtra("speak");
        }
        if (intent != null && intent.getStringExtra("action") != null) {
            // Overwrites any earlier action that has not been delivered.
            pendingAction = intent.getStringExtra("action"); intent.removeExtra("action"); deliverShare();
        }
        if (intent != null && intent.getStringExtra("tab") != null) {
            pendingTab = intent.getStringExtra("tab"); deliverShare();
        }
        if (intent != null && Intent.ACTION_SEND.equals(intent.getAction())) {
            String url = intent.getStringExtra(Intent.EXTRA_TEXT);
            // Only shared text is taken. A missing or empty EXTRA_TEXT is ignored.
            if (url != null && !url.isEmpty()) { pendingShare = url; deliverShare(); }
        }
    }

    /**
     * Ordered queue of scripts waiting for a ready page. It is used only from UI-thread callbacks,
     * so it needs no locking.
     */
    private final java.util.List<String> pendingJs = new java.util.ArrayList<>();
    private boolean wantClip;

    /**
     * Does nothing until ready. It then sends the tab first, then the action, the queued scripts,
     * the search, the import and the share, clearing each one after sending so a later call does
     * not repeat it. It calls evaluateJavascript directly, so it must run on the UI thread.
     */
    private void deliverShare() {
        if (ready && pendingTab != null) {
            web.evaluateJavascript("window.showTab && showTab(" + org.json.JSONObject.quote(pendingTab) + ")", null);
            pendingTab = null;
        }
        if (ready && "shazam".equals(pendingAction)) {
            web.evaluateJavascript("window.shazam && shazam()", null); pendingAction = null; }
        if (ready && !pendingJs.isEmpty()) {
            for (String js : pendingJs) web.evaluateJavascript(js, null);
            pendingJs.clear();
        }
        if (ready && pendingSearch != null) {
            web.evaluateJavascript("window.playFromSearch && playFromSearch(" + org.json.JSONObject.quote(pendingSearch) + ")", null);
            pendingSearch = null;
        }
        if (ready && pendingImport != null) {
            web.evaluateJavascript("window.importShared && importShared(" + org.json.JSONObject.quote(pendingImport) + ")", null);
            pendingImport = null;
        }
        if (ready && pendingShare != null) {
            web.evaluateJavascript("window.addShared && window.addShared(" + org.json.JSONObject.quote(pendingShare) + ")", null);
            pendingShare = null;
        }
    }

    @Override public void onWindowFocusChanged(boolean has) {
        super.onWindowFocusChanged(has);
        // wantClip is cleared before the read, so one clipboard shortcut gives one delivery even
        // if focus changes again.
        if (has && wantClip) {
            wantClip = false;
            pendingJs.add("window.shortcutClipboard && shortcutClipboard(" + org.json.JSONObject.quote(readClip()) + ")");
            deliverShare();
        }
    }

    /**
     * Any failure, empty clip or text that cannot be converted gives "", so the page always gets a
     * string.
     */
    private String readClip() {
        try {
            ClipData cd = getSystemService(ClipboardManager.class).getPrimaryClip();
            if (cd == null || cd.getItemCount() == 0) return "";
            CharSequence t = cd.getItemAt(0).coerceToText(this);
            return t == null ? "" : t.toString();
        } catch (Exception e) { return ""; }
    }

    /**
     * Entry point other classes and the sleep timer use to send a player command to the page.
     */
    void playerCommand(String cmd) {
        js("window.pCmd && pCmd(" + org.json.JSONObject.quote(cmd) + ")");
    }

    /**
     * Ranks outputs as Bluetooth A2DP or BLE 5, USB 4, wired 3, built-in speaker 1 and anything
     * else 0. Because the test is strictly greater, the first device of the highest rank wins.
     * Example: a built-in speaker plus an A2DP device named "X" gives type "bluetooth", name "X"
     * and key "bluetooth:X".
     */
    String audioOutJson() {
        try {
            android.media.AudioManager am = (android.media.AudioManager) getSystemService(AUDIO_SERVICE);
            android.media.AudioDeviceInfo best = null; int bestRank = 0;
            for (android.media.AudioDeviceInfo d : am.getDevices(android.media.AudioManager.GET_DEVICES_OUTPUTS)) {
                int r = 0;
                switch (d.getType()) {
                    case android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                    case android.media.AudioDeviceInfo.TYPE_BLE_HEADSET:
                    case android.media.AudioDeviceInfo.TYPE_BLE_SPEAKER: r = 5; break;
                    case android.media.AudioDeviceInfo.TYPE_USB_HEADSET:
                    case android.media.AudioDeviceInfo.TYPE_USB_DEVICE: r = 4; break;
                    case android.media.AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                    case android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET: r = 3; break;
                    case android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: r = 1; break;
                }
                if (r > bestRank) { bestRank = r; best = d; }
            }
            String type = bestRank == 5 ? "bluetooth" : bestRank == 4 ? "usb"
                : bestRank == 3 ? "wired" : "speaker";
            String name = best != null && best.getProductName() != null ? best.getProductName().toString().trim() : "";
            // Wired outputs always get a fixed label. Rank 1 or 0, a blank product name, or a name
            // equal to Build.MODEL falls back to a label for the type. With no ranked device at
            // all, best is null and rank 0 gives the speaker label.
            if (bestRank == 3) name = "Cuffie con filo";
            else if (bestRank <= 1 || name.isEmpty() || name.equals(Build.MODEL))
                name = bestRank == 5 ? "Dispositivo Bluetooth" : bestRank == 4 ? "Cuffie USB"
                    : "Altoparlante del telefono";
            return new JSONObject().put("key", type + ":" + name).put("name", name).put("type", type).toString();
        } catch (Exception e) {
            // Any failure reports the phone speaker, so the page always gets the same JSON shape.
            return "{\"key\":\"speaker\",\"name\":\"Altoparlante del telefono\",\"type\":\"speaker\"}";
        }
    }

    /**
     * Can be called from any thread because it posts to the UI thread. The script's return value
     * is thrown away.
     */
    void js(String script) { runOnUiThread(() -> web.evaluateJavascript(script, null)); }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        // Code 2 answers a parked WebView capture request. ok starts false for an empty result
        // array, which is what a cancelled dialog gives, so the request is granted only if every
        // asked permission was allowed. Otherwise it is denied, and both pending fields are
        // cleared.
        if (code == 2 && pendingCapture != null) {
            boolean ok = res.length > 0; for (int g : res) ok &= (g == PackageManager.PERMISSION_GRANTED);
            if (ok) pendingCapture.grant(pendingGrant != null ? pendingGrant : new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            else pendingCapture.deny();
            pendingCapture = null; pendingGrant = null;
        }
        // Code 9 is the microphone request from asrStart. Allowing it starts the assistant, and
        // denying it tells the page.
        if (code == 9) {
            if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) asrStart();
            else js("window.onAssistantState && onAssistantState('denied')");
        }
    }

    /**
     * asrRunning means a listening session is in progress, and asrOn means the restart loop is on.
     * asrCloud skips on-device recognition, asrNoEngine skips the chosen engine in auto mode, and
     * asrDevice marks the current recognizer as on-device. The two counters count consecutive
     * failures, and asrEngine is the chosen engine's package, or "" for on-device or default.
     */
    private SpeechRecognizer asr;
    private boolean asrRunning, asrOn, asrCloud, asrNoEngine, asrDevice;
    private int asrEngErr, asrDevErr;
    private String asrEngine = "";

    // Streams muted around the start of listening to hide the recognizer's beeps
    private static final int[] ASR_STREAMS = {
            android.media.AudioManager.STREAM_NOTIFICATION,
            android.media.AudioManager.STREAM_SYSTEM,
            android.media.AudioManager.STREAM_MUSIC,
            android.media.AudioManager.STREAM_ACCESSIBILITY};
    // Streams kept muted for as long as the assistant is on
    private static final int[] ASR_QUIET = {
            android.media.AudioManager.STREAM_NOTIFICATION,
            android.media.AudioManager.STREAM_SYSTEM,
            android.media.AudioManager.STREAM_ACCESSIBILITY};
    /**
     * asrVol records the streams muted by asrMute, and asrQuiet the ones muted by asrMuteQuiet.
     * Each method skips streams the other holds, so the two sets never overlap, and a stream is
     * unmuted only by the method that muted it.
     */
    private final java.util.Map<Integer, Integer> asrVol = new java.util.HashMap<>();
    private final java.util.Set<Integer> asrQuiet = new java.util.HashSet<>();
    /**
     * The one pending delayed unmute, kept so a newer schedule can cancel it.
     */
    private Runnable asrUnmute;

    /**
     * The preference picks a package: "gsa" chooses one fixed package, "default" means no
     * component, and "auto" or any other value chooses a second fixed package. Once asrNoEngine is
     * set, auto mode returns null. A component is returned only if that package provides a
     * RecognitionService, and otherwise the result is null and the default recognizer is used.
     */
    private android.content.ComponentName asrComponent() {
        String eng = getSharedPreferences("asr", MODE_PRIVATE).getString("engine", "auto");
        if (asrNoEngine && "auto".equals(eng)) return null;
        String pkg;
        if ("gsa".equals(eng)) pkg = "com.google.android.googlequicksearchbox";
        else if ("default".equals(eng)) pkg = "";
        else pkg = "com.google.android.tts";
        if (pkg.isEmpty()) return null;
        try {
            for (android.content.pm.ResolveInfo ri : getPackageManager().queryIntentServices(
                    new Intent(android.speech.RecognitionService.SERVICE_INTERFACE), 0)) {
                if (ri.serviceInfo != null && pkg.equals(ri.serviceInfo.packageName))
                    return new android.content.ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * The result of add or remove decides whether to change the stream, so calling this twice with
     * the same flag does not mute or unmute twice.
     */
    private void asrMuteQuiet(boolean muta) {
        try {
            android.media.AudioManager am = (android.media.AudioManager) getSystemService(AUDIO_SERVICE);
            for (int s : ASR_QUIET) {
                if (asrVol.containsKey(s)) continue;
                if (muta && asrQuiet.add(s))
                    am.adjustStreamVolume(s, android.media.AudioManager.ADJUST_MUTE, 0);
                else if (!muta && asrQuiet.remove(s))
                    am.adjustStreamVolume(s, android.media.AudioManager.ADJUST_UNMUTE, 0);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Does nothing if the loop is off or a session is already running. A new recognizer is built
     * in this order: on-device on API 31 and later unless asrCloud is set, then the component from
     * asrComponent, then the system default.
     */
    private void asrListen() {
        if (!asrOn || asrRunning) return;
        try {
            if (asr == null) {
                asrDevice = false;
                if (Build.VERSION.SDK_INT >= 31 && !asrCloud) {
                    try { if (SpeechRecognizer.isOnDeviceRecognitionAvailable(this)) {
                        asr = SpeechRecognizer.createOnDeviceSpeechRecognizer(this); asrDevice = true; } }
                    catch (Exception e) { asr = null; }
                }
                asrEngine = "";
                if (asr == null) {
                    android.content.ComponentName cn = asrComponent();
                    if (cn != null) {
                        try { asr = SpeechRecognizer.createSpeechRecognizer(this, cn); asrEngine = cn.getPackageName(); }
                        catch (Exception e) { asr = null; }
                    }
                }
                if (asr == null) asr = SpeechRecognizer.createSpeechRecognizer(this);
                // The listener captures the recognizer's kind as finals, so error handling judges
                // the recognizer that actually failed, even after the fields change for a newer
                // one.
                final boolean dev = asrDevice; final String eng = asrEngine;
                asr.setRecognitionListener(new RecognitionListener() {
                    @Override public void onReadyForSpeech(Bundle b) {
                        js("window.onAssistantState && onAssistantState('listen')");
                        // For recognizers that are not on-device, the muted streams come back 350
                        // ms after listening starts, which replaces the longer unmute scheduled
                        // when listening began.
                        if (!dev) asrUnmuteIn(350);
                    }
                    @Override public void onBeginningOfSpeech() {}
                    @Override public void onRmsChanged(float db) {}
                    @Override public void onBufferReceived(byte[] b) {}
                    @Override public void onEndOfSpeech() {}
                    @Override public void onPartialResults(Bundle b) {
                        java.util.ArrayList<String> ps = b == null ? null
                                : b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                        // A blank first hypothesis is skipped, and otherwise the whole list goes
                        // to the page as a JSON array.
                        if (ps == null || ps.isEmpty() || ps.get(0) == null || ps.get(0).trim().isEmpty()) return;
                        js("window.onAssistantPartial && onAssistantPartial(" + new org.json.JSONArray(ps) + ")");
                    }
                    @Override public void onResults(Bundle b) {
                        // A result resets the engine error count, and the on-device count only
                        // when this recognizer was on-device. Listening starts again after 600 ms.
                        asrRunning = false; asrEngErr = 0; if (dev) asrDevErr = 0;
                        java.util.ArrayList<String> res =
                            b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                        if (res != null && !res.isEmpty())
                            js("window.onAssistant && onAssistant(" + new org.json.JSONArray(res) + ")");
                        asrAgain(600);
                    }
                    @Override public void onError(int err) {
                        asrRunning = false; asrMute(false);
                        // Counts only these engine errors, and only for a chosen engine, because
                        // of short-circuiting. Example: three consecutive ERROR_SERVER results
                        // with no success in between set asrNoEngine, drop the recognizer and
                        // retry after 400 ms. The rebuild then skips the chosen engine in auto
                        // mode.
                        if (!eng.isEmpty() && (err == SpeechRecognizer.ERROR_CLIENT || err == SpeechRecognizer.ERROR_SERVER_DISCONNECTED
                                    || err == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED || err == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE
                                    || err == SpeechRecognizer.ERROR_SERVER || err == SpeechRecognizer.ERROR_RECOGNIZER_BUSY)
                                && ++asrEngErr >= 3) {
                            asrNoEngine = true; try { asr.destroy(); } catch (Exception ig) {} asr = null;
                            asrAgain(400); return;
                        }
                        // Without microphone permission the loop cannot work, so the assistant is
                        // turned off completely.
                        if (err == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) { asrStop(); return; }
                        // No match and speech timeout are normal results of silence, so they do
                        // not count against the on-device recognizer.
                        boolean rimpalloReale = (err == SpeechRecognizer.ERROR_NO_MATCH || err == SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
                        if (dev && !rimpalloReale) {
                            // Language errors switch away from on-device recognition at once, and
                            // other errors switch on the third in a row. No code in this class
                            // sets asrCloud back to false.
                            if (err == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED || err == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE
                                    || ++asrDevErr >= 3) {
                                // On API 33 and later, a missing language asks the recognizer to
                                // download its model before switching to a recognizer that is not
                                // on-device.
                                if (Build.VERSION.SDK_INT >= 33 && (err == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
                                        || err == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE))
                                    try { asr.triggerModelDownload(asrIntent()); } catch (Exception e) {}
                                asrCloud = true; try { asr.destroy(); } catch (Exception e) {}
                                asr = null; asrAgain(300); return;
                            }
                        }
                        // Busy, client and disconnect errors rebuild the recognizer after 900 ms.
                        // A network error waits 3 s, and any other error, including no match,
                        // restarts after 80 ms.
                        if (err == SpeechRecognizer.ERROR_RECOGNIZER_BUSY || err == SpeechRecognizer.ERROR_CLIENT
                                || err == SpeechRecognizer.ERROR_SERVER_DISCONNECTED) {
                            try { asr.destroy(); } catch (Exception ig) {}
                            asr = null; asrAgain(900);
                        } else asrAgain(err == SpeechRecognizer.ERROR_NETWORK ? 3000 : 80);
                    }
                    @Override public void onEvent(int t, Bundle b) {}
                });
            }
            // The session is marked running before it starts, so asrAgain callbacks that fire in
            // between do not start a second one. For recognizers that are not on-device, the beep
            // streams are muted and unmuted after at most 1200 ms. If anything throws, the state
            // is reset and another try follows after 1.5 s.
            asrRunning = true;
            js("window.onAssistantState && onAssistantState('listen')");
            if (!asrDevice) { asrMute(true); asrUnmuteIn(1200); }
            asr.startListening(asrIntent());
        } catch (Exception e) { asrRunning = false; asrMute(false); asrAgain(1500); }
    }

    private Intent asrIntent() {
        // Asks for Italian free-form recognition with up to three hypotheses and partial results.
        // The recognizer is asked for at least 15 s of input, and silence ends a phrase after 1.5
        // to 2 s.
        Intent rec = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "it-IT")
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
                .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 15000L)
                .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 2000L)
                .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1500L)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        rec.putExtra("calling_package", getPackageName());
        return rec;
    }

    /**
     * Without RECORD_AUDIO it asks under code 9, and onRequestPermissionsResult calls asrStart
     * again if permission is given. asrOn must be set before asrListen, which returns at once
     * while the loop is off.
     */
    void asrStart() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 9); return; }
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            js("window.onAssistantState && onAssistantState('unavailable')"); return; }
        asrOn = true;
        // The static reference lets other components reach the activity running the assistant.
        // onDestroy clears it only if it still points here.
        inst = this;
        asrMuteQuiet(true);
        AssistantService.start(this);
        asrListen(); js("window.onAssistantState && onAssistantState('on')");
    }

    void asrStop() {
        asrOn = false;
        asrHalt();
        AssistantService.stop(this);
        js("window.onAssistantState && onAssistantState('off')");
    }

    /**
     * Called from outside the UI thread, so the stop is posted to it.
     */
    void assistantOffFromNotification() { runOnUiThread(this::asrStop); }

    /**
     * Cancels and destroys the recognizer, then restores both groups of muted streams. It does not
     * touch asrOn, so callers decide whether the loop continues.
     */
    private void asrHalt() {
        asrRunning = false;
        try { if (asr != null) { asr.cancel(); asr.destroy(); } } catch (Exception ignored) {}
        asr = null;
        asrMute(false); asrMuteQuiet(false);
    }

    private void asrMute(boolean m) {
        try { android.media.AudioManager am = (android.media.AudioManager) getSystemService(AUDIO_SERVICE);
            for (int s : ASR_STREAMS) {
                if (asrQuiet.contains(s)) continue;
                // The first mute of a stream records it in asrVol, and a stream already recorded
                // is left alone, so repeated calls mute it only once.
                if (m && !asrVol.containsKey(s)) {
                    asrVol.put(s, am.getStreamVolume(s));
                    am.adjustStreamVolume(s, android.media.AudioManager.ADJUST_MUTE, 0);
                } else if (!m && asrVol.containsKey(s)) {
                    am.adjustStreamVolume(s, android.media.AudioManager.ADJUST_UNMUTE, 0);
                    asrVol.remove(s);
                }
            }
        } catch (Exception ignored) {}
    }

    private void asrUnmuteIn(long ms) {
        // Only the latest schedule stays active, because the earlier pending unmute is removed
        // first.
        if (asrUnmute != null) web.removeCallbacks(asrUnmute);
        asrUnmute = () -> asrMute(false);
        web.postDelayed(asrUnmute, ms);
    }

    private void asrAgain(long ms) {
        if (!asrOn) return;
        // The loop state is checked again when the delay runs out, since the assistant may have
        // been stopped or a session started in the meantime.
        web.postDelayed(() -> { if (asrOn && !asrRunning) asrListen(); }, ms);
    }

    @Override public void onPictureInPictureModeChanged(boolean pip, android.content.res.Configuration cfg) {
        super.onPictureInPictureModeChanged(pip, cfg);
        // Tells the page when picture-in-picture starts or ends, so it can change its layout.
        js("window.onPip && onPip(" + pip + ")");
    }

    @Override protected void onPause() { super.onPause(); App.foreground = false; }

    /**
     * An update waiting to install is launched on return. An active assistant loop resumes after
     * 600 ms.
     */
    @Override protected void onResume() {
        super.onResume();
        App.foreground = true;
        if (Updater.hasPending()) Updater.launch(this);
        if (asrOn) asrAgain(600);
    }

    void launchFolderPicker() {
        // A picker that cannot be launched is reported as "", the same as a cancel.
        try { folderPicker.launch(null); }
        catch (Exception e) { App.folderPicked(""); }
    }

    /**
     * Only trees from the external storage provider can become a file path, and any other tree
     * shows a toast and returns "". The tree id splits at its first colon into volume and relative
     * path. For example, "primary:Music/Rock" becomes the external storage directory followed by
     * "/Music/Rock". "ABCD-1234:Songs" becomes "/storage/ABCD-1234/Songs", and "primary:" becomes
     * the root alone.
     */
    private static String treeToPath(android.net.Uri uri) {
        if (uri == null || !"com.android.externalstorage.documents".equals(uri.getAuthority())) {
            if (uri != null) App.toast("Scegli una cartella della memoria del telefono");
            return "";
        }
        String docId = android.provider.DocumentsContract.getTreeDocumentId(uri);
        int col = docId.indexOf(':');
        String vol = col < 0 ? docId : docId.substring(0, col);
        String rel = col < 0 ? "" : docId.substring(col + 1);
        String root = "primary".equalsIgnoreCase(vol)
            ? android.os.Environment.getExternalStorageDirectory().getPath()
            : "/storage/" + vol;
        return rel.isEmpty() ? root : root + "/" + rel;
    }

    /**
     * A URL that no app can open is silently ignored.
     */
    private void openExternal(String url) { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) {} }

    /**
     * Notifications are asked for on API 33 and later, and legacy write access on 29 and below.
     * Media audio and video are asked for on 33 and later, and plain read access on 30 to 32. Only
     * permissions not yet granted are requested.
     */
    private void askPermissions() {
        List<String> need = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            need.add(Manifest.permission.POST_NOTIFICATIONS);
        if (Build.VERSION.SDK_INT <= 29) need.add("android.permission.WRITE_EXTERNAL_STORAGE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            need.add(Manifest.permission.READ_MEDIA_AUDIO);
            need.add(Manifest.permission.READ_MEDIA_VIDEO);
        } else if (Build.VERSION.SDK_INT >= 30)
            need.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        List<String> toAsk = new ArrayList<>();
        for (String p : need) if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) toAsk.add(p);
        if (!toAsk.isEmpty()) requestPermissions(toAsk.toArray(new String[0]), 1);
    }

    /**
     * Back leaves video fullscreen first. Otherwise the task moves to the background without
     * finishing, so the WebView and the assistant keep running.
     */
    @Override public void onBackPressed() {
        if (fullscreen) { chrome.onHideCustomView(); return; }
        moveTaskToBack(true);
    }

    @Override protected void onDestroy() {
        // Stops the assistant and its service, restoring any muted streams, before the WebView is
        // destroyed.
        if (asrOn) { asrOn = false; asrHalt(); AssistantService.stop(this); }
        // Each static reference is cleared only if it still points to this instance, so a newer
        // activity's reference is not wiped.
        if (inst == this) inst = null;
        if (App.activity.get() == this) App.activity = new java.lang.ref.WeakReference<>(null);
        ((android.media.AudioManager) getSystemService(AUDIO_SERVICE)).unregisterAudioDeviceCallback(audioCb);
        web.destroy(); super.onDestroy();
    }

    static MainActivity inst;

    /**
     * Every public method here is callable from the page's scripts. Work that touches views or
     * starts activities is posted to the UI thread, and slow work runs on new threads. Results of
     * that work come back through js() callbacks.
     */
    private class Bridge {
        /**
         * Cached id of the first camera that reports a flash unit, found on the first torch call.
         */
        private String torchId;

        /**
         * Returns the saved crash report once and deletes the file, so each crash is shown only
         * once. It returns "" when no report exists or reading fails.
         */
        @android.webkit.JavascriptInterface public String lastCrash() {
            File f = new File(getFilesDir(), "crash_java.json");
            if (!f.isFile()) return "";
            try {
                String s = new String(Files.readAllBytes(f.toPath()), "UTF-8");
                f.delete();
                return s;
            } catch (Exception e) { return ""; }
        }

        @android.webkit.JavascriptInterface public void testCrash() {
            // Only in debuggable builds, this throws on the UI thread to trigger the app's crash
            // handling.
            if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                runOnUiThread(() -> { throw new IllegalStateException("Crash di prova v8"); });
        }

        /**
         * Uses only last known fixes, taking the newest across enabled providers, and never
         * requests a new fix. The reply is {"perm":false} without permission, {"perm":true} with
         * no fix, full data with the fix's age in seconds, or {} on error. The permission asked
         * with code 5 is not handled in onRequestPermissionsResult, so the page must call again.
         */
        @android.webkit.JavascriptInterface public String location(boolean ask) {
            try {
                if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (ask) runOnUiThread(() -> requestPermissions(
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 5));
                    return "{\"perm\":false}";
                }
                LocationManager lm = getSystemService(LocationManager.class);
                Location best = null;
                for (String p : lm.getProviders(true)) {
                    Location l = lm.getLastKnownLocation(p);
                    if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
                }
                if (best == null) return "{\"perm\":true}";
                return new JSONObject().put("perm", true).put("lat", best.getLatitude())
                    .put("lon", best.getLongitude())
                    .put("age", (System.currentTimeMillis() - best.getTime()) / 1000L).toString();
            } catch (Exception e) { return "{}"; }
        }

        @android.webkit.JavascriptInterface public String powerInfo() {
            try {
                // Registering a null receiver only reads the last battery broadcast, which stays
                // stored after it is sent. No receiver is actually registered.
                Intent bat = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int level = bat == null ? -1 : bat.getIntExtra("level", -1);
                int scale = bat == null ? 100 : bat.getIntExtra("scale", 100);
                boolean charging = bat != null && bat.getIntExtra("plugged", 0) != 0;
                PowerManager pm = getSystemService(PowerManager.class);
                ConnectivityManager cm = getSystemService(ConnectivityManager.class);
                // The level becomes a percentage of scale: level 45 with scale 50 gives 90. An
                // unknown level reports 100.
                return new JSONObject().put("level", level >= 0 ? Math.round(level * 100f / scale) : 100)
                    .put("charging", charging)
                    .put("powerSave", pm.isPowerSaveMode())
                    .put("metered", cm.isActiveNetworkMetered()).toString();
            } catch (Exception e) { return "{}"; }
        }

        @android.webkit.JavascriptInterface public boolean isTv() {
            UiModeManager um = getSystemService(UiModeManager.class);
            // Both checks compare the current UI mode type, and a missing UiModeManager gives
            // false.
            return um != null && um.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        }

        @android.webkit.JavascriptInterface public boolean isCar() {
            UiModeManager um = getSystemService(UiModeManager.class);
            return um != null && um.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
        }

        /**
         * Same result rules as readClip, reading the first clip item as text.
         */
        @android.webkit.JavascriptInterface public String readClipboard() {
            ClipData cd = getSystemService(ClipboardManager.class).getPrimaryClip();
            if (cd == null || cd.getItemCount() == 0) return "";
            CharSequence t = cd.getItemAt(0).coerceToText(MainActivity.this);
            return t == null ? "" : t.toString();
        }

        @android.webkit.JavascriptInterface public void copyText(String text) {
            getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("SpotyBar", text));
        }

        @android.webkit.JavascriptInterface public int versionCode() {
            int v = 0;
            // The long version code is cast to int, and any failure returns 0.
            try { v = (int) getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode(); }
            catch (Exception ignored) {}
            return v;
        }

        @android.webkit.JavascriptInterface public String versionName() {
            try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
            catch (Exception e) { return ""; }
        }

        /**
         * The install runs on its own thread, so the page's script is not blocked.
         */
        @android.webkit.JavascriptInterface public void installUpdate(String url) {
            new Thread(() -> Updater.install(MainActivity.this, url), "update").start();
        }

        @android.webkit.JavascriptInterface public void mediaState(String json) {
            PlayerService.update(MainActivity.this, json);
        }

        @android.webkit.JavascriptInterface public void openUrl(String url) { runOnUiThread(() -> openExternal(url)); }

        /**
         * Switches root, WebView and system-bar icon colours together. The dark colour is the one
         * used at startup.
         */
        @android.webkit.JavascriptInterface public void setTheme(boolean light) {
            runOnUiThread(() -> {
                int bg = Color.parseColor(light ? "#f3f4f8" : "#0b0c10");
                root.setBackgroundColor(bg);
                web.setBackgroundColor(bg);
                WindowInsetsControllerCompat c = WindowCompat.getInsetsController(getWindow(), root);
                c.setAppearanceLightStatusBars(light);
                c.setAppearanceLightNavigationBars(light);
            });
        }

        @android.webkit.JavascriptInterface public void torch(boolean on) {
            try {
                CameraManager cm = (CameraManager) getSystemService(CAMERA_SERVICE);
                if (torchId == null) {
                    for (String id : cm.getCameraIdList()) {
                        Boolean flash = cm.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                        if (Boolean.TRUE.equals(flash)) { torchId = id; break; }
                    }
                }
                // On a device with no flash camera, torchId stays null and the call does nothing.
                if (torchId != null) cm.setTorchMode(torchId, on);
            } catch (Exception ignored) {}
        }

        @android.webkit.JavascriptInterface public void vibrate(int ms) {
            try {
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (v != null && v.hasVibrator()) {
                    // The duration is clamped to 5 to 500 ms, so 1000 becomes 500 and 0 becomes 5.
                    int len = Math.max(5, Math.min(500, ms));
                    if (Build.VERSION.SDK_INT >= 26) {
                        v.vibrate(VibrationEffect.createOneShot(len, VibrationEffect.DEFAULT_AMPLITUDE)); return; }
                    v.vibrate(len);
                }
            } catch (Exception ignored) {}
        }

        @android.webkit.JavascriptInterface public void djMode(boolean on) {
            // Turning it on locks sensor landscape, keeps the screen on and hides the system bars,
            // which a swipe can bring back for a moment. Turning it off undoes all three.
            runOnUiThread(() -> {
                setRequestedOrientation(on ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                                           : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                androidx.core.view.WindowInsetsControllerCompat c =
                    androidx.core.view.WindowCompat.getInsetsController(getWindow(), root);
                if (on) { c.setSystemBarsBehavior(androidx.core.view.WindowInsetsControllerCompat
                              .BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                          c.hide(androidx.core.view.WindowInsetsCompat.Type.systemBars()); }
                else c.show(androidx.core.view.WindowInsetsCompat.Type.systemBars());
            });
        }

        @android.webkit.JavascriptInterface public void notify(String t, String b) { App.notifyLocal(t, b); }
        @android.webkit.JavascriptInterface public void speak(String t) { App.speak(t); }
        @android.webkit.JavascriptInterface public boolean pinOwnerWidget() {
            android.appwidget.AppWidgetManager mgr = getSystemService(android.appwidget.AppWidgetManager.class);
            // Returns false when the launcher cannot pin widgets. true only means the pin request
            // was sent, not that the widget was placed.
            if (mgr == null || !mgr.isRequestPinAppWidgetSupported()) return false;
            return mgr.requestPinAppWidget(new android.content.ComponentName(MainActivity.this, OwnerWidget.class), null, null);
        }

        @android.webkit.JavascriptInterface public boolean addTile(String kind) {
            // Returns false before API 33 or without the service. "recognize" picks one tile, and
            // any other kind picks the play tile. true only means the request was posted, and the
            // outcome reaches the page later as a toast, where "already added" also counts as
            // success.
            if (Build.VERSION.SDK_INT < 33) return false;
            boolean rec = "recognize".equals(kind);
            StatusBarManager sbm = getSystemService(StatusBarManager.class);
            if (sbm == null) return false;
            runOnUiThread(() -> sbm.requestAddTileService(
                new ComponentName(MainActivity.this, rec ? QuickTiles.Recognize.class : QuickTiles.Play.class),
                rec ? "Riconosci brano" : "SpotyBar",
                Icon.createWithResource(MainActivity.this, rec ? R.drawable.ic_music : R.drawable.ic_play),
                getMainExecutor(),
                res -> js("window.toast && toast(" + JSONObject.quote(res != StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED
                    && res != StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED
                    ? "Riquadro non aggiunto" : "\u2714 Riquadro nella tendina: scorri dall'alto") + ")")));
            return true;
        }

        @android.webkit.JavascriptInterface public void morningReport(boolean on) {
            MorningReport.schedule(MainActivity.this, on);
        }

        @android.webkit.JavascriptInterface public String audioOutput() {
            return audioOutJson();
        }

        @android.webkit.JavascriptInterface public void sleepTimer(long ms) {
            // Any earlier timer is cancelled first, and a value of 0 or less only cancels.
            // Example: 1,800,000 ms sends the "sleep" command after 30 minutes.
            sleepHandler.removeCallbacksAndMessages(null);
            if (ms > 0L) sleepHandler.postDelayed(() -> playerCommand("sleep"), ms);
        }

        @android.webkit.JavascriptInterface public void shareText(String text) {
            Intent s = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text);
            runOnUiThread(() -> startActivity(Intent.createChooser(s, "Invita un amico")));
        }
        @android.webkit.JavascriptInterface public void assistantStart() {
            runOnUiThread(MainActivity.this::asrStart);
        }

        @android.webkit.JavascriptInterface public void assistantStop() {
            runOnUiThread(MainActivity.this::asrStop);
        }

        @android.webkit.JavascriptInterface public String assistantEngine(String pick) {
            if (pick != null && !pick.isEmpty()) {
                // Saving a choice clears the fallback flag and error count. The current recognizer
                // is then dropped and rebuilt 300 ms later with the new preference.
                getSharedPreferences("asr", MODE_PRIVATE).edit().putString("engine", pick).apply();
                runOnUiThread(() -> {
                    asrNoEngine = false; asrEngErr = 0;
                    if (asr != null) { try { asr.cancel(); asr.destroy(); } catch (Exception ignored) {} asr = null;
                        asrRunning = false; asrAgain(300); }
                });
            }
            // The reset above is only posted, so this reply describes the recognizer still in use:
            // "device", the chosen engine's package, or "default".
            if (asrDevice) return "device";
            return asrEngine.isEmpty() ? "default" : asrEngine;
        }

        @android.webkit.JavascriptInterface public int mediaVolume(String key) {
            android.media.AudioManager am = (android.media.AudioManager) getSystemService(AUDIO_SERVICE);
            if (am == null) return -1;
            // The step is one sixth of the maximum, rounded, and at least 1. With max 15, st =
            // round(2.5) = 3, so "up" from 7 gives 10, and "set:50" gives round(7.5) = 8.
            int max = Math.max(1, am.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC));
            int cur = am.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
            int st = Math.max(1, Math.round(max / 6f));
            try {
                if ("up".equals(key)) {
                    am.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC, android.media.AudioManager.ADJUST_UNMUTE, 0);
                    am.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, Math.min(max, cur + st),
                        android.media.AudioManager.FLAG_SHOW_UI);
                } else if ("down".equals(key)) {
                    am.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, Math.max(0, cur - st),
                        android.media.AudioManager.FLAG_SHOW_UI);
                } else if ("mute".equals(key)) {
                    am.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC, android.media.AudioManager.ADJUST_MUTE,
                        android.media.AudioManager.FLAG_SHOW_UI);
                } else if ("unmute".equals(key)) {
                    am.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC, android.media.AudioManager.ADJUST_UNMUTE,
                        android.media.AudioManager.FLAG_SHOW_UI);
                } else if (key != null && key.startsWith("set:")) {
                    am.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC, android.media.AudioManager.ADJUST_UNMUTE, 0);
                    // A malformed number throws, is caught, and only the current level is
                    // reported. The percentage is clamped to 0 to 100 before it is scaled.
                    int pct = Math.max(0, Math.min(100, Integer.parseInt(key.substring(4))));
                    am.setStreamVolume(android.media.AudioManager.STREAM_MUSIC,
                        Math.round(max * pct / 100f), android.media.AudioManager.FLAG_SHOW_UI);
                }
            } catch (Exception ignored) {}
            // Returns 0 while muted, otherwise the level as a percentage of the maximum, and -1
            // without an audio manager.
            if (am.isStreamMute(android.media.AudioManager.STREAM_MUSIC)) return 0;
            return Math.round(am.getStreamVolume(android.media.AudioManager.STREAM_MUSIC) * 100f / max);
        }

        @android.webkit.JavascriptInterface public void voiceSearch() {
            // The result arrives in voiceLauncher, which passes the top hypothesis to onVoice.
            Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_PROMPT, "Cosa vuoi ascoltare?");
            runOnUiThread(() -> {
                try { voiceLauncher.launch(i); }
                catch (Exception e) { App.toast("Riconoscimento vocale non disponibile su questo telefono"); }
            });
        }

        @android.webkit.JavascriptInterface public void enterPip() {
            // Picture-in-picture needs API 26, and the window uses a 16:9 ratio.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                App.toast("Finestra mobile: serve Android 8 o più recente"); return; }
            runOnUiThread(() -> {
                try {
                    android.app.PictureInPictureParams par = new android.app.PictureInPictureParams.Builder()
                        .setAspectRatio(new android.util.Rational(16, 9)).build();
                    enterPictureInPictureMode(par);
                } catch (Exception e) { App.toast("Finestra mobile non disponibile"); }
            });
        }

        @android.webkit.JavascriptInterface public void setRingtone(String file, String type) {
            new Thread(() -> {
                String r = Media.ringtone(MainActivity.this, file, type);
                // An "ok" result is sent as true, and any other result is sent as a quoted string.
                js("window.onRingtone && onRingtone(" + ("ok".equals(r) ? "true" : org.json.JSONObject.quote(r)) + ")");
            }, "ringtone").start();
        }

        @android.webkit.JavascriptInterface
        public void saveFile(String name, String content) {
            new Thread(() -> {
                // Saves to downloads and tells the page. On success it then offers a chooser to
                // send the same file elsewhere, typed as CSV for a .csv name and JSON otherwise.
                android.net.Uri out = Media.saveDownload(MainActivity.this, name, content);
                js("window.onSaved && onSaved(" + (out != null) + ",'Download'," + org.json.JSONObject.quote(name) + ")");
                if (out == null) return;
                Intent send = new Intent(Intent.ACTION_SEND)
                    .setType(name.endsWith(".csv") ? "text/csv" : "application/json")
                    .putExtra(Intent.EXTRA_STREAM, out)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                runOnUiThread(() -> { try {
                    startActivity(Intent.createChooser(send, "Salva anche su…"));
                } catch (Exception ignored) {} });
            }, "save").start();
        }

        @android.webkit.JavascriptInterface public void saveBase64(String name, String mime, String b64) {
            new Thread(() -> {
                // The data is decoded and saved on a background thread. The given MIME type is
                // used both for the saved file and for the send intent that follows.
                byte[] data = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
                android.net.Uri out = Media.saveBytes(MainActivity.this, name, mime, data);
                js("window.onSaved && onSaved(" + (out != null) + ",'Download'," + org.json.JSONObject.quote(name) + ")");
                if (out == null) return;
                Intent send = new Intent(Intent.ACTION_SEND).setType(mime)
                    .putExtra(Intent.EXTRA_STREAM, out)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                runOnUiThread(() -> { try {
                    startActivity(Intent.createChooser(send, "Invia o salva…"));
                } catch (Exception ignored) {} });
            }, "save-bin").start();
        }

        @android.webkit.JavascriptInterface public void saveDocument(String name, String mime, String b64) {
            // Stores the bytes for docSaver, which writes them once the user picks a location. The
            // contract offers the file as application/json, and the name is only the suggested
            // title.
            docData = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
            docName = name;
            runOnUiThread(() -> {
                try { docSaver.launch(name); }
                catch (Exception e) { js("window.onDocSaved && onDocSaved(false, '')"); }
            });
        }

        @android.webkit.JavascriptInterface public void shareFile(String path, String mime) {
            runOnUiThread(() -> {
                try {
                    android.net.Uri uri = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".files",
                        new File(path));
                    Intent send = new Intent(Intent.ACTION_SEND)
                        .setType(mime == null || mime.isEmpty() ? "*/*" : mime)
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(send, "Condividi"));
                } catch (Exception e) { App.toast("Condivisione non riuscita"); }
            });
        }

        @android.webkit.JavascriptInterface public boolean biometricAvailable() {
            boolean ok = false;
            try {
                // Uses BiometricManager with weak biometrics on API 30 and later, and only the
                // fingerprint hardware feature on 28 and 29. Older versions report false.
                if (Build.VERSION.SDK_INT >= 30) {
                    android.hardware.biometrics.BiometricManager bm =
                        getSystemService(android.hardware.biometrics.BiometricManager.class);
                    ok = bm != null && bm.canAuthenticate(
                        android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_WEAK)
                        == android.hardware.biometrics.BiometricManager.BIOMETRIC_SUCCESS;
                } else if (Build.VERSION.SDK_INT >= 28) {
                    ok = getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_FINGERPRINT);
                }
            } catch (Exception ignored) {}
            return ok;
        }

        /**
         * Every outcome ends in an onBio call: success gives true, and an error, cancel, the PIN
         * button or a failure to build the prompt gives false.
         */
        @android.webkit.JavascriptInterface public void biometric() {
            if (Build.VERSION.SDK_INT < 28) { js("window.onBio && onBio(false)"); return; }
            runOnUiThread(() -> {
                try {
                    android.hardware.biometrics.BiometricPrompt prompt =
                        new android.hardware.biometrics.BiometricPrompt.Builder(MainActivity.this)
                            .setTitle("Sblocca l'app")
                            .setSubtitle("Usa l'impronta o il viso")
                            .setNegativeButton("Usa il PIN", getMainExecutor(),
                                (dialog, which) -> js("window.onBio && onBio(false)"))
                            .build();
                    prompt.authenticate(new android.os.CancellationSignal(), getMainExecutor(),
                        new android.hardware.biometrics.BiometricPrompt.AuthenticationCallback() {
                            @Override public void onAuthenticationSucceeded(
                                    android.hardware.biometrics.BiometricPrompt.AuthenticationResult r) {
                                js("window.onBio && onBio(true)");
                            }
                            @Override public void onAuthenticationError(int code, CharSequence msg) {
                                js("window.onBio && onBio(false)");
                            }
                        });
                } catch (Exception e) { js("window.onBio && onBio(false)"); }
            });
        }

        @android.webkit.JavascriptInterface public void shareImage(String b64, String text) {
            new Thread(() -> {
                try {
                    // The image is written to one fixed cache file, which each call overwrites,
                    // then shared with its caption through the file provider.
                    java.io.File dir = new java.io.File(getCacheDir(), "share");
                    dir.mkdirs();
                    java.io.File f = new java.io.File(dir, "il-mio-anno-in-musica.png");
                    try (java.io.OutputStream os = new java.io.FileOutputStream(f)) {
                        os.write(android.util.Base64.decode(b64, android.util.Base64.DEFAULT));
                    }
                    android.net.Uri uri = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".files", f);
                    android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND)
                        .setType("image/png")
                        .putExtra(android.content.Intent.EXTRA_STREAM, uri)
                        .putExtra(android.content.Intent.EXTRA_TEXT, text)
                        .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    runOnUiThread(() -> startActivity(
                        android.content.Intent.createChooser(send, "Condividi")));
                } catch (Exception e) { App.toast("Condivisione non riuscita"); }
            }, "share-img").start();
        }

        @android.webkit.JavascriptInterface public void copyFiles(String json) {
            // Malformed JSON returns quietly, with no picker and no onCopied callback. The paths
            // wait in copyPaths until copyPicker's result arrives.
            try { org.json.JSONArray a = new org.json.JSONArray(json);
                copyPaths = new String[a.length()];
                for (int i = 0; i < a.length(); i++) copyPaths[i] = a.getString(i);
            } catch (Exception e) { return; }
            runOnUiThread(() -> { App.toast("Scegli la scheda SD o la chiavetta, poi una cartella");
                copyPicker.launch(null); });
        }

        @android.webkit.JavascriptInterface public String bubble(boolean pin) {
            // Both bubble calls defer to Bubble and return its answer directly.
            return Bubble.toggle(MainActivity.this, pin);
        }

        @android.webkit.JavascriptInterface public boolean bubbleOn() {
            return Bubble.isOn(MainActivity.this);
        }

        @android.webkit.JavascriptInterface public void cast(String url) {
            // Casting runs on the UI thread through the shared CastHelper instance.
            runOnUiThread(() -> CastHelper.get(MainActivity.this).cast(url));
        }

        @android.webkit.JavascriptInterface public String castDebug(String url) {
            // Only in debuggable builds. An exception is returned as text instead of being thrown
            // into the page.
            if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) == 0) return "";
            try { return CastHelper.get(MainActivity.this).debugServe(url); }
            catch (Exception e) { return "errore: " + e; }
        }

        @android.webkit.JavascriptInterface public String widgetTest() {
            // Only in debuggable builds. The page's calling thread blocks for up to 10 s while the
            // UI thread hosts each home widget in turn and records its text, or "non autorizzato"
            // when binding is refused. Each widget id is deleted again after it is read.
            if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) == 0) return "";
            final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
            final org.json.JSONObject out = new org.json.JSONObject();
            runOnUiThread(() -> {
                try {
                    android.appwidget.AppWidgetHost host = new android.appwidget.AppWidgetHost(MainActivity.this, 4242);
                    android.appwidget.AppWidgetManager mgr = android.appwidget.AppWidgetManager.getInstance(MainActivity.this);
                    for (Class<?> cls : new Class<?>[] {HomeWidgets.Chart.class, HomeWidgets.Playlists.class, HomeWidgets.Recognize.class}) {
                        int id = host.allocateAppWidgetId();
                        if (!mgr.bindAppWidgetIdIfAllowed(id, new android.content.ComponentName(MainActivity.this, cls))) {
                            host.deleteAppWidgetId(id); out.put(cls.getSimpleName(), "non autorizzato"); continue;
                        }
                        android.appwidget.AppWidgetHostView view = host.createView(MainActivity.this, id,
                            mgr.getAppWidgetInfo(id));
                        android.widget.RemoteViews rv = cls == HomeWidgets.Chart.class ? HomeWidgets.chart(MainActivity.this)
                            : cls == HomeWidgets.Playlists.class ? HomeWidgets.playlists(MainActivity.this)
                            : HomeWidgets.recognize(MainActivity.this);
                        view.updateAppWidget(rv);
                        // Collect every text shown by the widget, breadth first
                        StringBuilder txt = new StringBuilder();
                        java.util.ArrayDeque<android.view.View> q = new java.util.ArrayDeque<>();
                        q.add(view);
                        while (!q.isEmpty()) {
                            android.view.View v = q.poll();
                            if (v instanceof android.widget.TextView)
                                txt.append(((android.widget.TextView) v).getText()).append(" | ");
                            if (v instanceof android.view.ViewGroup)
                                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                                    q.add(((android.view.ViewGroup) v).getChildAt(i));
                        }
                        out.put(cls.getSimpleName(), txt.toString());
                        host.deleteAppWidgetId(id);
                    }
                } catch (Exception e) {
                    try { out.put("errore", e.toString()); } catch (Exception ig) {}
                }
                done.countDown();
            });
            // If the wait ends early, the reply holds whatever the UI thread has recorded so far.
            try { done.await(10, java.util.concurrent.TimeUnit.SECONDS); }
            catch (InterruptedException e) {}
            return out.toString();
        }

        @android.webkit.JavascriptInterface public void autoTest() {
            // Only in debuggable builds, the self-test runs on the UI thread.
            if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) == 0) return;
            runOnUiThread(() -> AutoTest.run(MainActivity.this));
        }

        @android.webkit.JavascriptInterface public void widgetData(String json) { HomeWidgets.save(MainActivity.this, json); }

        /**
         * The chosen folder is passed to App.folderPicked as a file path, or "" on cancel or for
         * unsupported trees.
         */
        @android.webkit.JavascriptInterface public void pickFolder() { runOnUiThread(MainActivity.this::launchFolderPicker); }
    }

}
