/*
 * Small canvas widget linked to the prayer screen. Its bitmap is drawn by
 * SabeeliExtendedCanvas.emeraldAllahClock from preferences and the prayer schedule.
 */
package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

public final class EmeraldAllahClockWidgetProvider extends BaseExtendedCanvasProvider {
    public EmeraldAllahClockWidgetProvider() {
        super(R.layout.sabeeli_canvas_small, "tasbih://prayer");
    }

    @Override
    public Bitmap drawBitmap(Context context, SharedPreferences prefs, PrayerScheduleInfo schedule) {
        return SabeeliExtendedCanvas.INSTANCE.emeraldAllahClock(context, prefs, schedule);
    }
}
