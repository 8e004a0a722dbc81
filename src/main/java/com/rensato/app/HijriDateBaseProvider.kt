/*
 * Shared render for the Hijri date widgets. Each subclass supplies its layout, and the same five
 * text views are filled from stored Hijri and Gregorian strings. A dash is shown when no day
 * number is stored, and the day is drawn in the theme accent.
 */
package com.rensato.app

import android.content.Context
import android.content.SharedPreferences
import android.widget.RemoteViews

import com.rensato.app.SabeeliWidgetKit.Theme
import com.rensato.app.SabeeliWidgetKit.string
import com.rensato.app.SabeeliWidgetKit.views

abstract class HijriDateBaseProvider(private val layout: Int) : SabeeliWidgetProvider() {
    override fun render(context: Context, prefs: SharedPreferences, theme: Theme): RemoteViews {
        val views = views(context, layout, theme, "tasbih://calendar")
        views.setTextViewText(R.id.sw_weekday, string(prefs, "hijri_day_name"))
        views.setTextViewText(R.id.sw_day, string(prefs, "hijri_day_number", "-"))
        views.setTextViewText(R.id.sw_month, string(prefs, "hijri_month_name"))
        views.setTextViewText(R.id.sw_year, string(prefs, "hijri_year"))
        views.setTextViewText(R.id.sw_gregorian, HijriText.gregorian(prefs))
        views.setTextColor(R.id.sw_day, theme.accent)
        return views
    }
}
