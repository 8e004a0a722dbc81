/*
 * Fills the large dashboard layout in five passes over one schedule snapshot and the shared
 * preferences: dates and city, the next-prayer countdown banner, an optional iqama countdown, the
 * six-cell prayer grid, and the midnight and last-third lines. Labels are resolved per language
 * through localizedAction or language-suffixed preference keys.
 */
package com.rensato.app

import android.content.Context
import android.content.SharedPreferences
import android.widget.RemoteViews
import com.rensato.app.PrayerWidgetProviderKt.timeFor

class PrayerWidgetLargeProvider : PrayerScheduleWidgetProvider() {
    override fun render(context: Context, prefs: SharedPreferences, skin: SabeeliWidgetKit.Theme): RemoteViews {
        val views = SabeeliWidgetKit.views(context, R.layout.prayer_widget_large, skin, "tasbih://prayer")

        val dashboard = PrayerWidgetUpdater.getPrayerSchedule(context)

        // 1. Dates
        views.setTextViewText(R.id.sw_weekday, SabeeliWidgetKit.string(prefs, "hijri_day_name"))
        views.setTextViewText(R.id.sw_hijri, HijriText.full(prefs))
        views.setTextViewText(R.id.sw_city, SabeeliWidgetKit.string(prefs, "city_name"))
        views.setTextViewText(R.id.sw_gregorian, HijriText.gregorian(prefs))

        // 2. Countdown banner
        val locale = PrayerWidgetUpdater.lang(prefs)
        views.setTextViewText(R.id.sw_next_label, PrayerWidgetUpdater.localizedAction(locale, "next_prayer_header"))
        views.setTextViewText(R.id.sw_iqama_prefix, PrayerWidgetUpdater.localizedAction(locale, "iqama_prefix"))
        views.setTextViewText(R.id.sw_next_name, "${dashboard.nextPrayerName}  ${dashboard.nextPrayerTime}")
        views.setTextColor(R.id.sw_countdown, skin.accent)
        SabeeliWidgetKit.countdown(views, R.id.sw_countdown, dashboard.nextPrayerMillis)

        // 3. Iqama
        val iqamaMillis = PrayerWidgetUpdater.getSafeLong(prefs, "next_iqama_millis")
        // Gap in milliseconds between iqama and next prayer. For example, an iqama 20 minutes
        // after the prayer gives 1_200_000, under the 5_400_000 (90 minute) limit, so the row
        // shows. An iqama stored earlier than the prayer gives a negative gap and is rejected by
        // the first check.
        val iqamaGap = iqamaMillis - dashboard.nextPrayerMillis

        // Show the iqama row only when the iqama falls within 90 minutes after the next prayer
        val shouldShowIqama = iqamaMillis >= dashboard.nextPrayerMillis && iqamaGap < 5_400_000L

        // The && short-circuits, so the iqama countdown is only started when the row qualifies,
        // and the row is shown only if countdown also returns true.
        SabeeliWidgetKit.show(
            views, R.id.sw_iqama_row,
            shouldShowIqama && SabeeliWidgetKit.countdown(views, R.id.sw_iqama_countdown, iqamaMillis)
        )

        // 4. Prayer grid.
        for (r in listOf("fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha")) {
            SabeeliWidgetKit.prayerCell(
                views, r, timeFor(dashboard, r), dashboard.activePrayer == r, skin,
                nameText = PrayerWidgetUpdater.localizedPrayerName(prefs, r)
            )
        }

        // 5. Midnight / Last Third
        val midnightKey = "widget_label_midnight_$locale"
        val lastthirdKey = "widget_label_last_third_$locale"
        // Each label falls back from the language-specific key to the generic key and then to the
        // English literal.
        val midnightLabel = SabeeliWidgetKit.string(prefs, midnightKey, SabeeliWidgetKit.string(prefs, "widget_label_midnight", "Midnight"))
        val lastThirdLabel = SabeeliWidgetKit.string(prefs, lastthirdKey, SabeeliWidgetKit.string(prefs, "widget_label_last_third", "Last Third of Night"))
        views.setTextViewText(R.id.sw_midnight, "$midnightLabel  ${SabeeliWidgetKit.string(prefs, "midnight_raw", "--")}")
        views.setTextViewText(R.id.sw_last_third, "$lastThirdLabel  ${SabeeliWidgetKit.string(prefs, "last_third_raw", "--")}")

        return views
    }
}
