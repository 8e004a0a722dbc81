/*
 * Small canvas widget that opens the prayer deep link; both overloads draw the obsidian countdown
 * from prefs and prayer schedule info, and the sized one draws at the dp width and height it is
 * given.
 */
package com.rensato.app

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap

class ObsidianCountdownWidgetProvider : BaseExtendedCanvasProvider(R.layout.sabeeli_canvas_small, "tasbih://prayer") {
    override fun drawBitmap(context: Context, prefs: SharedPreferences, info: PrayerScheduleInfo): Bitmap =
        SabeeliExtendedCanvas.obsidianCountdown(context, prefs, info)

    override fun drawBitmap(
        context: Context,
        prefs: SharedPreferences,
        info: PrayerScheduleInfo,
        widthDp: Int,
        heightDp: Int,
    ): Bitmap = SabeeliExtendedCanvas.obsidianCountdown(context, prefs, info, widthDp, heightDp)
}
