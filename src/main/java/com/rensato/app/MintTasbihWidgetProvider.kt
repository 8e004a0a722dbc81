package com.rensato.app

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.widget.RemoteViews

/**
 * Large canvas that ignores the prayer info and overrides the default actions with tap targets of
 * its own.
 */
class MintTasbihWidgetProvider : BaseExtendedCanvasProvider(R.layout.sabeeli_canvas_large, "tasbih://tasbih") {
    override fun drawBitmap(context: Context, prefs: SharedPreferences, info: PrayerScheduleInfo): Bitmap =
        SabeeliMintNoorCanvas.mintTasbih(context, prefs)

    override fun drawBitmap(
        context: Context,
        prefs: SharedPreferences,
        info: PrayerScheduleInfo,
        widthPx: Int,
        heightPx: Int,
    ): Bitmap = SabeeliMintNoorCanvas.mintTasbih(context, prefs, widthPx, heightPx)

    /**
     * Offsets 7001 and 7501 keep the two pending intents' request codes distinct, so one does not
     * replace the other. Both broadcasts return to this provider.
     */
    override fun bindActions(context: Context, views: RemoteViews, baseRequestCode: Int) {
        // Primary tap counts, secondary tap resets.
        views.setOnClickPendingIntent(
            R.id.widget_tap_primary,
            SabeeliExtendedWidgetActions.INSTANCE.broadcast(
                context, MintTasbihWidgetProvider::class.java,
                "com.rensato.app.ACTION_EXT_TASBIH_TAP", baseRequestCode + 7001,
            ),
        )
        views.setOnClickPendingIntent(
            R.id.widget_tap_secondary,
            SabeeliExtendedWidgetActions.INSTANCE.broadcast(
                context, MintTasbihWidgetProvider::class.java,
                "com.rensato.app.ACTION_EXT_TASBIH_RESET", baseRequestCode + 7501,
            ),
        )
    }
}
