/*
 * Small canvas widget linked to the prayer screen. Its face comes from
 * SabeeliExtendedCanvas.charcoalTile, using preferences and the prayer schedule.
 */
package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

public final class CharcoalTileWidgetProvider extends BaseExtendedCanvasProvider {
    public CharcoalTileWidgetProvider() {
        super(R.layout.sabeeli_canvas_small, "tasbih://prayer");
    }

    @Override
    public Bitmap drawBitmap(Context context, SharedPreferences prefs, PrayerScheduleInfo schedule) {
        return SabeeliExtendedCanvas.INSTANCE.charcoalTile(context, prefs, schedule);
    }
}
