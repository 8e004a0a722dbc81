/*
 * Small canvas widget linked to the qibla screen. crescentQibla draws it from preferences alone,
 * and the schedule argument is not passed on.
 */
package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

public final class CrescentQiblaWidgetProvider extends BaseExtendedCanvasProvider {
    public CrescentQiblaWidgetProvider() {
        super(R.layout.sabeeli_canvas_small, "tasbih://qibla");
    }

    @Override
    public Bitmap drawBitmap(Context context, SharedPreferences prefs, PrayerScheduleInfo schedule) {
        return SabeeliExtendedCanvas.INSTANCE.crescentQibla(context, prefs);
    }
}
