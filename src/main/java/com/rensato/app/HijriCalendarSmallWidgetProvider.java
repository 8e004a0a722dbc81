/*
 * Small calendar widget linked to the calendar screen, drawn from preferences. The base class
 * redraws it whenever a calendar month-navigation broadcast changes the offset.
 */
package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

public final class HijriCalendarSmallWidgetProvider extends BaseExtendedCanvasProvider {
    public HijriCalendarSmallWidgetProvider() {
        super(R.layout.sabeeli_canvas_small, "tasbih://calendar");
    }

    @Override
    public Bitmap drawBitmap(Context context, SharedPreferences prefs, PrayerScheduleInfo schedule) {
        return SabeeliExtendedCanvas.INSTANCE.hijriCalendarSmall(context, prefs);
    }
}
