/*
 * Exercises PrayerWidgetUpdater's helpers against saved widget data. The tests cover working out
 * the next and previous prayer, the missing-time fallback, Arabic digits and wording, alarm arming
 * and the next sunnah fast. Each test writes prayer times as millisecond offsets from one captured
 * now into the HomeWidgetPreferences file, then reads the computed schedule or string.
 */
package com.rensato.app

import android.app.AlarmManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class PrayerWidgetUpdaterTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
    private val now = System.currentTimeMillis()
    private val hour = 3_600_000L

    /** Saves `<p>_millis` (as the Long home_widget stores) at now + the given hours. */
    private fun save(vararg times: Pair<String, Double>) {
        val e = prefs.edit()
        // Fractional hours convert exactly: sunrise at -4.5 hours is stored as now minus
        // 16,200,000 ms.
        times.forEach { (p, h) -> e.putLong("${p}_millis", now + (h * hour).toLong()) }
        e.apply()
    }

    @Test
    fun nextPrayerComesFromSavedWidgetData() {
        save("fajr" to -6.0, "sunrise" to -4.5, "dhuhr" to -1.0, "asr" to 2.0, "maghrib" to 4.0, "isha" to 5.5)
        prefs.edit().putString("asr_time", "3:41 PM").putString("asr_time_24", "15:41").apply()

        val s = PrayerWidgetUpdater.getPrayerSchedule(context)

        // Asr is the first saved time after now, so it is active; Dhuhr, the last one before it,
        // is the previous prayer.
        assertEquals("asr", s.activePrayer)
        assertEquals(now + 2 * hour, s.nextPrayerMillis)
        assertEquals("3:41 PM", s.nextPrayerTime)
        assertEquals("15:41", s.asrRaw)
        assertEquals("Dhuhr", s.previousPrayerName)
        assertEquals(R.drawable.ic_prayer_asr, s.iconResId)
    }

    @Test
    fun afterIshaTheNextPrayerIsTomorrowsFajr() {
        save("fajr" to -16.0, "sunrise" to -14.5, "dhuhr" to -9.0, "asr" to -6.0, "maghrib" to -3.0, "isha" to -1.0)
        // Every time is past, so the next prayer is Fajr one calendar day on. Adding a day to the
        // Calendar keeps the local clock time even across a daylight-saving change.
        val tomorrowsFajr = Calendar.getInstance().apply {
            timeInMillis = now - 16 * hour
            add(Calendar.DAY_OF_YEAR, 1)
        }.timeInMillis

        val s = PrayerWidgetUpdater.getPrayerSchedule(context)

        assertEquals("fajr", s.activePrayer)
        assertEquals(tomorrowsFajr, s.nextPrayerMillis)
        assertEquals("Isha", s.previousPrayerName)
    }

    @Test
    fun aMissingTimeIsSkippedAndShownAsDashes() {
        save("fajr" to -5.0, "sunrise" to -3.5, "asr" to 2.0, "maghrib" to 4.0, "isha" to 5.5)

        val s = PrayerWidgetUpdater.getPrayerSchedule(context)

        // The absent Dhuhr is skipped, so Sunrise becomes the last past time and the previous
        // prayer.
        assertEquals("asr", s.activePrayer)
        assertEquals("--:--", s.dhuhrTime)
        assertEquals("Sunrise", s.previousPrayerName)
    }

    @Test
    fun arabicUsesArabicIndicDigitsAndRightToLeft() {
        prefs.edit().putString("app_language", "ar").apply()
        val lang = PrayerWidgetUpdater.lang(prefs)

        assertTrue(PrayerWidgetUpdater.isRtl(lang))
        // Each digit is mapped one for one into Arabic-Indic form.
        assertEquals("١٣٦", PrayerWidgetUpdater.localizedDigits(136, lang))
        assertEquals("١٣٦° جنوب شرق", PrayerWidgetUpdater.localizedQiblaSummary(prefs, 136))
        assertEquals("الصلاة القادمة", PrayerWidgetUpdater.localizedAction(lang, "next_prayer_header"))
    }

    @Test
    fun noAlarmForATimeAlreadyPast() {
        // A trigger time already past arms no alarm at all.
        PrayerWidgetUpdater.scheduleNextPrayerAlarm(context, now - 1000)

        assertNull(shadowOf(context.getSystemService(AlarmManager::class.java)).nextScheduledAlarm)
    }

    @Test
    fun nextSunnahFastFromATuesdayIsThursday() {
        // Tuesday 7 January 2025 is 7 Rajab 1446: no white day or occasion before Thursday.
        val tuesday = Calendar.getInstance().apply { set(2025, Calendar.JANUARY, 7, 10, 0) }

        // The result pairs the fast's label with how far off it is, two days on from Tuesday.
        assertEquals("Thursday fast" to "In 2 days", PrayerWidgetUpdater.getNextUpcomingSunnah(tuesday, 0, "en"))
    }
}
