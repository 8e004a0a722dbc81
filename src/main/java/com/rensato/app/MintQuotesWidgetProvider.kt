package com.rensato.app

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap

/**
 * Large canvas opening adhkar. The prayer info is ignored, and the sized overload only passes
 * dp size.
 */
class MintQuotesWidgetProvider : BaseExtendedCanvasProvider(R.layout.sabeeli_canvas_large, "tasbih://adhkar") {
    override fun drawBitmap(context: Context, prefs: SharedPreferences, info: PrayerScheduleInfo): Bitmap =
        SabeeliMintNoorCanvas.mintQuotes(context, prefs)

    override fun drawBitmap(
        context: Context,
        prefs: SharedPreferences,
        info: PrayerScheduleInfo,
        widthDp: Int,
        heightDp: Int,
    ): Bitmap = SabeeliMintNoorCanvas.mintQuotes(context, prefs, widthDp, heightDp)
}
