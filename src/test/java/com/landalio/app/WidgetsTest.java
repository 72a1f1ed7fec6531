/*
 * Checks the home-screen widgets: their placeholders before any data arrives, the rows filled from
 * widgetData JSON, and taps that travel as activity intents back to the page as script calls.
 * tap() clicks a widget view, takes the intent Robolectric started from its pending intent and
 * redelivers it to the running activity with newIntent.
 */
package com.landalio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetsTest extends Shell {
    String tap(View v, int id) {
        v.findViewById(id).performClick();
        ctl.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        return js();
    }

    String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    @Test public void widgetsShowPageDataAndTapsReachPage() throws Exception {
        start();
        ShadowAppWidgetManager m = shadowOf(AppWidgetManager.getInstance(act));
        int ci = m.createWidget(HomeWidgets.Chart.class, R.layout.widget_chart), pi = m.createWidget(HomeWidgets.Playlists.class, R.layout.widget_playlists);
        View c = m.getViewFor(ci), p = m.getViewFor(pi);
        assertEquals("Apri l'app per caricare la classifica", text(c, R.id.wc_t1));
        assertEquals("🎵 Crea una playlist nell'app", text(p, R.id.wp_head));
        assertEquals(View.INVISIBLE, p.findViewById(R.id.wp_p1).getVisibility());
        // Two chart entries and one playlist, with id p7, name Mix and count n of 12.
        call("widgetData", "{\"chart\":[{\"title\":\"T\",\"artist\":\"A\"},{\"title\":\"U\",\"artist\":\"B\"}],\"playlists\":[{\"id\":\"p7\",\"name\":\"Mix\",\"n\":12}]}");
        // The views are fetched again, so the assertions read what the manager holds after the
        // update.
        c = m.getViewFor(ci); p = m.getViewFor(pi);
        assertEquals("U", text(c, R.id.wc_t2));
        assertEquals("B", text(c, R.id.wc_a2));
        assertEquals("▶  Mix  ·  12", text(p, R.id.wp_p1));
        assertEquals("Playlist", text(p, R.id.wp_head));
        // A chart row is played as artist, dash, title, which gives A - T.
        assertEquals("window.playQuery && playQuery(\"A - T\")", tap(c, R.id.wc_r1));
        assertEquals("window.playPlaylist && playPlaylist(\"p7\")", tap(p, R.id.wp_p1));
        // An empty playlists list brings back the placeholder header.
        call("widgetData", "{\"playlists\":[]}");
        assertEquals("🎵 Crea una playlist nell'app", text(m.getViewFor(pi), R.id.wp_head));
        View r = m.getViewFor(m.createWidget(HomeWidgets.Recognize.class, R.layout.widget_recognize));
        assertEquals("window.shazam && shazam()", tap(r, R.id.wr_root));
    }

    @Test public void pickedFolderReachesPageAsPath() throws Exception {
        start();
        call("pickFolder");
        Intent i = shadowOf(act).getNextStartedActivityForResult().intent;
        // A tree URI for primary:Music is expected as the Music folder under external storage,
        // quoted as JSON; a cancelled pick sends an empty string.
        shadowOf(act).receiveResult(i, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic")));
        assertEquals("window.onFolder && onFolder(" + JSONObject.quote(Environment.getExternalStorageDirectory() + "/Music") + ")", js());
        call("pickFolder");
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("window.onFolder && onFolder(\"\")", js());
    }
}
