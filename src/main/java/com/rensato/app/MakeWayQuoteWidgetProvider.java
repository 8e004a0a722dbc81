package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

/**
 * A quote tile drawn as a single canvas bitmap. Tapping opens adhkar.
 */
public final class MakeWayQuoteWidgetProvider extends BaseExtendedCanvasProvider {

    /**
     * Small canvas; a tap opens the adhkar deep link.
     */
    public MakeWayQuoteWidgetProvider() {
        super(R.layout.sabeeli_canvas_small, "tasbih://adhkar");
    }

    @Override
    public Bitmap drawBitmap(Context context, SharedPreferences prefs, PrayerScheduleInfo ps) {
        // This runs before drawing; the schedule is not passed to royalQuote.
        requireDrawArgs(context, prefs, ps);
        return SabeeliExtendedCanvas.INSTANCE.royalQuote(context, prefs, true);
    }
}
