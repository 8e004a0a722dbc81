package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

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
        requireDrawArgs(context, prefs, ps);
        return SabeeliMintNoorCanvas.INSTANCE.noorDuaHands(context, prefs);
    }
}
