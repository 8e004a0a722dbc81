package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

/** Calendar widget drawn as a scalloped day seal. */
public final class ScallopedDaySealWidgetProvider extends BaseExtendedCanvasProvider {
    public ScallopedDaySealWidgetProvider() {
        super(R.layout.sabeeli_canvas_small, "tasbih://calendar");
    }

    @Override
    public Bitmap drawBitmap(Context context, SharedPreferences prefs, PrayerScheduleInfo scheduleInfo) {
        // The schedule info is checked here, though the drawing uses only context and prefs.
        requireDrawArgs(context, prefs, scheduleInfo);
        return SabeeliExtendedCanvas.INSTANCE.scallopedDaySeal(context, prefs);
    }
}
