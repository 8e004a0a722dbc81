/*
 * Drives the canvas widget providers through Robolectric's AppWidgetManager shadow. place creates
 * and renders a widget, and face pulls the bitmap from widget_canvas. deliverUpdates replays the
 * update broadcasts the app sent, each to only the provider it names. tap imitates a PendingIntent
 * broadcast to a fresh provider and then delivers the updates it triggers. A redraw is detected
 * with assertNotSame on the bitmaps, since each render makes a new bitmap. State is seeded through
 * SabeeliWidgetKit.prefs with commit(), so each value is written before the next render reads it.
 */
package com.rensato.app

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLegacyCanvas

/**
 * The canvas widgets as the home screen drives them: placed, updated, tapped (broadcasts) and
 * resized. Legacy graphics (native graphics has no Linux Arm runtime): a face is checked by its
 * size, by being redrawn (a new bitmap in widget_canvas), and by the bitmaps drawn into it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class ExtendedCanvasWidgetTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Tests seed state here and read back what taps stored.
     */
    private val prefs = SabeeliWidgetKit.prefs(context)
    private val manager = AppWidgetManager.getInstance(context)
    private val host = shadowOf(manager)

    /**
     * Returns the new widget id that the face and view lookups use.
     */
    private fun place(provider: Class<out AppWidgetProvider>, layout: Int) = host.createWidget(provider, layout)

    /**
     * Throws if the layout has no widget_canvas or its drawable is not a BitmapDrawable.
     */
    private fun face(id: Int): Bitmap =
        (host.getViewFor(id).findViewById<ImageView>(R.id.widget_canvas)!!.drawable as BitmapDrawable).bitmap

    /**
     * The widget update broadcasts the app sent, each delivered to the provider it names, as the
     * system does (Robolectric's own delivery also hands an explicit intent to every receiver
     * whose filter matches, which would draw every canvas widget into these ids).
     */
    private fun deliverUpdates() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Clearing after taking the list keeps a later call from replaying the same updates.
        val sent = app.broadcastIntents.filter { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }
        app.clearBroadcastIntents()
        sent.forEach { intent ->
            val provider = Class.forName(intent.component!!.className).getDeclaredConstructor().newInstance() as AppWidgetProvider
            provider.onReceive(context, intent)
        }
    }

    /** What the host does with a tap's PendingIntent: the broadcast reaches a new provider instance. */
    private fun tap(provider: AppWidgetProvider, action: String) {
        // The explicit intent names the provider's class and the tap action, and goes to the
        // instance passed in.
        provider.onReceive(context, Intent(context, provider.javaClass).setAction(action))
        deliverUpdates()
    }

    @Test
    fun prayerRowIsDrawnOpensPrayerTimesAndFollowsUpdateAllWidgets() {
        // A medium canvas face is 332 × 160.
        val id = place(CharcoalRowWidgetProvider::class.java, R.layout.sabeeli_canvas_medium)
        val first = face(id)
        assertEquals(332, first.width)
        assertEquals(160, first.height)

        host.getViewFor(id).findViewById<View>(R.id.widget_tap_primary)!!.performClick()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Uri.parse("tasbih://prayer"), started.data)
        assertEquals(MainActivity::class.java.name, started.component?.className)

        // updateAllWidgets only sends broadcasts; the face changes once they are delivered.
        PrayerWidgetUpdater.updateAllWidgets(context)
        deliverUpdates()
        assertNotSame(first, face(id))
    }

    @Test
    fun qiblaRoseIsDrawnOnlyForAStoredBearing() {
        // The first widget is placed before qibla_degrees exists and the second after it is stored
        // as 90, so only the second draws the rose.
        val unknown = place(AstrolabeQiblaWidgetProvider::class.java, R.layout.sabeeli_canvas_small)
        prefs.edit().putInt("qibla_degrees", 90).commit()
        val known = place(AstrolabeQiblaWidgetProvider::class.java, R.layout.sabeeli_canvas_small)

        // The rose is SabeeliWidgetCanvas.qiblaRose's 120 dp bitmap, scaled into the face.
        assertFalse(shadowOf(face(unknown)).description.contains("Bitmap (120 x 120)"))
        assertTrue(shadowOf(face(known)).description, shadowOf(face(known)).description.contains("Bitmap (120 x 120)"))
    }

    @Test
    @Config(shadows = [TextCanvasShadow::class])
    fun calendarArrowsStepTheMonthAndRedrawIt() {
        val id = place(ObsidianArchCalendarWidgetProvider::class.java, R.layout.sabeeli_canvas_large)
        val thisMonth = face(id)
        assertEquals(View.VISIBLE, host.getViewFor(id).findViewById<View>(R.id.widget_tap_header_start)!!.visibility)
        assertEquals(View.VISIBLE, host.getViewFor(id).findViewById<View>(R.id.widget_tap_header_end)!!.visibility)

        // Each tap uses a new provider instance, so the month offset must live in prefs: next,
        // next, prev gives 0 + 1 + 1 − 1 = 1.
        tap(ObsidianArchCalendarWidgetProvider(), SabeeliExtendedWidgetActions.ACTION_CAL_NEXT)
        tap(ObsidianArchCalendarWidgetProvider(), SabeeliExtendedWidgetActions.ACTION_CAL_NEXT)
        tap(ObsidianArchCalendarWidgetProvider(), SabeeliExtendedWidgetActions.ACTION_CAL_PREV)

        assertEquals(1, prefs.getInt("gcal_month_offset", 0))
        assertNotSame(thisMonth, face(id))

        // This month's grid with no gcal_h_<d>: the Hijri-first calendar draws each day once.
        prefs.edit().putInt("gcal_month_offset", 0).putInt("gcal_length", 30).commit()
        // Cleared because the earlier draws in this test recorded their texts too.
        TextCanvasShadow.texts.clear()
        place(LanternHijriCalendarWidgetProvider::class.java, R.layout.sabeeli_canvas_large)
        assertEquals(1, TextCanvasShadow.texts.count { it == "15" })
    }

    @Test
    fun quranArrowsStepThroughTheRotationBothWays() {
        prefs.edit()
            .putString("quran_ayat_rotation", """[{"text":"A","ref":"1:1","meaning":"first"},{"text":"B","ref":"1:2","meaning":"second"}]""")
            .commit()
        val id = place(RoyalQuranDuaMediumWidgetProvider::class.java, R.layout.sabeeli_canvas_medium)
        val first = face(id)

        // Next moves to index 1 and copies its text, ref and meaning into the single verse keys
        // the other widgets read.
        tap(RoyalQuranDuaMediumWidgetProvider(), SabeeliExtendedWidgetActions.ACTION_AYAH_NEXT)
        assertEquals("B", prefs.getString("quran_verse_text", null))
        assertEquals("1:2", prefs.getString("quran_ayah_display", null))
        assertEquals("second", prefs.getString("quran_verse_translation", null))
        assertNotSame(first, face(id))

        // From index 1, prev gives 0, and a second prev gives −1, which wraps to 1 (the last of
        // two).
        tap(RoyalQuranDuaMediumWidgetProvider(), SabeeliExtendedWidgetActions.ACTION_AYAH_PREV)
        tap(RoyalQuranDuaMediumWidgetProvider(), SabeeliExtendedWidgetActions.ACTION_AYAH_PREV)
        // Back past the first entry wraps to the last.
        assertEquals(1, prefs.getInt("quran_ayah_offset", -1))
        assertEquals("B", prefs.getString("quran_verse_text", null))
    }

    @Test
    fun dhikrDoneAndNextAreStoredAndRedrawTheWidget() {
        // Arabic puts the widget in RTL; two adhkar are available for the refresh step.
        prefs.edit().putString("app_language", "ar").putInt("adhkar_count", 2).putString("adhkar_text_0", "SubhanAllah").putString("adhkar_text_1", "Alhamdulillah").commit()
        val id = place(GoldDhikrWidgetProvider::class.java, R.layout.sabeeli_canvas_medium)
        val first = face(id)
        // In Arabic the face draws ✓ at the top left: the corner tap lies there too.
        val root = host.getViewFor(id)
        // Measures and lays out at the face's 332 × 160, so the corner tap area's left edge is a
        // placed position.
        root.measure(View.MeasureSpec.makeMeasureSpec(332, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 332, 160)
        assertEquals(View.LAYOUT_DIRECTION_RTL, root.findViewById<View>(R.id.widget_root)!!.layoutDirection)
        assertEquals(0, root.findViewById<View>(R.id.widget_tap_secondary)!!.left)

        // Toggle sets gold_dhikr_done and redraws the face.
        tap(GoldDhikrWidgetProvider(), SabeeliExtendedWidgetActions.ACTION_DHIKR_TOGGLE)
        assertTrue(prefs.getBoolean("gold_dhikr_done", false))
        val done = face(id)
        assertNotSame(first, done)

        // Refresh moves gold_dhikr_index from 0 to 1 and clears done.
        tap(GoldDhikrWidgetProvider(), SabeeliExtendedWidgetActions.ACTION_DHIKR_REFRESH)
        assertEquals(1, prefs.getInt("gold_dhikr_index", 0))
        assertFalse(prefs.getBoolean("gold_dhikr_done", true))
        assertNotSame(done, face(id))
    }

    @Test
    fun tasbihTapsQueueAndResetClearsThem() {
        // Count 5 of target 33 is the baseline the taps add to.
        prefs.edit().putInt("tasbih_count", 5).putInt("tasbih_target", 33).commit()
        val id = place(RoyalBeadsTasbihWidgetProvider::class.java, R.layout.sabeeli_canvas_small)
        val atFive = face(id)

        // Two taps are queued as pending while tasbih_count stays 5; the face is still redrawn, to
        // show 5 + 2.
        tap(RoyalBeadsTasbihWidgetProvider(), SabeeliExtendedWidgetActions.ACTION_TASBIH_TAP)
        tap(RoyalBeadsTasbihWidgetProvider(), SabeeliExtendedWidgetActions.ACTION_TASBIH_TAP)
        assertEquals(2, prefs.getInt("tasbih_pending_taps", 0))
        assertEquals(5, prefs.getInt("tasbih_count", 0))
        val atSeven = face(id)
        assertNotSame(atFive, atSeven)

        // Reset zeroes both the count and the queue and stamps tasbih_reset_millis.
        tap(RoyalBeadsTasbihWidgetProvider(), SabeeliExtendedWidgetActions.ACTION_TASBIH_RESET)
        assertEquals(0, prefs.getInt("tasbih_count", -1))
        assertEquals(0, prefs.getInt("tasbih_pending_taps", -1))
        assertTrue(prefs.getLong("tasbih_reset_millis", 0L) > 0L)
        assertNotSame(atSeven, face(id))
    }

    @Test
    fun resizedWidgetIsRedrawnAtTheHostsSize() {
        // A large face is 330 wide when first placed.
        val id = place(MintTasbihWidgetProvider::class.java, R.layout.sabeeli_canvas_large)
        assertEquals(330, face(id).width)
        val options = Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180)
        }
        // The options are stored with the manager, and the broadcast carries the same bundle. The
        // redrawn face takes its width and height from the min width and height.
        manager.updateAppWidgetOptions(id, options)

        MintTasbihWidgetProvider().onReceive(
            context,
            Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options),
        )

        assertEquals(250, face(id).width)
        assertEquals(180, face(id).height)
    }
}

/** Test shadow of Canvas (legacy graphics) that keeps each line of text drawn, for a face's texts. */
@Implements(Canvas::class, isInAndroidSdk = false)
class TextCanvasShadow : ShadowLegacyCanvas() {
    /**
     * Shared by every shadowed canvas through the companion object, so a test must clear it before
     * counting.
     */
    companion object {
        @JvmStatic val texts = mutableListOf<String>()
    }

    @Implementation
    override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
        texts += text
        super.drawText(text, x, y, paint)
    }
}
