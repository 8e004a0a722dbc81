/*
 * Medium canvas widget that opens the prayer screen and draws a weather view from preferences and
 * the prayer schedule with SabeeliExtendedCanvas.goldWeather.
 */
package com.rensato.app

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap

class GoldWeatherWidgetProvider : BaseExtendedCanvasProvider(
    R.layout.sabeeli_canvas_medium,
    "tasbih://prayer",
) {
    override fun drawBitmap(context: Context, prefs: SharedPreferences, schedule: PrayerScheduleInfo): Bitmap =
        SabeeliExtendedCanvas.goldWeather(context, prefs, schedule)

    /**
     * This overload passes the dp width and height through unchanged.
     */
    override fun drawBitmap(context: Context, prefs: SharedPreferences, schedule: PrayerScheduleInfo, widthDp: Int, heightDp: Int): Bitmap =
        SabeeliExtendedCanvas.goldWeather(context, prefs, schedule, widthDp, heightDp)
}
