/*
 * Large canvas widget that opens the prayer deep link; both overloads draw the lantern prayer
 * schedule bitmap from prefs and schedule info, and the sized one draws at the dp size it is
 * given.
 */
package com.rensato.app

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap

class LanternPrayerScheduleWidgetProvider : BaseExtendedCanvasProvider(R.layout.sabeeli_canvas_large, "tasbih://prayer") {
    override fun drawBitmap(context: Context, prefs: SharedPreferences, info: PrayerScheduleInfo): Bitmap =
        SabeeliExtendedCanvas.lanternPrayerSchedule(context, prefs, info)

    override fun drawBitmap(
        context: Context,
        prefs: SharedPreferences,
        info: PrayerScheduleInfo,
        widthDp: Int,
        heightDp: Int,
    ): Bitmap = SabeeliExtendedCanvas.lanternPrayerSchedule(context, prefs, info, widthDp, heightDp)
}
