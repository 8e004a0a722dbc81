/*
 * Builds display strings for the Hijri and Gregorian dates from stored preference values.
 */
package com.rensato.app

import android.content.SharedPreferences

import com.rensato.app.PrayerWidgetUpdater.lang
import com.rensato.app.SabeeliWidgetKit.string

object HijriText {
    fun full(prefs: SharedPreferences): String {
        val lang = lang(prefs)
        // A language-specific full date is preferred, then the generic one; the date is assembled
        // from parts only when both are empty.
        val stored = string(prefs, "hijri_date_$lang", string(prefs, "hijri_date"))
        if (stored.isNotEmpty()) return stored

        val day = string(prefs, "hijri_day_number")
        val month = string(prefs, "hijri_month_name")
        val year = string(prefs, "hijri_year")
        // Without a day or a month this returns an empty string; a missing year is simply left out
        // of the join.
        if (day.isEmpty() || month.isEmpty()) return ""

        return listOf(day, month, year).filter { it.isNotEmpty() }.joinToString(" ")
    }

    fun gregorian(prefs: SharedPreferences): String {
        val date = string(prefs, "gregorian_day_month")
        val year = string(prefs, "gregorian_year")
        // An empty year returns the day-month text alone, with no trailing space.
        return if (year.isEmpty()) date else "$date $year"
    }
}
