package com.landalio.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.BooleanSupplier;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Starts the app as Android does (launcher intent, then the service it asks for) and calls the bridge as the page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class Shell {
    ActivityController<MainActivity> ctl;
    ServiceController<DownloadService> server;
    MainActivity act;
    WebView web;

    /** Launches MainActivity with `i`, runs DownloadService, and returns once App.url() has loaded and finished. */
    MainActivity start(Intent i) throws Exception {
        Field c = FileProvider.class.getDeclaredField("sCache"); c.setAccessible(true);
        ((Map<?, ?>) c.get(null)).clear(); // it keeps an earlier test's folders
        ctl = Robolectric.buildActivity(MainActivity.class, i).setup();
        act = ctl.get();
        server = Robolectric.buildService(DownloadService.class,
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create();
        web = (WebView) ((ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        until(() -> App.url().equals(shadowOf(web).getLastLoadedUrl()));
        shadowOf(web).getWebViewClient().onPageFinished(web, App.url());
        return act;
    }

    MainActivity start() throws Exception { return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)); }

    /** Calls the AndroidApp bridge method `name`, as the page does. */
    Object call(String name, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("AndroidApp");
        for (Method m : bridge.getClass().getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) { m.setAccessible(true); return m.invoke(bridge, args); }
        throw new NoSuchMethodException(name);
    }

    /** What App spoke last, once the speech engine says it is ready, as Android's does. */
    static String spoken() throws Exception {
        Field f = App.class.getDeclaredField("tts"); f.setAccessible(true);
        ShadowTextToSpeech t = shadowOf((TextToSpeech) f.get(null));
        t.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return t.getLastSpokenText();
    }

    String js() { return shadowOf(web).getLastEvaluatedJavascript(); }

    /** Runs posted work until `ok` holds (10 s at most). */
    static void until(BooleanSupplier ok) {
        for (int i = 0; i < 200 && !ok.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After public void stop() { if (server != null) server.destroy(); }
}
