/*
 * Medium canvas widget linked to the prayer screen. It draws goldCombined with the flag false; the
 * small variant passes true with the same inputs.
 */
package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

public final class GoldCombinedMediumWidgetProvider extends BaseExtendedCanvasProvider {
    public GoldCombinedMediumWidgetProvider() {
        super(R.layout.sabeeli_canvas_medium, "tasbih://prayer");
    }

    @Override
    public Bitmap drawBitmap(Context context, SharedPreferences prefs, PrayerScheduleInfo schedule) {
        return SabeeliExtendedCanvas.INSTANCE.goldCombined(context, prefs, schedule, false);
    }
}
