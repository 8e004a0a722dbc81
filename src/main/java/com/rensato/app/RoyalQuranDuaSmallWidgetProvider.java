/*
 * Small canvas widget for Quran verses and duas, built on the small canvas layout with a quran
 * link. bindActions wires the primary area to a next-ayah broadcast and the secondary area to a
 * previous-ayah broadcast. drawBitmap renders through royalQuranDua with the flag true, where the
 * medium variant passes false.
 */
package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

public final class RoyalQuranDuaSmallWidgetProvider extends BaseExtendedCanvasProvider {

    public RoyalQuranDuaSmallWidgetProvider() {
        super(R.layout.sabeeli_canvas_small, "tasbih://quran");
    }

    @Override
    public void bindActions(Context context, RemoteViews views, int appWidgetId) {
        // Request codes are appWidgetId plus 3001 for next and 3501 for previous, so widget 7 gets
        // 3008 and 3508. This keeps them apart from the medium variant's 4001/4501 and the tasbih
        // widget's 5001/5501.
        views.setOnClickPendingIntent(R.id.widget_tap_primary,
            SabeeliExtendedWidgetActions.INSTANCE.broadcast(context, RoyalQuranDuaSmallWidgetProvider.class, SabeeliExtendedWidgetActions.ACTION_AYAH_NEXT, appWidgetId + 3001));
        views.setOnClickPendingIntent(R.id.widget_tap_secondary,
            SabeeliExtendedWidgetActions.INSTANCE.broadcast(context, RoyalQuranDuaSmallWidgetProvider.class, SabeeliExtendedWidgetActions.ACTION_AYAH_PREV, appWidgetId + 3501));
    }

    @Override
    public Bitmap drawBitmap(Context context,
                             SharedPreferences preferences,
                             PrayerScheduleInfo schedule) {
        // The flag true here is the only difference from the medium widget's bitmap call.
        return SabeeliExtendedCanvas.INSTANCE.royalQuranDua(context, preferences, true);
    }
}
