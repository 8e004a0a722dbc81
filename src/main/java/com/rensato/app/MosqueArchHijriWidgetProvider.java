package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

public final class MosqueArchHijriWidgetProvider extends BaseExtendedCanvasProvider {

    /**
     * Small canvas that opens the calendar deep link when tapped.
     */
    public MosqueArchHijriWidgetProvider() {
        super(R.layout.sabeeli_canvas_small, "tasbih://calendar");
    }

    @Override
    public Bitmap drawBitmap(Context context, SharedPreferences prefs, PrayerScheduleInfo ps) {
        // This runs before drawing; mosqueArchHijri takes only context and prefs.
        requireDrawArgs(context, prefs, ps);
        return SabeeliExtendedCanvas.INSTANCE.mosqueArchHijri(context, prefs);
    }
}
