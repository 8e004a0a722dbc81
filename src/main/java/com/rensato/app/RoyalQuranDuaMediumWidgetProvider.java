/*
 * Medium canvas widget for Quran verses and duas, built on the medium canvas layout with a quran
 * link. bindActions wires the primary area to a next-ayah broadcast and the secondary area to a
 * previous-ayah broadcast. drawBitmap renders through royalQuranDua with the flag false, where the
 * small variant passes true.
 */
package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

public final class RoyalQuranDuaMediumWidgetProvider extends BaseExtendedCanvasProvider {

    public RoyalQuranDuaMediumWidgetProvider() {
        super(R.layout.sabeeli_canvas_medium, "tasbih://quran");
    }

    @Override
    public void bindActions(Context context, RemoteViews views, int appWidgetId) {
        // Request codes are appWidgetId plus 4001 for next and 4501 for previous, so widget 7 gets
        // 4008 and 4508. This keeps them apart from the small variant's 3001/3501.
        views.setOnClickPendingIntent(R.id.widget_tap_primary,
            SabeeliExtendedWidgetActions.INSTANCE.broadcast(context, RoyalQuranDuaMediumWidgetProvider.class, SabeeliExtendedWidgetActions.ACTION_AYAH_NEXT, appWidgetId + 4001));
        views.setOnClickPendingIntent(R.id.widget_tap_secondary,
            SabeeliExtendedWidgetActions.INSTANCE.broadcast(context, RoyalQuranDuaMediumWidgetProvider.class, SabeeliExtendedWidgetActions.ACTION_AYAH_PREV, appWidgetId + 4501));
    }

    @Override
    public Bitmap drawBitmap(Context context,
                             SharedPreferences preferences,
                             PrayerScheduleInfo schedule) {
        // Same drawing call as the small widget, differing only in the false flag.
        return SabeeliExtendedCanvas.INSTANCE.royalQuranDua(context, preferences, false);
    }
}
