/*
 * Renders the medium prayer widget: a header with the city name, or the localized prayer-times
 * title when no city is stored; the next prayer name and time with a countdown in the accent
 * colour; and one cell per prayer, with the active one flagged.
 */
package com.rensato.app

import android.content.Context
import android.content.SharedPreferences
import android.widget.RemoteViews
import com.rensato.app.PrayerWidgetProviderKt.timeFor


/** Medium prayer widget: city, next prayer with countdown, and the five prayer times. */
class PrayerWidgetProvider : PrayerScheduleWidgetProvider() {
    override fun render(context: Context, prefs: SharedPreferences, skin: SabeeliWidgetKit.Theme): RemoteViews {
        val views = SabeeliWidgetKit.views(context, R.layout.prayer_widget_medium, skin, "tasbih://prayer")

        val schedule = PrayerWidgetUpdater.getPrayerSchedule(context)

        // Header
        val lang = PrayerWidgetUpdater.lang(prefs)
        // The title tries the language-suffixed key, then the generic key, then the English
        // literal.
        val listTitle = SabeeliWidgetKit.string(prefs, "widget_label_prayer_times_$lang", SabeeliWidgetKit.string(prefs, "widget_label_prayer_times", "Prayer Times"))

        views.setTextViewText(R.id.sw_city, SabeeliWidgetKit.string(prefs, "city_name", listTitle))
        views.setTextViewText(R.id.sw_next_name, "${schedule.nextPrayerName}  \u00B7  ${schedule.nextPrayerTime}")
        views.setTextViewText(R.id.sw_remaining_label, PrayerWidgetUpdater.localizedAction(lang, "remaining_label"))
        views.setTextColor(R.id.sw_countdown, skin.accent)
        SabeeliWidgetKit.countdown(views, R.id.sw_countdown, schedule.nextPrayerMillis)

        // The five prayers
        for (prayer in FIVE) {
            SabeeliWidgetKit.prayerCell(
                views, prayer, timeFor(schedule, prayer).replace(' ', '\u00A0'),
                schedule.activePrayer == prayer, skin, nameText = PrayerWidgetUpdater.localizedPrayerName(prefs, prayer)
            )
        }

        return views
    }
}
