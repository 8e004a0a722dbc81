/*
 * Large canvas widget that opens the prayer screen and draws a prayer grid from the schedule and
 * preferences with SabeeliExtendedCanvas.goldPrayerGrid.
 */
package com.rensato.app

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap

class GoldPrayerGridWidgetProvider : BaseExtendedCanvasProvider(
    R.layout.sabeeli_canvas_large,
    "tasbih://prayer",
) {
    override fun drawBitmap(context: Context, prefs: SharedPreferences, schedule: PrayerScheduleInfo): Bitmap =
        SabeeliExtendedCanvas.goldPrayerGrid(context, prefs, schedule)

    /**
     * This overload passes the dp width and height through unchanged.
     */
    override fun drawBitmap(context: Context, prefs: SharedPreferences, schedule: PrayerScheduleInfo, widthDp: Int, heightDp: Int): Bitmap =
        SabeeliExtendedCanvas.goldPrayerGrid(context, prefs, schedule, widthDp, heightDp)
}
