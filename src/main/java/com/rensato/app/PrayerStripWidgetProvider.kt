/*
 * Builds the noor-skinned strip widget from the shared prayer schedule: a localized next-prayer
 * header, then one name/time row and a drawn icon per prayer, then the Hijri date and city. Row
 * view ids come from the rowIds table, so every key iterated in render must be present there.
 */
package com.rensato.app

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.widget.RemoteViews

/** Prayer strip widget: next prayer, the five prayer times with icons, Hijri date and city. */
class PrayerStripWidgetProvider : PrayerScheduleWidgetProvider() {
    override fun getSkin() = SabeeliWidgetKit.Skins.noor

    // Name and time view ids of each prayer row
    private val rowIds: Map<String, Pair<Int, Int>> = mapOf(
        "fajr" to (R.id.sw_name_fajr to R.id.sw_time_fajr),
        "dhuhr" to (R.id.sw_name_dhuhr to R.id.sw_time_dhuhr),
        "asr" to (R.id.sw_name_asr to R.id.sw_time_asr),
        "maghrib" to (R.id.sw_name_maghrib to R.id.sw_time_maghrib),
        "isha" to (R.id.sw_name_isha to R.id.sw_time_isha)
    )

    override fun render(context: Context, prefs: SharedPreferences, skin: SabeeliWidgetKit.Theme): RemoteViews {
        val views = SabeeliWidgetKit.skinnedViews(context, R.layout.prayer_widget_strip, "tasbih://prayer")

        val schedule = PrayerWidgetUpdater.getPrayerSchedule(context)
        val lang = PrayerWidgetUpdater.lang(prefs)
        views.setTextViewText(R.id.sw_next_label, PrayerWidgetUpdater.localizedAction(lang, "next_prayer_header"))
        views.setTextViewText(R.id.sw_next_name, "${schedule.nextPrayerTime} - ${schedule.nextPrayerName}")

        for (prayer in FIVE) {
            // getValue throws NoSuchElementException for a key with no entry, so adding a prayer
            // to the loop also requires adding its name and time ids to rowIds.
            val ids = rowIds.getValue(prayer)
            views.setTextViewText(ids.first, PrayerWidgetUpdater.localizedPrayerName(prefs, prayer))
            views.setTextViewText(ids.second, clock(schedule, prayer))
            // Both texts are forced to white whatever the skin, and icons are drawn as bitmaps at
            // size 22f rather than set from drawable resources.
            views.setTextColor(ids.first, Color.WHITE)
            views.setTextColor(ids.second, Color.WHITE)
            views.setImageViewBitmap(Ids.INSTANCE.icon.getValue(prayer), SabeeliWidgetCanvas.noorPrayerIcon(context, prayer, 22f))
        }

        views.setTextViewText(R.id.sw_hijri, HijriText.full(prefs))
        views.setTextViewText(R.id.sw_city, SabeeliWidgetKit.string(prefs, "city_name"))
        return views
    }
}
