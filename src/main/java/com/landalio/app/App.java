/*
 * Holds process-wide state that services, receivers and tiles read without a context: a weak
 * reference to the current MainActivity, the local server's port and a foreground flag. onCreate
 * must run before the other helpers, because toast, speak and notifyLocal use the application
 * instance it stores. Toasts and speech are posted to the main looper, so callers may be on any
 * thread. onCreate also installs a default uncaught-exception handler that writes the last crash
 * as JSON into the files directory and then passes the exception on.
 */
package com.landalio.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONObject;

/** Shared state of the shell (activity, local server port), user messages, speech, and the crash writer. */
public class App extends Application {
    /**
     * Weak, so a destroyed activity can still be collected; every reader must check get() for
     * null, as folderPicked does.
     */
    static WeakReference<MainActivity> activity = new WeakReference<>(null);
    static volatile int port;
    static volatile boolean foreground;
    private static App app;
    private static TextToSpeech tts;
    private static boolean ttsReady;
    private static String ttsText;
    /**
     * Starts at 100 and grows by one on each notifyLocal call, so each message gets its own
     * notification instead of replacing the previous one.
     */
    private static int notifyId = 100;

    static String url() { return "http://127.0.0.1:" + port + "/"; }

    @Override public void onCreate() {
        super.onCreate();
        app = this;
        // Captured before ours is installed, so the previous handler still runs after the crash
        // file is written.
        Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            // The file name is fixed, so only the latest crash is kept; any failure while writing
            // is swallowed so the chained handler below still runs.
            try (FileOutputStream o = new FileOutputStream(new File(getFilesDir(), "crash_java.json"))) {
                StringWriter st = new StringWriter(); e.printStackTrace(new PrintWriter(st));
                o.write(new JSONObject().put("thread", t.getName()).put("error", e.toString())
                    .put("stack", st.toString()).put("time", System.currentTimeMillis()).toString().getBytes("UTF-8"));
            } catch (Exception ignored) {}
            if (next != null) next.uncaughtException(t, e);
        });
    }

    private static void main(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    static void toast(String msg) { main(() -> Toast.makeText(app, msg, Toast.LENGTH_LONG).show()); }

    static void speak(String text) {
        main(() -> {
            // Once the engine is ready, QUEUE_FLUSH drops whatever is still being spoken in favour
            // of the new text.
            if (ttsReady) { tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "say"); return; }
            // Until the engine reports ready, only the latest text is stored; a second call during
            // init overwrites the first, and the init callback speaks whatever is stored at that
            // moment.
            ttsText = text;
            if (tts == null) tts = new TextToSpeech(app, st -> {
                if (st != TextToSpeech.SUCCESS) return;
                tts.setLanguage(Locale.ITALIAN); ttsReady = true;
                if (ttsText != null) tts.speak(ttsText, TextToSpeech.QUEUE_FLUSH, null, "say");
                ttsText = null;
            });
        });
    }

    static void notifyLocal(String title, String body) {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The channel is created on every call, so no setup step has to come first.
        nm.createNotificationChannel(new NotificationChannel("msg", "Avvisi", NotificationManager.IMPORTANCE_DEFAULT));
        nm.notify(notifyId++, new Notification.Builder(app, "msg").setSmallIcon(R.drawable.ic_music)
            .setContentTitle(title).setContentText(body).setContentIntent(HomeWidgets.open(app, 0, null, null)).setAutoCancel(true).build());
    }

    static void folderPicked(String path) {
        MainActivity a = activity.get();
        // JSONObject.quote turns the path into a quoted, escaped string literal, so quotes or
        // backslashes in a path cannot break the script text handed to js.
        if (a != null) a.js("window.onFolder && onFolder(" + JSONObject.quote(path) + ")");
    }
}
