package com.rensato.app

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap

/**
 * Small canvas that opens the prayer screen. The sized overload draws the same clock at the
 * host-reported dp size.
 */
class KaabaHexClockWidgetProvider : BaseExtendedCanvasProvider(R.layout.sabeeli_canvas_small, "tasbih://prayer") {
    override fun drawBitmap(context: Context, prefs: SharedPreferences, info: PrayerScheduleInfo): Bitmap =
        SabeeliExtendedCanvas.kaabaHexClock(context, prefs, info)

    override fun drawBitmap(
        context: Context,
        prefs: SharedPreferences,
        info: PrayerScheduleInfo,
        widthDp: Int,
        heightDp: Int,
    ): Bitmap = SabeeliExtendedCanvas.kaabaHexClock(context, prefs, info, widthDp, heightDp)
}
