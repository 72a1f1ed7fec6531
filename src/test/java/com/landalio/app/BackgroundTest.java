/*
 * Robolectric tests for the app's background parts, built on the Shell superclass, which supplies
 * start, call, js, spoken, ctl and act. Each test calls start, then call with a command name and
 * arguments, and checks the results through js, spoken and the shadows of the services,
 * notifications, alarms, tiles, widgets and windows. Services are built from the intent the app
 * last started. Notification buttons are tapped by replaying the intent saved in their
 * PendingIntent.
 */
package com.landalio.app;

import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildService;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.content.pm.ResolveInfo;
import android.os.*;
import android.provider.Settings;
import android.service.quicksettings.*;
import android.speech.RecognitionService;
import android.view.WindowManager;
import android.widget.ImageView;
import com.android.internal.statusbar.*;
import java.lang.reflect.*;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

public class BackgroundTest extends Shell {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * The arguments of the last method invoked on any proxy made by fake; tiles reads the tile
     * request and the collapse call from it.
     */
    Object[] got;

    /**
     * Runs the tasks posted to the main looper; App, Bubble and Updater post their work there.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    <T extends Service> ServiceController<T> run(Class<T> c) {
        // The service is built from the intent the app most recently started, so its extras, such
        // as the JSON state, reach onStartCommand with start id 1.
        return buildService(c, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    static Notification fg(ServiceController<?> c) { return shadowOf(c.get()).getLastForegroundNotification(); }

    static void tap(ServiceController<?> c, int k) {
        // Replays the saved intent of action k as a new start command with start id 2, as a tap on
        // that notification button would.
        c.withIntent(shadowOf(fg(c).actions[k].actionIntent).getSavedIntent()).startCommand(0, 2);
    }

    IInterface fake(Class<?> c) {
        // A dynamic proxy for any interface: every method stores its arguments in got and returns
        // null.
        return (IInterface) Proxy.newProxyInstance(c.getClassLoader(), new Class[]{c}, (o, m, a) -> { got = a; return null; });
    }

    @Test public void mediaNotification() throws Exception {
        start();
        call("mediaState", "{\"title\":\"T\",\"artist\":\"A\",\"playing\":true}");
        ServiceController<PlayerService> c = run(PlayerService.class);
        Bundle e = fg(c).extras;
        // "T/A" shows that the title and the artist from the JSON reached the notification.
        assertEquals("T/A", e.get(Notification.EXTRA_TITLE) + "/" + e.get(Notification.EXTRA_TEXT));
        String[] k = {"prev", "toggle", "next"};
        // The order prev, toggle, next matches the order of the actions added in PlayerService.
        for (int j = 0; j < 3; j++) { tap(c, j); assertEquals("window.pCmd && pCmd(\"" + k[j] + "\")", js()); }
        // An empty state has no title, so update must stop the service.
        call("mediaState", "{}");
        assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void assistantOffFromNotification() throws Exception {
        start();
        // The microphone permission and a registered recognition service are needed before
        // assistantStart can succeed here.
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), new ResolveInfo());
        call("assistantStart");
        assertEquals("window.onAssistantState && onAssistantState('on')", js());
        // The return value and the stored preference are checked separately: the call returns
        // "device", while the preference holds "gsa".
        assertEquals("device", call("assistantEngine", "gsa"));
        assertEquals("gsa", app.getSharedPreferences("asr", Context.MODE_PRIVATE).getString("engine", ""));
        ServiceController<AssistantService> c = run(AssistantService.class);
        assertEquals("Spegni", fg(c).actions[0].title);
        // Tapping "Spegni" sends the "off" action; the last script must end in ('off'), and the
        // service must stop itself.
        tap(c, 0);
        assertTrue(js().endsWith("('off')") && shadowOf(c.get()).isStoppedBySelf());
    }

    @Test public void morningReport() throws Exception {
        start();
        ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));
        call("morningReport", true);
        // Fires the scheduled alarm directly instead of waiting for 7:30.
        am.fireAlarm(am.peekNextScheduledAlarm());
        idle();
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(53);
        // Delivers the notification's tap intent to the activity as a new intent; the report text
        // must then have been spoken.
        ctl.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        idle();
        assertTrue(spoken().startsWith("Buongiorno! Oggi"));
        call("morningReport", false);
        // Turning the report off must leave no alarm scheduled.
        assertNull(am.peekNextScheduledAlarm());
    }

    void tile(Class<? extends TileService> c) throws Exception {
        Binder b = new Binder();
        // Mimics how the system binds a tile: a fake IQSService is passed under EXTRA_SERVICE, so
        // the tile's onClick can run.
        b.attachInterface(fake(IQSService.class), IQSService.class.getName());
        Bundle x = new Bundle();
        x.putBinder(TileService.EXTRA_SERVICE, b);
        // onClick on the IQSTileService binder reaches TileService.onClick in the tile class.
        IQSTileService.Stub.asInterface(buildService(c).create().get().onBind(new Intent().putExtras(x))).onClick(null);
        idle();
    }

    @Test public void tiles() throws Exception {
        start();
        // The fake status bar service records the arguments of each tile request in got.
        ShadowServiceManager.addBinderService("statusbar", IStatusBarService.class, fake(IStatusBarService.class));
        for (String s : new String[]{"Play", "Recognize"}) {
            assertTrue((Boolean) call("addTile", s.toLowerCase()));
            // got[0] is the requested tile's ComponentName; "play" must map to QuickTiles$Play,
            // and "recognize" to QuickTiles$Recognize.
            assertEquals(QuickTiles.class.getName() + "$" + s, ((ComponentName) got[0]).getClassName());
        }
        ((IAddTileResultCallback) got[4]).onTileRequest(StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED);
        idle();
        // got[4], the result callback of the last request, was given TILE_ADDED above; the
        // resulting script must contain "Riquadro nella".
        assertTrue(js().contains("Riquadro nella"));
        // With the activity alive, the Play tile sends toggle directly instead of opening the app.
        tile(QuickTiles.Play.class);
        assertEquals("window.pCmd && pCmd(\"toggle\")", js());
        tile(QuickTiles.Recognize.class);
        // got[1] holds the PendingIntent passed to startActivityAndCollapse through the fake
        // IQSService; replaying it must start recognition.
        ctl.newIntent(shadowOf((PendingIntent) got[1]).getSavedIntent());
        assertEquals("window.shazam && shazam()", js());
    }

    @Test public void ownerWidget() throws Exception {
        start();
        AppWidgetManager m = act.getSystemService(AppWidgetManager.class);
        shadowOf(m).setRequestPinAppWidgetSupported(true);
        assertTrue((Boolean) call("pinOwnerWidget"));
        int[] ids = m.getAppWidgetIds(new ComponentName(app, OwnerWidget.class));
        // The update broadcast makes onUpdate bind the click PendingIntent to the pinned widget.
        new OwnerWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        // A click on the widget root must start MainActivity.
        shadowOf(m).getViewFor(ids[0]).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void bubble() throws Exception {
        start();
        // Without the overlay permission, the call returns "perm" and opens the overlay settings
        // screen.
        assertEquals("perm", call("bubble", true));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        ShadowWindowManagerImpl w = (ShadowWindowManagerImpl) shadowOf(app.getSystemService(WindowManager.class));
        // Two calls toggle the bubble on, then off; idle lets the posted addView or removeView run
        // before the window list is checked.
        for (String s : new String[]{"on", "off"}) {
            assertEquals(s, call("bubble", true));
            idle();
            boolean on = s == "on";
            assertEquals(on, call("bubbleOn"));
            assertEquals(on, w.getViews().stream().anyMatch(v -> v instanceof ImageView));
        }
    }
}
