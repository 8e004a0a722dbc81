package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.google.android.gms.internal.measurement.f2_2;

public final class NoorDuaHandsWidgetProvider extends BaseExtendedCanvasProvider {

    /**
     * Small canvas that opens the adhkar deep link when tapped.
     */
    public NoorDuaHandsWidgetProvider() {
        super(R.layout.sabeeli_canvas_small, "tasbih://adhkar");
    }

    @Override
    public Bitmap drawBitmap(Context context, SharedPreferences prefs, PrayerScheduleInfo ps) {
        // This runs before drawing; noorDuaHands takes only context and prefs.
        f2_2.t(context, prefs, ps);
        return SabeeliMintNoorCanvas.INSTANCE.noorDuaHands(context, prefs);
    }
}
