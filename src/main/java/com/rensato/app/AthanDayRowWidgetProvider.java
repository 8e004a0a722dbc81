package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

public final class AthanDayRowWidgetProvider extends BaseExtendedCanvasProvider {
    /**
     * Medium canvas; tapping it opens the prayer screen.
     */
    public AthanDayRowWidgetProvider() { super(R.layout.sabeeli_canvas_medium, "tasbih://prayer"); }

    @Override
    public Bitmap drawBitmap(Context ctx,
                             SharedPreferences sp,
                             PrayerScheduleInfo info) {
        requireDrawArgs(ctx, sp, info);
        // Draws the day's prayer times as a single row from the schedule.
        return SabeeliExtendedCanvas.INSTANCE.athanDayRow(ctx, sp, info);
    }
}
