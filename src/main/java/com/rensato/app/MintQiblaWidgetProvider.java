package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.google.android.gms.internal.measurement.f2_2;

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
        f2_2.t(context, prefs, ps);
        return SabeeliMintNoorCanvas.INSTANCE.mintQibla(context, prefs);
    }
}
