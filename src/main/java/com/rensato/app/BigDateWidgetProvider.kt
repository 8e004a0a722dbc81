/*
 * Renders a calendar widget on the royal skin from date fields stored in preferences: the Hijri
 * day name as a watermark, the Gregorian day, month and year, and the full Hijri date in the
 * accent colour. Tapping it opens the calendar route.
 */
package com.rensato.app

import android.content.Context
import android.content.SharedPreferences
import android.widget.RemoteViews

open class BigDateWidgetProvider : SabeeliWidgetProvider() {
    override fun getSkin(): SabeeliWidgetKit.Theme = SabeeliWidgetKit.Skins.royal

    override fun render(
        context: Context,
        preferences: SharedPreferences,
        theme: SabeeliWidgetKit.Theme,
    ): RemoteViews {
        val views = SabeeliWidgetKit.skinnedViews(context, R.layout.big_date_widget, "tasbih://calendar")

        views.setTextViewText(R.id.sw_watermark, SabeeliWidgetKit.string(preferences, "hijri_day_name"))
        // A stored day of 0 or below shows "-" instead of a number.
        val gregorianDay = SabeeliWidgetKit.int(preferences, "gregorian_day").takeIf { it > 0 }?.toString() ?: "-"
        views.setTextViewText(R.id.sw_day, gregorianDay)
        val monthName = SabeeliWidgetKit.string(preferences, "gregorian_month_name")
        val year = SabeeliWidgetKit.string(preferences, "gregorian_year")
        // trim removes the joining space when the month or year is blank.
        views.setTextViewText(R.id.sw_month, "$monthName $year".trim())

        views.setTextViewText(R.id.sw_hijri, HijriText.full(preferences))
        views.setTextColor(R.id.sw_hijri, theme.accent)
        return views
    }
}
