/*
 * Renders a two-calendar widget on the royal skin. The Hijri weekday name is set as text, and both
 * day-and-month pairs are drawn into one bitmap by SabeeliWidgetCanvas.dualDateRings. A footer
 * carries both years, and a tap opens the calendar route.
 */
package com.rensato.app

import android.content.Context
import android.content.SharedPreferences
import android.widget.RemoteViews

open class DualDateWidgetProvider : SabeeliWidgetProvider() {
    override fun getSkin(): SabeeliWidgetKit.Theme = SabeeliWidgetKit.Skins.royal

    override fun render(
        context: Context,
        preferences: SharedPreferences,
        theme: SabeeliWidgetKit.Theme,
    ): RemoteViews {
        val views = SabeeliWidgetKit.skinnedViews(context, R.layout.dual_date_widget, "tasbih://calendar")

        views.setTextViewText(R.id.sw_weekday, SabeeliWidgetKit.string(preferences, "hijri_day_name"))
        // The Hijri day is taken as a stored string with "-" as its fallback. The Gregorian day is
        // stored as an int and shows "-" when it is 0 or below.
        val hijriDay = SabeeliWidgetKit.string(preferences, "hijri_day_number", "-")
        val hijriMonth = SabeeliWidgetKit.string(preferences, "hijri_month_name")
        val gregDay = SabeeliWidgetKit.int(preferences, "gregorian_day").takeIf { it > 0 }?.toString() ?: "-"
        val gregMonth = SabeeliWidgetKit.string(preferences, "gregorian_month_name")

        views.setImageViewBitmap(R.id.sw_rings, SabeeliWidgetCanvas.dualDateRings(context, hijriDay, hijriMonth, gregDay, gregMonth, theme))

        // The language code selects the localized Gregorian suffix shown after the year.
        val lang = PrayerWidgetUpdater.lang(preferences)
        val hijriYear = SabeeliWidgetKit.string(preferences, "hijri_year")
        val gregYear = SabeeliWidgetKit.string(preferences, "gregorian_year")
        val gregorianSuffix = PrayerWidgetUpdater.localizedAction(lang, "gregorian_suffix")
        // The footer is left blank when the Hijri year is empty, even if a Gregorian year is
        // stored. Otherwise it reads as the Hijri year, a middle dot, the Gregorian year and then
        // the suffix.
        val footerText = if (hijriYear.isEmpty()) "" else "$hijriYear \u00b7 $gregYear $gregorianSuffix"
        views.setTextViewText(R.id.sw_footer, footerText)
        return views
    }
}
