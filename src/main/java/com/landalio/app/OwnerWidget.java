package com.landalio.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

/** Home-screen widget with the app's icon and a word; tapping opens the app. */
public class OwnerWidget extends AppWidgetProvider {
    @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_owner);
        v.setOnClickPendingIntent(R.id.ow_root, HomeWidgets.open(c, 650, null, null));
        m.updateAppWidget(ids, v);
    }
}
