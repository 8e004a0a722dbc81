package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

public final class MintHijriWidgetProvider extends BaseExtendedCanvasProvider {

    /**
     * Small canvas that opens the calendar deep link when tapped.
     */
    public MintHijriWidgetProvider() {
        super(R.layout.sabeeli_canvas_small, "tasbih://calendar");
    }

    @Override
    public Bitmap drawBitmap(Context context, SharedPreferences prefs, PrayerScheduleInfo ps) {
        // This runs before drawing; mintHijri takes no schedule, only prefs.
        requireDrawArgs(context, prefs, ps);
        return SabeeliMintNoorCanvas.INSTANCE.mintHijri(context, prefs);
    }
}
