/*
 * Canvas-drawn tasbih bead widget. The base class is built with the small canvas layout and a
 * tasbih link. bindActions attaches a tap broadcast to the primary area and a reset broadcast to
 * the secondary area. drawBitmap returns the bead image from SabeeliExtendedCanvas with the flag
 * false.
 */
package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

public final class RoyalBeadsTasbihWidgetProvider extends BaseExtendedCanvasProvider {

    public RoyalBeadsTasbihWidgetProvider() {
        super(R.layout.sabeeli_canvas_small, "tasbih://tasbih");
    }

    @Override
    public void bindActions(Context context, RemoteViews views, int appWidgetId) {
        // Offsets 5001 and 5501 keep these request codes apart from the Quran-dua widgets'
        // 3001/3501 and 4001/4501 on the same widget id.
        views.setOnClickPendingIntent(R.id.widget_tap_primary,
            SabeeliExtendedWidgetActions.INSTANCE.broadcast(context, RoyalBeadsTasbihWidgetProvider.class, SabeeliExtendedWidgetActions.ACTION_TASBIH_TAP, appWidgetId + 5001));
        // For widget id 7 the tap code is 5008 and the reset code is 5508. The two codes stay
        // distinct because they are 500 apart.
        views.setOnClickPendingIntent(R.id.widget_tap_secondary,
            SabeeliExtendedWidgetActions.INSTANCE.broadcast(context, RoyalBeadsTasbihWidgetProvider.class, SabeeliExtendedWidgetActions.ACTION_TASBIH_RESET, appWidgetId + 5501));
    }

    @Override
    public Bitmap drawBitmap(Context context,
                             SharedPreferences preferences,
                             PrayerScheduleInfo schedule) {
        // The schedule argument is not passed on. The image depends only on context, preferences
        // and the false flag.
        return SabeeliExtendedCanvas.INSTANCE.royalBeadsTasbih(context, preferences, false);
    }
}
