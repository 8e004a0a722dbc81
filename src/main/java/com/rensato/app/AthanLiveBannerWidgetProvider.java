package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.google.android.gms.internal.measurement.f2_2;

public final class AthanLiveBannerWidgetProvider extends BaseExtendedCanvasProvider {
    /**
     * Medium canvas; tapping it opens the prayer screen.
     */
    public AthanLiveBannerWidgetProvider() { super(R.layout.sabeeli_canvas_medium, "tasbih://prayer"); }

    @Override
    public Bitmap drawBitmap(final Context ctx,
                             final SharedPreferences sp,
                             final PrayerScheduleInfo info) {
        f2_2.t(ctx, sp, info);
        // Draws the live prayer banner from the current schedule.
        return SabeeliExtendedCanvas.INSTANCE.athanLiveBanner(ctx, sp, info);
    }
}
