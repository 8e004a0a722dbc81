package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

public final class MintQiblaWidgetProvider extends BaseExtendedCanvasProvider {

    /**
     * Small canvas that opens the qibla deep link when tapped.
     */
    public MintQiblaWidgetProvider() {
        super(R.layout.sabeeli_canvas_small, "tasbih://qibla");
    }

    @Override
    public Bitmap drawBitmap(Context context, SharedPreferences prefs, PrayerScheduleInfo ps) {
        // This runs before drawing; mintQibla takes only context and prefs.
        requireDrawArgs(context, prefs, ps);
        return SabeeliMintNoorCanvas.INSTANCE.mintQibla(context, prefs);
    }
}
