package com.rensato.app

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap

/** Light prayer hero widget, drawn as a single canvas bitmap. */
class PrayerHeroLightWidgetProvider : BaseExtendedCanvasProvider(R.layout.sabeeli_canvas_medium, "tasbih://prayer") {
    override fun drawBitmap(context: Context, preferences: SharedPreferences, info: PrayerScheduleInfo): Bitmap =
        SabeeliExtendedCanvas.prayerHeroLight(context, preferences, info)

    /**
     * Both overloads draw prayerHeroLight. This one also forwards widthDp and heightDp, while the
     * other leaves sizing to prayerHeroLight.
     */
    override fun drawBitmap(
        context: Context,
        preferences: SharedPreferences,
        info: PrayerScheduleInfo,
        widthDp: Int,
        heightDp: Int,
    ): Bitmap = SabeeliExtendedCanvas.prayerHeroLight(context, preferences, info, widthDp, heightDp)
}
