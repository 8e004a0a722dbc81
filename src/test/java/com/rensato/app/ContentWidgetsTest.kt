/*
 * Checks the content widget providers through WidgetHost's helpers. Each test places a provider
 * with its layout, saves preference values, runs an update, then reads texts, visibility, colours
 * or the started activity off the rendered views. Legacy graphics mode is used throughout. The
 * tasbih test also sends a tap through the broadcast path and checks both counter sizes and the
 * queued tap count.
 */
package com.rensato.app

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The fasting, occasion, tasbih and reading widget families, placed and updated as a launcher does. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY) // native graphics has no Linux Arm runtime
class ContentWidgetsTest : WidgetHost() {

    @Test
    fun fastingWidgetCountsDownToIftar() {
        // Iftar is three hours ahead on a fasting day, so the countdown shows and the done view is
        // hidden.
        val id = place(FastingSmallWidgetProvider::class.java, R.layout.prayer_widget_fasting_small)
        save(
            "fasting_iftar_millis" to now + 3 * hour, "fasting_is_fasting_day" to true,
            "fasting_title" to "Monday fast", "maghrib_time" to "6:05 PM",
        )
        update(id)

        assertEquals("Monday fast", text(id, R.id.sw_title))
        assertEquals("Fasting today", text(id, R.id.sw_badge))
        assertEquals("6:05 PM", text(id, R.id.sw_iftar_time))
        assertEquals("Remaining until iftar", text(id, R.id.sw_label))
        assertEquals(View.VISIBLE, view(id, R.id.sw_countdown).visibility)
        assertEquals(View.GONE, view(id, R.id.sw_done).visibility)
    }

    @Test
    fun occasionsWidgetHighlightsTheNearest() {
        // Ramadan 40, Eid al-Fitr 70, Eid al-Adha 0: Adha is the nearest, so it reads "Today" in
        // the highlight colour, while Ramadan keeps its plain number.
        val id = place(RamadanEidMediumWidgetProvider::class.java, R.layout.ramadan_eid_medium)
        save("ramadan_days_left" to 40, "eid_fitr_days_left" to 70, "eid_adha_days_left" to 0)
        update(id)

        assertEquals("40", text(id, R.id.sw_ramadan_days))
        assertEquals("Today", text(id, R.id.sw_adha_days))
        assertEquals(Color.parseColor("#FBBF24"), (view(id, R.id.sw_adha_days) as TextView).currentTextColor)
    }

    @Test
    fun tasbihTapCountsOnBothSizes() {
        // Both sizes are placed before one save, so they render the same tasbih values.
        val small = place(InteractiveCounterSmallWidgetProvider::class.java, R.layout.interactive_counter_small)
        val medium = place(InteractiveCounterMediumWidgetProvider::class.java, R.layout.interactive_counter_medium)
        save("tasbih_count" to 31, "tasbih_target" to 33, "tasbih_grand_total" to 500)
        update(small, medium)
        assertEquals("31", text(small, R.id.sw_count))

        // Robolectric hands an explicit broadcast to every receiver whose filter has its action;
        // a device hands the tap to the small counter only, so the medium one is taken out here.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).registeredReceivers.map { it.broadcastReceiver }
            .filter { it is InteractiveCounterMediumWidgetProvider }
            .forEach { app.unregisterReceiver(it) }
        view(small, R.id.sw_tap).performClick()
        idle()

        // The tap is queued in tasbih_pending_taps instead of changing tasbih_count. Both sizes
        // still show 31 + 1 = 32, and the medium total shows 500 + 1 = 501.
        assertEquals(1, prefs.getInt("tasbih_pending_taps", 0))
        assertEquals("32", text(small, R.id.sw_count))
        assertEquals("32", text(medium, R.id.sw_count))
        assertEquals("∑ 501", text(medium, R.id.sw_total))
    }

    @Test
    fun ayahWidgetShowsVerseTranslationAndReference() {
        // The verse text is wrapped in the marks shown, with the translation on a new line.
        val id = place(QuranAyahMediumWidgetProvider::class.java, R.layout.quran_ayah_medium)
        save("quran_verse_text" to "ayah", "quran_verse_translation" to "meaning", "quran_ayah_display" to "13:28")
        update(id)

        assertEquals("\uFD3F ayah \uFD3E\nmeaning", text(id, R.id.sw_text))
        assertEquals("13:28", text(id, R.id.sw_ref))
    }

    @Test
    fun hadithWidgetShowsTheSavedHadith() {
        // The hadith is shown inside «» quotes; the sunnah of the day goes in its own view.
        val id = place(HadithWidgetProvider::class.java, R.layout.prayer_widget_hadith)
        save("hadith_text" to "Actions are by intentions", "sunnah_of_day" to "Siwak")
        update(id)

        assertEquals("«Actions are by intentions»", text(id, R.id.sw_text))
        assertEquals("Siwak", text(id, R.id.sw_sunnah))
    }

    @Test
    fun adhkarWidgetShowsTheGeneralSetWithoutPrayerTimes() {
        val id = place(VariedAthkarWidgetProvider::class.java, R.layout.prayer_widget_adhkar_medium)
        save("adhkar_count" to 1, "adhkar_text_0" to "SubhanAllah")
        update(id)

        // The expected title comes from the same localizedAction lookup, so the test checks the
        // key used, not the English wording.
        assertEquals(PrayerWidgetUpdater.localizedAction("en", "adhkar_general"), text(id, R.id.sw_title))
        assertEquals("SubhanAllah", text(id, R.id.sw_text))
    }

    @Test
    fun namesOfAllahWidgetShowsTheSavedName() {
        val id = place(AsmaAllahSmallWidgetProvider::class.java, R.layout.asma_allah_small)
        save("asma_name" to "Ar-Rahman", "asma_meaning" to "The Most Merciful", "asma_number" to 1)
        update(id)

        assertEquals("Ar-Rahman", text(id, R.id.sw_name))
        assertEquals("The Most Merciful", text(id, R.id.sw_meaning))
        // asma_number 1 is shown as "1 of 99".
        assertEquals("1 of 99", text(id, R.id.sw_number))
    }

    @Test
    fun qiblaWidgetDrawsTheRoseForTheSavedBearing() {
        val id = place(QiblaWidgetProvider::class.java, R.layout.qibla_widget)
        save("qibla_degrees" to 136)
        update(id)

        // A bearing of 136 is shown as "136° SE", and the rose view receives a drawable.
        assertEquals("136° SE", text(id, R.id.sw_bearing))
        assertNotNull((view(id, R.id.sw_rose) as ImageView).drawable)
    }

    @Test
    fun curiosityCardShowsTheSavedHookAndOpensItsCard() {
        // The card id "c 7" comes back in the deep link percent-encoded as c%207.
        val id = place(CuriosityGlanceWidgetProvider::class.java, R.layout.curiosity_widget)
        save("sg04_curiosity_title" to "Why dates at iftar?", "sg04_curiosity_card_id" to "c 7")
        update(id)

        assertEquals("Why dates at iftar?", text(id, R.id.sw_text))
        assertEquals("Tap to explore", text(id, R.id.sw_cta))
        view(id, R.id.sw_root).performClick()
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("sabeeli://commute?card=c%207", opened.dataString)
    }
}
