/*
 * Builds the small noor-skinned strip widget, which opens the prayer screen when tapped, from one
 * schedule and the stored preferences. It shows a localized header, an icon for the active prayer,
 * the next prayer's name and time, the full Hijri date and the city.
 */
package com.rensato.app

import android.content.Context
import android.content.SharedPreferences
import android.widget.RemoteViews

/** Small noor strip widget: one next-prayer line with Hijri date and city. */
class PrayerStripSmallWidgetProvider : PrayerScheduleWidgetProvider() {

    override fun getSkin(): SabeeliWidgetKit.Theme = SabeeliWidgetKit.Skins.noor

    override fun render(
        context: Context, prefs: SharedPreferences, theme: SabeeliWidgetKit.Theme
    ): RemoteViews {
        val views = SabeeliWidgetKit.skinnedViews(
            context, R.layout.prayer_widget_strip_small, deepLink = "tasbih://prayer"
        )
        val schedule = PrayerWidgetUpdater.getPrayerSchedule(context)
        val lang = PrayerWidgetUpdater.lang(prefs)
        views.setTextViewText(
            R.id.sw_next_label,
            PrayerWidgetUpdater.localizedAction(lang, "next_prayer_header") + ":"
        )
        // The icon is chosen by the activePrayer code, the same key nextPrayerTime uses to pick
        // its time.
        views.setImageViewBitmap(
            R.id.sw_icon, SabeeliWidgetCanvas.noorPrayerIcon(context, schedule.activePrayer, 22f)
        )
        views.setTextViewText(R.id.sw_next_name, schedule.nextPrayerName)
        views.setTextViewText(R.id.sw_next_time, schedule.nextPrayerTime)
        views.setTextViewText(R.id.sw_hijri, HijriText.full(prefs))
        // The city is shown as stored, with no marker glyph, and stays empty when unset.
        views.setTextViewText(R.id.sw_city, SabeeliWidgetKit.string(prefs, "city_name"))
        return views
    }
}
