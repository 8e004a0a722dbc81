package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

public final class AthanGaugeWidgetProvider extends BaseExtendedCanvasProvider {
    /**
     * Small canvas; tapping it opens the prayer screen.
     */
    public AthanGaugeWidgetProvider() { super(R.layout.sabeeli_canvas_small, "tasbih://prayer"); }

    @Override
    public Bitmap drawBitmap(Context ctx,
                             SharedPreferences sp,
                             PrayerScheduleInfo info) {
        requireDrawArgs(ctx, sp, info);
        // Draws the prayer gauge from the current schedule.
        return SabeeliExtendedCanvas.INSTANCE.athanGauge(ctx, sp, info);
    }
}
