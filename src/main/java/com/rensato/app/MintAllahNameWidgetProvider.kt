/*
 * Small canvas widget that opens the Allah names deep link; it draws the mint name card from prefs
 * alone, ignores the prayer info, and the sized overload forwards the dp size.
 */
package com.rensato.app

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap

class MintAllahNameWidgetProvider : BaseExtendedCanvasProvider(R.layout.sabeeli_canvas_small, "tasbih://allah_names") {
    override fun drawBitmap(context: Context, prefs: SharedPreferences, info: PrayerScheduleInfo): Bitmap =
        SabeeliMintNoorCanvas.mintAllahName(context, prefs)

    override fun drawBitmap(
        context: Context,
        prefs: SharedPreferences,
        info: PrayerScheduleInfo,
        widthDp: Int,
        heightDp: Int,
    ): Bitmap = SabeeliMintNoorCanvas.mintAllahName(context, prefs, widthDp, heightDp)
}
