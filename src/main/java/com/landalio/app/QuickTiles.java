/*
 * Two TileService subclasses share open, which brings MainActivity to the front and collapses the
 * quick-settings panel. Play sends "toggle" directly when an activity is held, and opens the app
 * only when none is. Recognize always opens the app with an "action" extra of "shazam".
 */
package com.landalio.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.TileService;

/** Quick-settings tiles: play/pause of the page's player, and song recognition. */
public final class QuickTiles {
    private QuickTiles() {}

    @SuppressWarnings("deprecation")
    private static void open(TileService s, Intent i) {
        i.setClass(s, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // From API 34 the PendingIntent overload is used; older releases get the Intent overload,
        // which is why the deprecation warning is suppressed.
        if (Build.VERSION.SDK_INT >= 34)
            s.startActivityAndCollapse(PendingIntent.getActivity(s, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        else s.startActivityAndCollapse(i);
    }

    public static class Play extends TileService {
        @Override public void onClick() {
            MainActivity a = App.activity.get();
            // A live activity takes the toggle directly, so the panel stays open and no activity
            // is started.
            if (a != null) a.playerCommand("toggle"); else open(this, new Intent());
        }
    }

    public static class Recognize extends TileService {
        @Override public void onClick() { open(this, new Intent().putExtra("action", "shazam")); }
    }
}
