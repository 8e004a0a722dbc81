/*
 * Small canvas widget that opens the calendar deep link; it draws the obsidian date card with the
 * flag set to true, ignores the prayer info, and the sized overload forwards the dp size.
 */
package com.rensato.app

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap

class ObsidianHijriCardWidgetProvider : BaseExtendedCanvasProvider(R.layout.sabeeli_canvas_small, "tasbih://calendar") {
    override fun drawBitmap(context: Context, prefs: SharedPreferences, info: PrayerScheduleInfo): Bitmap =
        SabeeliExtendedCanvas.obsidianDateCard(context, prefs, true)

    override fun drawBitmap(
        context: Context,
        prefs: SharedPreferences,
        info: PrayerScheduleInfo,
        widthDp: Int,
        heightDp: Int,
    ): Bitmap = SabeeliExtendedCanvas.obsidianDateCard(context, prefs, true, widthDp, heightDp)
}
