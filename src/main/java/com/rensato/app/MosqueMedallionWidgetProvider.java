package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

public final class MosqueMedallionWidgetProvider extends BaseExtendedCanvasProvider {

    /**
     * Small canvas that opens the prayer deep link when tapped.
     */
    public MosqueMedallionWidgetProvider() {
        super(R.layout.sabeeli_canvas_small, "tasbih://prayer");
    }

    @Override
    public Bitmap drawBitmap(Context context, SharedPreferences prefs, PrayerScheduleInfo ps) {
        // The schedule is passed through to the medallion, unlike the Hijri canvases.
        requireDrawArgs(context, prefs, ps);
        return SabeeliExtendedCanvas.INSTANCE.mosqueMedallion(context, prefs, ps);
    }
}
