/*
 * Medium canvas widget that opens adhkar and draws its bitmap with
 * SabeeliExtendedCanvas.goldDhikr, at the default size or at a given dp size. It adds two tap
 * areas that broadcast refresh and toggle actions back to this provider.
 */
package com.rensato.app

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.widget.RemoteViews

class GoldDhikrWidgetProvider : BaseExtendedCanvasProvider(
    R.layout.sabeeli_canvas_medium,
    "tasbih://adhkar",
) {
    /**
     * Request codes are offset per widget id so that the two PendingIntents of one widget get
     * separate codes. For example, widget 7 gets 1008 for refresh and 2008 for toggle.
     */
    override fun bindActions(context: Context, views: RemoteViews, appWidgetId: Int) {
        views.setOnClickPendingIntent(
            R.id.widget_tap_primary,
            SabeeliExtendedWidgetActions.INSTANCE.broadcast(
                context,
                GoldDhikrWidgetProvider::class.java,
                SabeeliExtendedWidgetActions.ACTION_DHIKR_REFRESH,
                appWidgetId + 1001,
            ),
        )
        views.setOnClickPendingIntent(
            R.id.widget_tap_secondary,
            SabeeliExtendedWidgetActions.INSTANCE.broadcast(
                context,
                GoldDhikrWidgetProvider::class.java,
                SabeeliExtendedWidgetActions.ACTION_DHIKR_TOGGLE,
                appWidgetId + 2001,
            ),
        )
    }

    /**
     * The schedule is not passed on, because the dhikr canvas is drawn from preferences alone.
     */
    override fun drawBitmap(context: Context, prefs: SharedPreferences, schedule: PrayerScheduleInfo): Bitmap =
        SabeeliExtendedCanvas.goldDhikr(context, prefs)

    override fun drawBitmap(context: Context, prefs: SharedPreferences, schedule: PrayerScheduleInfo, widthDp: Int, heightDp: Int): Bitmap =
        SabeeliExtendedCanvas.goldDhikr(context, prefs, widthDp, heightDp)
}
