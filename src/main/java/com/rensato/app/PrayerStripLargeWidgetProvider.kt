/*
 * Builds the large noor-skinned strip widget, which opens the prayer screen when tapped. render
 * takes one schedule from PrayerWidgetUpdater for the hero line and reads Hijri, Gregorian and
 * city text from the given preferences. It then fills one row per code in FIVE, using the view id
 * pairs in rowIds and icons drawn at size 22.
 */
package com.rensato.app

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.widget.RemoteViews

/** Large noor strip widget: next prayer, Hijri date and the five daily prayer times. */
class PrayerStripLargeWidgetProvider : PrayerScheduleWidgetProvider() {

    override fun getSkin(): SabeeliWidgetKit.Theme = SabeeliWidgetKit.Skins.noor

    override fun render(
        context: Context, prefs: SharedPreferences, theme: SabeeliWidgetKit.Theme
    ): RemoteViews {
        val views = SabeeliWidgetKit.skinnedViews(
            context, R.layout.prayer_widget_strip_large, deepLink = "tasbih://prayer"
        )
        // Read once so the hero line and every row reflect the same schedule.
        val schedule = PrayerWidgetUpdater.getPrayerSchedule(context)
        // ── Hero ──
        views.setTextViewText(R.id.sw_next_name, schedule.nextPrayerName)
        views.setTextViewText(R.id.sw_next_time, schedule.nextPrayerTime)
        // ── Hijri (2-line + gregorian) ──
        val day = SabeeliWidgetKit.string(prefs, "hijri_day_number")
        val month = SabeeliWidgetKit.string(prefs, "hijri_month_name")
        val year = SabeeliWidgetKit.string(prefs, "hijri_year")
        // Trimming drops the stray space when a part is missing: an empty day with month "Safar"
        // yields "Safar", and both empty yield an empty string.
        views.setTextViewText(R.id.sw_hijri_day_month, "$day $month".trim())
        views.setTextViewText(R.id.sw_hijri_year, year)
        views.setTextViewText(R.id.sw_gregorian, HijriText.gregorian(prefs))
        // ── 5-row prayer panel ──
        for (code in FIVE) {
            // getValue throws if FIVE holds a code with no entry in rowIds, so the two must list
            // the same codes.
            val (nameId, timeId) = rowIds.getValue(code)
            views.setTextViewText(nameId, PrayerWidgetUpdater.localizedPrayerName(prefs, code))
            views.setTextViewText(timeId, timeWithPeriod(schedule, code))
            views.setTextColor(nameId, Color.WHITE)
            views.setTextColor(timeId, Color.WHITE)
            views.setImageViewBitmap(
                Ids.INSTANCE.icon.getValue(code), SabeeliWidgetCanvas.noorPrayerIcon(context, code, 22f)
            )
        }
        // ── Location ──
        val city = SabeeliWidgetKit.string(prefs, "city_name")
        // An empty city clears the field instead of showing the marker glyph alone.
        views.setTextViewText(R.id.sw_city, if (city.isEmpty()) "" else "\uD83D\uDCCD $city")
        return views
    }

    /**
     * Pairs each prayer code with its name and time view ids; sunrise has no row here.
     */
    private val rowIds: Map<String, Pair<Int, Int>> = mapOf(
        "fajr" to (R.id.sw_name_fajr to R.id.sw_time_fajr),
        "dhuhr" to (R.id.sw_name_dhuhr to R.id.sw_time_dhuhr),
        "asr" to (R.id.sw_name_asr to R.id.sw_time_asr),
        "maghrib" to (R.id.sw_name_maghrib to R.id.sw_time_maghrib),
        "isha" to (R.id.sw_name_isha to R.id.sw_time_isha),
    )
}
