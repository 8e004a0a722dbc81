package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import java.util.Objects;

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
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(prefs, "prefs");
        Objects.requireNonNull(ps, "ps");
        return SabeeliMintNoorCanvas.INSTANCE.mintSalahTime(context, prefs, ps);
    }
}
