/*
 * Tall canvas widget linked to the prayer screen. Its bitmap is drawn by
 * SabeeliExtendedCanvas.charcoalSchedule from preferences and the prayer schedule.
 */
package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

public final class CharcoalScheduleWidgetProvider extends BaseExtendedCanvasProvider {
    public CharcoalScheduleWidgetProvider() {
        super(R.layout.sabeeli_canvas_tall, "tasbih://prayer");
    }

    @Override
    public Bitmap drawBitmap(Context context, SharedPreferences prefs, PrayerScheduleInfo schedule) {
        return SabeeliExtendedCanvas.INSTANCE.charcoalSchedule(context, prefs, schedule);
    }
}
