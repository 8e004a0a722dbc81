package com.rensato.app

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap

/**
 * Medium canvas that opens adhkar. The first overload draws at the default size, the second at
 * explicit dp size.
 */
class GoldCalligraphyWidgetProvider : BaseExtendedCanvasProvider(
    R.layout.sabeeli_canvas_medium,
    "tasbih://adhkar",
) {
    override fun drawBitmap(context: Context, prefs: SharedPreferences, schedule: PrayerScheduleInfo): Bitmap =
        SabeeliExtendedCanvas.goldCalligraphy(context, prefs)

    override fun drawBitmap(context: Context, prefs: SharedPreferences, schedule: PrayerScheduleInfo, widthDp: Int, heightDp: Int): Bitmap =
        SabeeliExtendedCanvas.goldCalligraphy(context, prefs, widthDp, heightDp)
}
