package com.rensato.app

import android.content.Context
import android.content.SharedPreferences
import android.widget.RemoteViews
import java.util.Calendar

/**
 * Adhkar widget: picks morning, evening or general adhkar by time of day
 * and rotates through the stored entries hour by hour.
 */
open class VariedAthkarWidgetProvider : SabeeliWidgetProvider() {

    override fun render(context: Context, prefs: SharedPreferences, theme: SabeeliWidgetKit.Theme): RemoteViews {
        val views = SabeeliWidgetKit.views(context, R.layout.prayer_widget_adhkar_medium, theme, "tasbih://adhkar")
        val calendar = Calendar.getInstance()
        val lang = PrayerWidgetUpdater.lang(prefs)

        val schedule = PrayerWidgetUpdater.getPrayerSchedule(context)
        val now = calendar.timeInMillis
        val fajrMillis = PrayerWidgetUpdater.getSafeLong(prefs, "fajr_millis")
        val dhuhrMillis = PrayerWidgetUpdater.getSafeLong(prefs, "dhuhr_millis")
        val asrMillis = PrayerWidgetUpdater.getSafeLong(prefs, "asr_millis")
        val ishaMillis = PrayerWidgetUpdater.getSafeLong(prefs, "isha_millis")

        // The morning set needs nextPrayerMillis > 0, now within [fajr, dhuhr) and a positive
        // adhkar_m_count. The evening set needs now within [asr, isha) and a positive
        // adhkar_e_count. Any other case, including an empty set, falls back to the general set.
        val (key, title) = when {
            schedule.nextPrayerMillis > 0 && now in fajrMillis..<dhuhrMillis &&
                SabeeliWidgetKit.int(prefs, "adhkar_m_count") > 0 ->
                "adhkar_m" to PrayerWidgetUpdater.localizedAction(lang, "adhkar_morning")
            now in asrMillis..<ishaMillis &&
                SabeeliWidgetKit.int(prefs, "adhkar_e_count") > 0 ->
                "adhkar_e" to PrayerWidgetUpdater.localizedAction(lang, "adhkar_evening")
            else ->
                "adhkar_text" to PrayerWidgetUpdater.localizedAction(lang, "adhkar_general")
        }

        // The general set reads adhkar_count and keys adhkar_text_<slot>; the others read
        // adhkar_m_count or adhkar_e_count.
        val count = SabeeliWidgetKit.int(prefs, if (key == "adhkar_text") "adhkar_count" else "${key}_count", 0)
        // Hours since the start of the year, modulo the count, so the entry changes each hour. Day
        // 40 at hour 13 gives 973, and with 7 entries 973 % 7 = 0, selecting adhkar_m_0.
        val slot = if (count > 0) (calendar.get(Calendar.DAY_OF_YEAR) * 24 + calendar.get(Calendar.HOUR_OF_DAY)) % count else 0

        val default = PrayerWidgetUpdater.localizedAction(lang, "adhkar_default_text")
        // A missing or blank entry shows the localized default text.
        val adhkar = SabeeliWidgetKit.string(prefs, "${key}_$slot", default)

        views.setTextViewText(R.id.sw_title, title)
        views.setTextColor(R.id.sw_title, theme.accent)
        views.setTextViewText(R.id.sw_text, adhkar)
        return views
    }
}
