/*
 * Small canvas widget linked to the qibla screen. ornateQibla draws it from preferences with the
 * flag false, and the schedule is not passed on.
 */
package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

public final class GuillocheQiblaWidgetProvider extends BaseExtendedCanvasProvider {
    public GuillocheQiblaWidgetProvider() {
        super(R.layout.sabeeli_canvas_small, "tasbih://qibla");
    }

    @Override
    public Bitmap drawBitmap(Context context, SharedPreferences prefs, PrayerScheduleInfo schedule) {
        return SabeeliExtendedCanvas.INSTANCE.ornateQibla(context, prefs, false);
    }
}
