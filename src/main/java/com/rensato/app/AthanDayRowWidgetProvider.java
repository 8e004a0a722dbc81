package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import java.util.Objects;

public final class AthanDayRowWidgetProvider extends BaseExtendedCanvasProvider {
    /**
     * Medium canvas; tapping it opens the prayer screen.
     */
    public AthanDayRowWidgetProvider() { super(R.layout.sabeeli_canvas_medium, "tasbih://prayer"); }

    @Override
    public Bitmap drawBitmap(Context ctx,
                             SharedPreferences sp,
                             PrayerScheduleInfo info) {
        Objects.requireNonNull(ctx, "ctx");
        Objects.requireNonNull(sp, "sp");
        Objects.requireNonNull(info, "info");
        // Draws the day's prayer times as a single row from the schedule.
        return SabeeliExtendedCanvas.INSTANCE.athanDayRow(ctx, sp, info);
    }
}
