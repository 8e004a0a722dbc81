/*
 * Small canvas widget linked to the adhkar screen. royalQuote draws it from preferences with the
 * flag false, and the schedule is not passed on.
 */
package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

public final class HopeQuoteWidgetProvider extends BaseExtendedCanvasProvider {
    public HopeQuoteWidgetProvider() {
        super(R.layout.sabeeli_canvas_small, "tasbih://adhkar");
    }

    @Override
    public Bitmap drawBitmap(Context context, SharedPreferences prefs, PrayerScheduleInfo schedule) {
        return SabeeliExtendedCanvas.INSTANCE.royalQuote(context, prefs, false);
    }
}
