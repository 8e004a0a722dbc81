package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

public final class MintClockWidgetProvider extends BaseExtendedCanvasProvider {

    /**
     * Small canvas that opens the prayer deep link when tapped.
     */
    public MintClockWidgetProvider() {
        super(R.layout.sabeeli_canvas_small, "tasbih://prayer");
    }

    @Override
    public Bitmap drawBitmap(Context context, SharedPreferences prefs, PrayerScheduleInfo ps) {
        // The schedule is passed through so the clock can use it.
        requireDrawArgs(context, prefs, ps);
        return SabeeliMintNoorCanvas.INSTANCE.mintClock(context, prefs, ps);
    }
}
