package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

public final class AstrolabeQiblaWidgetProvider extends BaseExtendedCanvasProvider {
    /**
     * Small canvas; tapping it opens the qibla screen.
     */
    public AstrolabeQiblaWidgetProvider() { super(R.layout.sabeeli_canvas_small, "tasbih://qibla"); }

    @Override
    public Bitmap drawBitmap(Context ctx,
                             SharedPreferences sp,
                             PrayerScheduleInfo info) {
        requireDrawArgs(ctx, sp, info);
        // The qibla drawing takes only the context and preferences, with the extra flag set to
        // true.
        return SabeeliExtendedCanvas.INSTANCE.ornateQibla(ctx, sp, true);
    }
}
