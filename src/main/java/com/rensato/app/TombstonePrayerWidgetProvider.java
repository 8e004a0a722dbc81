package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

/** Prayer-times widget drawn as a tombstone slab. */
public final class TombstonePrayerWidgetProvider extends BaseExtendedCanvasProvider {
    public TombstonePrayerWidgetProvider() {
        super(R.layout.sabeeli_canvas_small, "tasbih://prayer");
    }

    /**
     * Unlike the seal, this widget passes the schedule on to the drawing call as well.
     */
    @Override
    public Bitmap drawBitmap(Context context, SharedPreferences prefs, PrayerScheduleInfo scheduleInfo) {
        requireDrawArgs(context, prefs, scheduleInfo);
        return SabeeliExtendedCanvas.INSTANCE.tombstonePrayer(context, prefs, scheduleInfo);
    }
}
