/*
 * Renders the green prayer widget from one schedule snapshot: the next prayer's icon tinted with
 * the skin accent through setColorFilter, its label and a live countdown, followed by six cells
 * from fajr to isha.
 */
package com.rensato.app

import android.content.Context
import android.content.SharedPreferences
import android.widget.RemoteViews
import com.rensato.app.PrayerWidgetProviderKt.clockFor

/** Green prayer widget: next prayer icon, label and countdown, plus the day's prayer times. */
class PrayerWidgetGreenProvider : PrayerScheduleWidgetProvider() {
    override fun render(context: Context, prefs: SharedPreferences, skin: SabeeliWidgetKit.Theme): RemoteViews {
        val views = SabeeliWidgetKit.views(context, R.layout.prayer_widget_green, skin, "tasbih://prayer")
        val s = PrayerWidgetUpdater.getPrayerSchedule(context)
        views.setImageViewResource(R.id.sw_icon, s.iconResId)
        views.setInt(R.id.sw_icon, "setColorFilter", skin.accent)
        views.setTextViewText(R.id.sw_next_label, s.nextPrayerLabel)
        SabeeliWidgetKit.countdown(views, R.id.sw_countdown, s.nextPrayerMillis)
        // Sunrise is included here, unlike the FIVE loops; a cell is marked active only when its
        // key equals the schedule's activePrayer.
        for (r in listOf("fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha")) {
            SabeeliWidgetKit.prayerCell(
                views, r, clockFor(s, r), s.activePrayer == r, skin, false,
                PrayerWidgetUpdater.localizedPrayerName(prefs, r)
            )
        }
        return views
    }
}
