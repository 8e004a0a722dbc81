package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.google.android.gms.internal.measurement.f2_2;

public final class AthanGaugeWidgetProvider extends BaseExtendedCanvasProvider {
    /**
     * Small canvas; tapping it opens the prayer screen.
     */
    public AthanGaugeWidgetProvider() { super(R.layout.sabeeli_canvas_small, "tasbih://prayer"); }

    @Override
    public Bitmap drawBitmap(final Context ctx,
                             final SharedPreferences sp,
                             final PrayerScheduleInfo info) {
        f2_2.t(ctx, sp, info);
        // Draws the prayer gauge from the current schedule.
        return SabeeliExtendedCanvas.INSTANCE.athanGauge(ctx, sp, info);
    }
}
