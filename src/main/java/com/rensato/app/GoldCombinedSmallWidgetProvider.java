/*
 * Small canvas widget linked to the prayer screen. It draws goldCombined with the flag true; the
 * medium variant passes false with the same inputs.
 */
package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

public final class GoldCombinedSmallWidgetProvider extends BaseExtendedCanvasProvider {
    public GoldCombinedSmallWidgetProvider() {
        super(R.layout.sabeeli_canvas_small, "tasbih://prayer");
    }

    @Override
    public Bitmap drawBitmap(Context context, SharedPreferences prefs, PrayerScheduleInfo schedule) {
        return SabeeliExtendedCanvas.INSTANCE.goldCombined(context, prefs, schedule, true);
    }
}
