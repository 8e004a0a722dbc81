package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

public final class MintSalahTimeWidgetProvider extends BaseExtendedCanvasProvider {

    /**
     * Medium canvas that opens the prayer deep link when tapped.
     */
    public MintSalahTimeWidgetProvider() {
        super(R.layout.sabeeli_canvas_medium, "tasbih://prayer");
    }

    @Override
    public Bitmap drawBitmap(Context context, SharedPreferences prefs, PrayerScheduleInfo ps) {
        // The schedule is passed through because mintSalahTime lays out the prayer times.
        requireDrawArgs(context, prefs, ps);
        return SabeeliMintNoorCanvas.INSTANCE.mintSalahTime(context, prefs, ps);
    }
}
