/*
 * Small canvas widget linked to the prayer screen. Its face comes from
 * SabeeliExtendedCanvas.filigreeCrescentClock, drawn from preferences and the current prayer
 * schedule.
 */
package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

public final class FiligreeCrescentClockWidgetProvider extends BaseExtendedCanvasProvider {
    public FiligreeCrescentClockWidgetProvider() {
        super(R.layout.sabeeli_canvas_small, "tasbih://prayer");
    }

    @Override
    public Bitmap drawBitmap(Context context, SharedPreferences prefs, PrayerScheduleInfo schedule) {
        return SabeeliExtendedCanvas.INSTANCE.filigreeCrescentClock(context, prefs, schedule);
    }
}
