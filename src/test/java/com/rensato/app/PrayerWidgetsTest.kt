/*
 * Places each prayer widget family on a host as a launcher would, saves prayer data and reads back
 * the applied views. place, update, view, text, save and saveTimes come from WidgetHost. Every
 * test uses them in the same order: place the provider with its layout, save data, then update so
 * the provider redraws from it. Legacy graphics mode keeps bitmap drawing on the shadow canvas,
 * and one test swaps in LastRoundRect to catch the colour of the last pill drawn.
 */
package com.rensato.app

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLegacyCanvas
import java.util.Calendar
import java.util.TimeZone

/** The prayer-time widget families, placed and updated as a launcher does. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY) // native graphics has no Linux Arm runtime
class PrayerWidgetsTest : WidgetHost() {

    /**
     * Passes when the ImageView has a drawable, meaning an image was set on it.
     */
    private fun drawn(widget: Int, id: Int) = assertNotNull((view(widget, id) as ImageView).drawable)

    @Test
    fun classicWidgetShowsTheNextPrayerAndTheDaysTimes() {
        val id = place(PrayerWidgetProvider::class.java, R.layout.prayer_widget_medium)
        saveTimes()
        update(id)

        assertEquals("Medina", text(id, R.id.sw_city))
        assertEquals("Asr  ·  3:41 PM", text(id, R.id.sw_next_name))
        // The day's grid cell puts a no-break space before PM, unlike the next-prayer line.
        assertEquals("3:41\u00A0PM", text(id, R.id.sw_time_asr))
        assertEquals("04:50", text(id, R.id.sw_time_fajr))
        assertTrue((view(id, R.id.sw_countdown) as Chronometer).isCountDown)

        // In Arabic the applied widget lays out right to left.
        save("app_language" to "ar")
        // A second update after the language change reapplies the layout, now right to left.
        update(id)
        assertEquals(View.LAYOUT_DIRECTION_RTL, view(id, R.id.sw_root).layoutDirection)
    }

    @Test
    fun windowWidgetShowsPreviousAndNextPrayerAndTheWindowPassed() {
        val id = place(PrayerElapsedRemainingWidgetProvider::class.java, R.layout.prayer_widget_elapsed_remaining)
        saveTimes()
        update(id)

        assertEquals("Dhuhr", text(id, R.id.sw_prev_name))
        assertEquals("Next prayer · Asr", text(id, R.id.sw_next_label))
        assertEquals("15:41", text(id, R.id.sw_next_time))
        // An hour of the three between dhuhr and asr.
        assertEquals(333.0, (view(id, R.id.sw_progress) as ProgressBar).progress.toDouble(), 2.0)
        drawn(id, R.id.sw_icon)
    }

    @Test
    fun stripWidgetListsTheFivePrayersWithIcons() {
        val id = place(PrayerStripWidgetProvider::class.java, R.layout.prayer_widget_strip)
        saveTimes()
        // The hijri line is shown exactly as saved.
        save("hijri_date" to "12 Ramadan 1447")
        update(id)

        assertEquals("3:41 PM - Asr", text(id, R.id.sw_next_name))
        assertEquals("Isha", text(id, R.id.sw_name_isha))
        assertEquals("19:35", text(id, R.id.sw_time_isha))
        assertEquals("12 Ramadan 1447", text(id, R.id.sw_hijri))
        drawn(id, R.id.sw_icon_isha)
    }

    @Test
    fun athanGridFillsItsFourTilesFromTheNextPrayer() {
        val id = place(PrayerGridWidgetProvider::class.java, R.layout.prayer_grid_large)
        saveTimes()
        update(id)

        assertEquals("15:41", text(id, R.id.sw_next_time))
        // Tiles start at the next prayer, Asr, and run on in order, so the fourth wraps round to
        // Fajr.
        assertEquals("Asr", text(id, R.id.sw_t0_name))
        assertEquals("Fajr", text(id, R.id.sw_t3_name))
        assertEquals("04:50", text(id, R.id.sw_t3_time))
        drawn(id, R.id.sw_ring_img)
        drawn(id, R.id.sw_t3_icon)
    }

    @Test
    fun heroWidgetShowsNextAndPreviousPrayerOverItsArtwork() {
        val id = place(PrayerHeroLargeWidgetProvider::class.java, R.layout.prayer_hero_large)
        saveTimes()
        update(id)

        assertEquals("Asr", text(id, R.id.sw_next_name))
        assertEquals("3:41 PM", text(id, R.id.sw_next_time))
        assertEquals("Dhuhr", text(id, R.id.sw_prev_name))
        assertEquals("18:05", text(id, R.id.sw_time_maghrib))
        // The elapsed chronometer counts up, unlike the countdowns in the other widgets.
        assertTrue(!(view(id, R.id.sw_elapsed) as Chronometer).isCountDown)
        drawn(id, R.id.sw_art)
    }

    @Test
    fun clockWidgetDrawsTheDialAndTheFivePrayers() {
        val id = place(PrayerClockMediumWidgetProvider::class.java, R.layout.prayer_clock_medium)
        saveTimes()
        update(id)

        drawn(id, R.id.sw_dial)
        assertEquals("Asr", text(id, R.id.sw_name_asr))
        assertEquals("15:41", text(id, R.id.sw_time_asr))
    }

    @Test
    fun duhaWidgetDrawsItsCardAndOpensDuha() {
        val id = place(DuhaWidgetProvider::class.java, R.layout.sabeeli_canvas_small)
        saveTimes()
        save("duha_start_time" to "06:35", "duha_end_time" to "11:55")
        update(id)

        drawn(id, R.id.widget_canvas)
        // Clicking the tap area fires its pending intent, and the started activity carries the
        // duha link as its data.
        view(id, R.id.widget_tap_primary).performClick()
        assertEquals("tasbih://prayer/duha", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
    }

    @Test
    @Config(shadows = [LastRoundRect::class])
    fun duhaWindowIsLitByLocalTimeEastOfUtc() {
        val zone = TimeZone.getDefault()
        // The default zone is process-wide, so it is set here and restored in finally; otherwise
        // later tests would run seven hours east of UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+07:00"))
        try {
            // The whole local day: in UTC it runs 17:00 to 17:00, across midnight.
            val midnight = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
            val id = place(DuhaWidgetProvider::class.java, R.layout.sabeeli_canvas_small)
            // The window spans the whole local day, so it is lit whatever the current time.
            save("duha_start_millis" to midnight, "duha_end_millis" to midnight + 24 * hour - 1)
            update(id)
            // The time pill at the bottom is drawn last, in the leaf colour while the window is on.
            assertEquals(Color.parseColor("#2E7D45"), LastRoundRect.color)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun updateAllWidgetsAsksPlacedWidgetsOfBothListsToRedrawAndArmsTheNextPrayer() {
        val small = place(PrayerWidgetSmallProvider::class.java, R.layout.prayer_widget_small)
        val list = place(PrayerListWidgetProvider::class.java, R.layout.prayer_widget_list)
        saveTimes()

        PrayerWidgetUpdater.updateAllWidgets(context)

        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        // WidgetHost's saved times put Asr two hours ahead, so the alarm is armed for then.
        assertEquals(now + 2 * hour, alarm.triggerAtTime)
        // The alarm's pending intent targets the update receiver with the prayer-time action.
        val fired = shadowOf(alarm.operation).savedIntent
        assertEquals(PrayerWidgetUpdateReceiver.ACTION_PRAYER_TIME_REACHED, fired.action)
        assertEquals(PrayerWidgetUpdateReceiver::class.java.name, fired.component!!.className)

        // Each update broadcast is keyed by its provider component, with its widget ids as the
        // value. The map must hold exactly these two entries, so only the providers with placed
        // widgets were asked, each with its own id.
        val sent = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
            .filter { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }
            .associate { it.component to it.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.toList() }
        assertEquals(
            mapOf(
                ComponentName(context, PrayerWidgetSmallProvider::class.java) to listOf(small),
                ComponentName(context, PrayerListWidgetProvider::class.java) to listOf(list),
            ),
            sent,
        )
    }
}

/** Legacy canvas that keeps the colour of the last rounded rectangle drawn. */
@Implements(Canvas::class, isInAndroidSdk = false)
class LastRoundRect : ShadowLegacyCanvas() {
    companion object {
        /**
         * Overwritten by every rounded rectangle drawn, so it holds the colour of the last one.
         */
        @JvmStatic var color = 0
    }

    @Implementation
    override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) {
        color = paint.color
        // Delegates after recording, so the drawing still happens on the legacy canvas.
        super.drawRoundRect(rect, rx, ry, paint)
    }
}
