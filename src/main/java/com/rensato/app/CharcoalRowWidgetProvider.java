/*
 * Medium canvas widget linked to the prayer screen. Its face comes from
 * SabeeliExtendedCanvas.charcoalRow, using preferences and the prayer schedule.
 */
package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

public final class CharcoalRowWidgetProvider extends BaseExtendedCanvasProvider {
    public CharcoalRowWidgetProvider() {
        super(R.layout.sabeeli_canvas_medium, "tasbih://prayer");
    }

    @Override
    public Bitmap drawBitmap(Context context, SharedPreferences prefs, PrayerScheduleInfo schedule) {
        return SabeeliExtendedCanvas.INSTANCE.charcoalRow(context, prefs, schedule);
    }
}
