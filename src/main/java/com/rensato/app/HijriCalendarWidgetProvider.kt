/*
 * Builds an olive-skinned month grid widget that opens the calendar deep link. By default the grid
 * follows the device's current Gregorian month from Calendar, but stored preferences can replace
 * the header texts, the count of leading blank cells and the month length. Each of the 42 cells
 * shows its day counter plus a per-day value and a fast flag read from keys ending in that day,
 * and today, fast days and the Friday column get their own colors or backgrounds.
 */
package com.rensato.app

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.widget.RemoteViews

import com.rensato.app.PrayerWidgetUpdater.lang
import com.rensato.app.PrayerWidgetUpdater.localizedWeekdaysSunFirst
import com.rensato.app.SabeeliWidgetKit.Skins
import com.rensato.app.SabeeliWidgetKit.Theme
import com.rensato.app.SabeeliWidgetKit.int
import com.rensato.app.SabeeliWidgetKit.show
import com.rensato.app.SabeeliWidgetKit.skinnedViews
import com.rensato.app.SabeeliWidgetKit.string

import java.util.Calendar

class HijriCalendarWidgetProvider : SabeeliWidgetProvider() {
    override fun getSkin(): Theme = Skins.olive

    override fun render(context: Context, prefs: SharedPreferences, theme: Theme): RemoteViews {
        val views = skinnedViews(context, R.layout.hijri_calendar_widget, "tasbih://calendar")
        val cal = Calendar.getInstance()
        val lang = lang(prefs)
        val gcalMonth = string(prefs, "gcal_month", string(prefs, "gregorian_month_name"))
        val gcalYear = string(prefs, "gcal_year", string(prefs, "gregorian_year", cal.get(Calendar.YEAR).toString()))
        val hijriTitle = string(prefs, "gcal_hijri_title", "${string(prefs, "hijri_month_name")} ${string(prefs, "hijri_year")}")

        views.setTextViewText(R.id.sw_month, "$gcalMonth $gcalYear".trim())
        views.setTextViewText(R.id.sw_year, hijriTitle.trim())
        views.setTextViewText(R.id.sw_gregorian, "‹  ›")

        val weekdays = localizedWeekdaysSunFirst(lang)
        val weekdayIds = intArrayOf(
            R.id.sw_w0, R.id.sw_w1, R.id.sw_w2, R.id.sw_w3, R.id.sw_w4, R.id.sw_w5, R.id.sw_w6,
        )
        for (i in 0 until 7) {
            views.setTextViewText(weekdayIds[i], weekdays[i])
        }

        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives the
        // Sunday-first column of day 1; a month starting on Wednesday gives 3, which leaves cells
        // 0 to 2 blank.
        val firstDow = (cal.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1) }.get(Calendar.DAY_OF_WEEK) - 1
        val daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
        // Stored gcal_lead and gcal_length replace the computed values, but todayOfMonth still
        // comes from the device calendar, so the today highlight lands on whichever grid day
        // equals the device's day of month.
        val lead = int(prefs, "gcal_lead", firstDow)
        val length = int(prefs, "gcal_length", daysInMonth)
        val todayOfMonth = cal.get(Calendar.DAY_OF_MONTH)

        val res = context.resources
        // 6 rows of 7 cells, Sunday first; cell views are looked up by name.
        var day = 1 - lead
        // Cell index `lead` holds day 1. Cells before it have day <= 0, and cells after `length`
        // have day > length; both render blank.
        for (cell in 0 until 42) {
            val cellId = res.getIdentifier("sw_c$cell", "id", context.packageName)
            val hijriId = res.getIdentifier("sw_c${cell}_h", "id", context.packageName)
            val gregId = res.getIdentifier("sw_c${cell}_g", "id", context.packageName)
            val inMonth = day in 1..length
            // Per-day values are looked up by the grid day number; a stored value of 0 or less
            // leaves the _g view blank.
            val hijriDay = if (inMonth) int(prefs, "gcal_h_$day") else 0
            val fast = inMonth && int(prefs, "gcal_fast_$day") == 1
            // Column 5 of a Sunday-first row is Friday.
            val friday = inMonth && cell % 7 == 5
            val isToday = inMonth && day == todayOfMonth

            views.setTextViewText(hijriId, if (inMonth) day.toString() else "")
            views.setTextViewText(gregId, if (inMonth && hijriDay > 0) hijriDay.toString() else "")
            // Today's background takes precedence over the fast one; resource 0 removes any
            // background.
            views.setInt(cellId, "setBackgroundResource", when {
                isToday -> R.drawable.sw_skin_olive_today
                fast -> R.drawable.sw_skin_olive_fast
                else -> 0
            })
            views.setTextColor(hijriId, when {
                isToday -> theme.surface
                friday -> theme.accent
                else -> theme.ink
            })
            // Alpha 145 of 255 draws the secondary number in about 57% of the ink color.
            views.setTextColor(
                gregId,
                if (isToday) theme.surface
                else Color.argb(145, Color.red(theme.ink), Color.green(theme.ink), Color.blue(theme.ink)),
            )
            day++
        }
        // Cells 35 to 41 form the sixth row, which is needed only when the last day falls past
        // cell 34; lead 5 with length 31 puts day 31 at cell 35, and 36 > 35 shows the row.
        show(views, R.id.sw_week5, lead + length > 35)
        return views
    }
}
