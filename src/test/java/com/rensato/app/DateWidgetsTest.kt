/*
 * Checks the date widget providers through WidgetHost's helpers: place, save preference values,
 * update, then read texts, visibility, tint and drawables off the rendered views. saveDates stores
 * one fixed Hijri and Gregorian date that three of the tests share.
 */
package com.rensato.app

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The date widget families, placed and updated as a launcher does. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY) // native graphics has no Linux Arm runtime
class DateWidgetsTest : WidgetHost() {

    /**
     * All values are strings except gregorian_day, which is an Int.
     */
    private fun saveDates() = save(
        "hijri_day_name" to "Al-Jumu'ah", "hijri_day_number" to "12", "hijri_month_name" to "Ramadan",
        "hijri_year" to "1447", "gregorian_day" to 13, "gregorian_day_month" to "13 March",
        "gregorian_month_name" to "March", "gregorian_year" to "2026",
    )

    @Test
    fun hijriDateWidgetShowsTheDateOnTheThemeSurface() {
        // The classicGreen theme tints sw_bg with #14532D using SRC_ATOP. The Gregorian line joins
        // gregorian_day_month and gregorian_year.
        val id = place(HijriDateWidgetSmallProvider::class.java, R.layout.hijri_date_widget_small)
        saveDates()
        save("theme_style" to "classicGreen")
        update(id)

        assertEquals("12", text(id, R.id.sw_day))
        assertEquals("Ramadan", text(id, R.id.sw_month))
        assertEquals("13 March 2026", text(id, R.id.sw_gregorian))
        assertEquals(
            PorterDuffColorFilter(Color.parseColor("#14532D"), PorterDuff.Mode.SRC_ATOP),
            (view(id, R.id.sw_bg) as ImageView).colorFilter,
        )
    }

    @Test
    fun hijriCalendarLaysTheMonthOutFromItsLead() {
        // gcal_lead 3 leaves cells 0 to 2 blank. Cell 3 holds day 1, with Gregorian 11 from
        // gcal_h_1.
        val id = place(HijriCalendarWidgetProvider::class.java, R.layout.hijri_calendar_widget)
        save("gcal_month" to "March", "gcal_year" to "2026", "gcal_lead" to 3, "gcal_length" to 31, "gcal_h_1" to 11)
        update(id)

        assertEquals("March 2026", text(id, R.id.sw_month))
        assertEquals("Sun", text(id, R.id.sw_w0))
        assertEquals("", text(id, R.id.sw_c2_h))
        assertEquals("1", text(id, R.id.sw_c3_h))
        assertEquals("11", text(id, R.id.sw_c3_g))
        // Day 31 lands in cell 3 + 31 − 1 = 33.
        assertEquals("31", text(id, R.id.sw_c33_h))
        // 3 + 31 cells fit in five weeks.
        assertEquals(View.GONE, view(id, R.id.sw_week5).visibility)
    }

    @Test
    fun dualDateWidgetDrawsBothDatesInRings() {
        val id = place(DualDateWidgetProvider::class.java, R.layout.dual_date_widget)
        saveDates()
        update(id)

        assertEquals("Al-Jumu'ah", text(id, R.id.sw_weekday))
        // The footer joins hijri_year and gregorian_year with " · " and adds "AD".
        assertEquals("1447 · 2026 AD", text(id, R.id.sw_footer))
        assertNotNull((view(id, R.id.sw_rings) as ImageView).drawable)
    }

    @Test
    fun bigDateWidgetShowsTheDayWithTheHijriDate() {
        val id = place(BigDateWidgetProvider::class.java, R.layout.big_date_widget)
        saveDates()
        update(id)

        // The big day comes from gregorian_day and the month line from month name plus year. The
        // Hijri line joins the day number, month and year.
        assertEquals("13", text(id, R.id.sw_day))
        assertEquals("March 2026", text(id, R.id.sw_month))
        assertEquals("12 Ramadan 1447", text(id, R.id.sw_hijri))
    }
}
