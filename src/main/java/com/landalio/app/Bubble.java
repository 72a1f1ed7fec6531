/*
 * Adds or removes a single ImageView overlay window through the application's WindowManager. The
 * static view field is the only record of whether the bubble is shown. When the overlay permission
 * is missing, toggle opens the system settings screen and returns "perm" without changing any
 * state. Window changes are posted to the main looper, but view is set or cleared at once, so isOn
 * reports the new state before the window actually appears or disappears.
 */
package com.landalio.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

/** Floating button over other apps that opens the app; draggable unless pinned. */
public final class Bubble {
    private static View view;

    private Bubble() {}

    static boolean isOn(Context ctx) { return view != null; }

    static String toggle(Context ctx, boolean pin) {
        if (!Settings.canDrawOverlays(ctx)) {
            ctx.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + ctx.getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return "perm";
        }
        // The application context is used so that the overlay and its click handler do not hold on
        // to whatever context called toggle.
        Context app = ctx.getApplicationContext();
        WindowManager wm = app.getSystemService(WindowManager.class);
        Handler main = new Handler(Looper.getMainLooper());
        // The field is cleared before the removal is posted, so a toggle right afterwards creates
        // a new bubble rather than removing the same view twice.
        if (view != null) { View v = view; view = null; main.post(() -> wm.removeView(v)); return "off"; }
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        // Places the bubble 300 pixels below the top-left corner set by the gravity.
        lp.y = 300;
        ImageView v = new ImageView(app);
        v.setImageResource(R.drawable.ic_music);
        v.setOnClickListener(x -> app.startActivity(new Intent(app, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)));
        // A pinned bubble gets no touch listener, so only the click listener responds to it.
        if (!pin) v.setOnTouchListener(new View.OnTouchListener() {
            float sx, sy; int ox, oy; boolean moved;
            @Override public boolean onTouch(View w, MotionEvent e) {
                switch (e.getActionMasked()) {
                    // Records the touch start and the window position, so each move is applied as
                    // an offset from where the drag began.
                    case MotionEvent.ACTION_DOWN: sx = e.getRawX(); sy = e.getRawY(); ox = lp.x; oy = lp.y; moved = false; break;
                    case MotionEvent.ACTION_MOVE:
                        int dx = (int) (e.getRawX() - sx), dy = (int) (e.getRawY() - sy);
                        // Drag threshold in Manhattan distance: dx 6 and dy 5 give 11 > 10, so the
                        // touch becomes a drag. moved stays set until the next ACTION_DOWN, so a
                        // finger that returns near its start still does not click.
                        if (Math.abs(dx) + Math.abs(dy) > 10) moved = true;
                        if (moved) { lp.x = ox + dx; lp.y = oy + dy; wm.updateViewLayout(w, lp); }
                        break;
                    // The listener consumes every event, so a tap has to be forwarded with
                    // performClick to reach the click listener.
                    case MotionEvent.ACTION_UP: if (!moved) w.performClick(); break;
                }
                return true;
            }
        });
        view = v;
        // Posted to the main looper, so toggle itself can be called from any thread.
        main.post(() -> wm.addView(v, lp));
        return "on";
    }
}
