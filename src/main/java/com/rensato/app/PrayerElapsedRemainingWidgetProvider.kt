/*
 * Renders the charcoal prayer widget, which shows the span between the previous and the next
 * prayer. It reads the schedule once and fills the header first: the active prayer's icon, the
 * Hijri and Gregorian dates and the weekday. It then fills a "next prayer" line with a countdown
 * and a progress bar. Last come the previous and next prayer names and times. Labels can be
 * overridden per language through preferences.
 */
package com.rensato.app

import android.content.Context
import android.content.SharedPreferences
import com.rensato.app.PrayerWidgetProviderKt.clockFor
import com.rensato.app.PrayerWidgetProviderKt.windowProgress

open class PrayerElapsedRemainingWidgetProvider : PrayerScheduleWidgetProvider() {
    override fun getSkin() = SabeeliWidgetKit.Skins.charcoal
    override fun render(context: Context, preferences: SharedPreferences, theme: SabeeliWidgetKit.Theme) =
        SabeeliWidgetKit.skinnedViews(context, R.layout.prayer_widget_elapsed_remaining, "tasbih://prayer").apply {
            val schedule = PrayerWidgetUpdater.getPrayerSchedule(context)
            val lang = PrayerWidgetUpdater.lang(preferences)
            // The lookup falls back three levels: first "widget_label_next_prayer_" plus the
            // language code, then the plain "widget_label_next_prayer" key, then the built-in
            // localized "next_prayer_header" text.
            val nextLabel = SabeeliWidgetKit.string(
                preferences,
                "widget_label_next_prayer_$lang",
                SabeeliWidgetKit.string(preferences, "widget_label_next_prayer", PrayerWidgetUpdater.localizedAction(lang, "next_prayer_header")),
            )
            // This title uses the same fallback chain, but it ends with the literal "Prayer
            // Times". It is shown only as the fallback when no city name is stored.
            val prayerTitle = SabeeliWidgetKit.string(
                preferences,
                "widget_label_prayer_times_$lang",
                SabeeliWidgetKit.string(preferences, "widget_label_prayer_times", "Prayer Times"),
            )

            setImageViewBitmap(R.id.sw_icon, SabeeliWidgetCanvas.noorPrayerIcon(context, schedule.activePrayer, 28f))
            setTextViewText(R.id.sw_hijri, HijriText.full(preferences))
            setTextViewText(R.id.sw_weekday, SabeeliWidgetKit.string(preferences, "hijri_day_name"))
            setTextViewText(R.id.sw_next_label, "$nextLabel · ${schedule.nextPrayerName}")
            SabeeliWidgetKit.countdown(this, R.id.sw_countdown, schedule.nextPrayerMillis)
            SabeeliWidgetKit.progress(this, R.id.sw_progress, windowProgress(schedule), theme)
            setTextViewText(R.id.sw_prev_name, schedule.previousPrayerName)
            // Each space is swapped for a non-breaking space, so the text view cannot wrap the
            // time across two lines at those spaces.
            setTextViewText(R.id.sw_prev_time, schedule.previousPrayerTime.replace(' ', '\u00A0'))
            setTextViewText(R.id.sw_next_name, schedule.nextPrayerName)
            setTextViewText(R.id.sw_next_time, clockFor(schedule, schedule.activePrayer))
            setTextViewText(R.id.sw_city, SabeeliWidgetKit.string(preferences, "city_name", prayerTitle))
            setTextViewText(R.id.sw_gregorian, HijriText.gregorian(preferences))
        }
}
