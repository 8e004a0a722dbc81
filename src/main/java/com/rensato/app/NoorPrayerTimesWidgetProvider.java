package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

public final class NoorPrayerTimesWidgetProvider extends BaseExtendedCanvasProvider {

    /**
     * Medium canvas that opens the prayer deep link when tapped.
     */
    public NoorPrayerTimesWidgetProvider() {
        super(R.layout.sabeeli_canvas_medium, "tasbih://prayer");
    }

    @Override
    public Bitmap drawBitmap(Context context, SharedPreferences prefs, PrayerScheduleInfo ps) {
        // The schedule is passed through because noorPrayerTimes lays out the prayer times.
        requireDrawArgs(context, prefs, ps);
        return SabeeliMintNoorCanvas.INSTANCE.noorPrayerTimes(context, prefs, ps);
    }
}
