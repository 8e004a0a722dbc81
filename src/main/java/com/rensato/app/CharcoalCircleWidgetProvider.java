/*
 * Small canvas widget linked to the prayer screen. Its face comes from
 * SabeeliExtendedCanvas.charcoalCircle, drawn from preferences and the prayer schedule.
 */
package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

public final class CharcoalCircleWidgetProvider extends BaseExtendedCanvasProvider {
    public CharcoalCircleWidgetProvider() {
        super(R.layout.sabeeli_canvas_small, "tasbih://prayer");
    }

    @Override
    public Bitmap drawBitmap(Context context, SharedPreferences prefs, PrayerScheduleInfo schedule) {
        return SabeeliExtendedCanvas.INSTANCE.charcoalCircle(context, prefs, schedule);
    }
}
