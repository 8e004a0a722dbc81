package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

public final class AthanLiveBannerWidgetProvider extends BaseExtendedCanvasProvider {
    /**
     * Medium canvas; tapping it opens the prayer screen.
     */
    public AthanLiveBannerWidgetProvider() { super(R.layout.sabeeli_canvas_medium, "tasbih://prayer"); }

    @Override
    public Bitmap drawBitmap(Context ctx,
                             SharedPreferences sp,
                             PrayerScheduleInfo info) {
        requireDrawArgs(ctx, sp, info);
        // Draws the live prayer banner from the current schedule.
        return SabeeliExtendedCanvas.INSTANCE.athanLiveBanner(ctx, sp, info);
    }
}
