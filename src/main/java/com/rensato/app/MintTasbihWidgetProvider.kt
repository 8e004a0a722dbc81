/*
 * Large canvas tasbih widget that opens the tasbih deep link. Its bitmap comes from the mint
 * tasbih drawing, which ignores the prayer info. Two tap areas send count and reset broadcasts
 * back to this provider.
 */
package com.rensato.app

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.widget.RemoteViews

class MintTasbihWidgetProvider : BaseExtendedCanvasProvider(R.layout.sabeeli_canvas_large, "tasbih://tasbih") {
    override fun drawBitmap(context: Context, prefs: SharedPreferences, info: PrayerScheduleInfo): Bitmap =
        SabeeliMintNoorCanvas.mintTasbih(context, prefs)

    override fun drawBitmap(
        context: Context,
        prefs: SharedPreferences,
        info: PrayerScheduleInfo,
        widthDp: Int,
        heightDp: Int,
    ): Bitmap = SabeeliMintNoorCanvas.mintTasbih(context, prefs, widthDp, heightDp)

    /**
     * Request codes are offset from the widget id, by 7001 for taps and by 7501 for resets, so
     * each widget instance and each action is given its own PendingIntent request code.
     */
    override fun bindActions(context: Context, views: RemoteViews, appWidgetId: Int) {
        // Primary tap counts, secondary tap resets.
        views.setOnClickPendingIntent(
            R.id.widget_tap_primary,
            SabeeliExtendedWidgetActions.INSTANCE.broadcast(
                context, MintTasbihWidgetProvider::class.java,
                SabeeliExtendedWidgetActions.ACTION_TASBIH_TAP, appWidgetId + 7001,
            ),
        )
        views.setOnClickPendingIntent(
            R.id.widget_tap_secondary,
            SabeeliExtendedWidgetActions.INSTANCE.broadcast(
                context, MintTasbihWidgetProvider::class.java,
                SabeeliExtendedWidgetActions.ACTION_TASBIH_RESET, appWidgetId + 7501,
            ),
        )
    }
}
