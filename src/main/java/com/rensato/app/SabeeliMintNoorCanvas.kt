/*
 * Draws widget cards as bitmaps in two styles, a mint gradient set and a plain light "Noor" set.
 * Every public renderer sizes its canvas in dp, turns that into pixels with px, gets a fresh
 * bitmap and canvas from cardSurface, and then draws shapes and text onto it. The text comes from
 * SharedPreferences keys, with localized fallbacks from PrayerWidgetUpdater, and from
 * PrayerScheduleInfo. Nothing is kept between calls, so every call returns a newly painted bitmap.
 * For right-to-left languages, positions are mirrored by hand before drawing.
 */
package com.rensato.app

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.Layout
import android.text.format.DateUtils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.math.cos
import kotlin.math.sin

/** Sabeeli mint + Noor widget renderers. */
object SabeeliMintNoorCanvas {

    /**
     * Palette values are parsed once, when the object is first initialized, and are shared by all
     * the renderers.
     */
    private val BG_MINT_TOP = Color.parseColor("#EDF7E6")
    private val BG_MINT_BOT = Color.parseColor("#D9EACD")
    private val MINT_INK = Color.parseColor("#1F4A2A")
    private val MINT_SEC = Color.parseColor("#3E6B49")
    private val MINT_LEAF = Color.parseColor("#2E7D45")
    private val MINT_LIME = Color.parseColor("#8AC747")
    /**
     * Tile fill is white with alpha 0xB9 (185 of 255), so a little of the card's gradient shows
     * through the tiles and badges.
     */
    private val MINT_TILE = Color.argb(0xB9, 0xFF, 0xFF, 0xFF)

    private val NOOR_INK = Color.parseColor("#111418")
    private val NOOR_SEC = Color.parseColor("#6B7280")
    private val NOOR_TILE = Color.parseColor("#F3F4F6")

    // Milliseconds per day, used to reduce timestamps to a time of day.
    private const val DAY_MS = DateUtils.DAY_IN_MILLIS

    /**
     * Only these four language codes give a right-to-left layout; any other code, including one
     * that is unknown, is laid out left to right.
     */
    private fun rtl(lang: String) = lang in setOf("ar", "ur", "fa", "ps")
    /**
     * The device density is capped at 2.25 before scaling. On a density-3 screen, 165 dp gives
     * 371.25 px instead of 495, which keeps bitmap sizes bounded on dense displays.
     */
    internal fun px(ctx: Context, dp: Float) = dp * ctx.resources.displayMetrics.density.coerceAtMost(2.25f)

    /**
     * Language is read from SabeeliWidgetKit.prefs(ctx), not from any prefs passed to a renderer,
     * and PrayerWidgetUpdater picks the face for that language and weight.
     */
    private fun uiTypeface(ctx: Context, bold: Boolean = true): Typeface {
        val pref = SabeeliWidgetKit.prefs(ctx)
        return PrayerWidgetUpdater.uiTypeface(ctx, PrayerWidgetUpdater.lang(pref), bold)
    }

    /**
     * Round caps only affect stroked paints, such as clock hands, needles and the tasbih dashes;
     * filled shapes ignore them.
     */
    private fun paint(color: Int, style: Paint.Style = Paint.Style.FILL, stroke: Float = 0f) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        setColor(color); this.style = style; strokeWidth = stroke; strokeCap = Paint.Cap.ROUND
    }

    /**
     * Builds a new paint for each piece of text. Because sizeDp goes through px, text scales with
     * the same capped density as the layout.
     */
    private fun textPaint(
        ctx: Context,
        color: Int,
        sizeDp: Float,
        bold: Boolean = true,
        align: Paint.Align = Paint.Align.LEFT,
    ) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        setColor(color)
        textSize = px(ctx, sizeDp)
        typeface = uiTypeface(ctx, bold)
        textAlign = align
    }

    /**
     * A missing key and a blank stored value are treated the same way, and both give the fallback.
     */
    private fun stringPref(prefs: SharedPreferences, key: String, fallback: String): String =
        prefs.getString(key, null)?.takeIf { it.isNotBlank() } ?: fallback

    /**
     * Uses the device's default time zone, and Locale.US so the digits are always ASCII, whatever
     * the UI language.
     */
    private fun clock24Now(): String =
        SimpleDateFormat("HH:mm", Locale.US).format(Date())

    /**
     * Reads "<slot>_time_24"; for example, slot "dhuhr" reads "dhuhr_time_24". A missing or blank
     * value gives the fallback.
     */
    private fun clock24Slot(prefs: SharedPreferences, slot: String, fallback: String): String {
        return prefs.getString("${slot}_time_24", null)?.takeIf { it.isNotBlank() } ?: fallback
    }

    /**
     * Creates a w×h ARGB_8888 bitmap and fills a rounded rectangle with a diagonal gradient from
     * the top-left to the bottom-right corner. The area outside the rounded corners is not
     * painted. The canvas is returned with the bitmap so the caller can keep drawing on the same
     * pixels.
     */
    private fun cardSurface(w: Int, h: Int, top: Int, bot: Int, radius: Float): Pair<Bitmap, Canvas> {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(0f, 0f, w.toFloat(), h.toFloat(), top, bot, Shader.TileMode.CLAMP)
        }
        canvas.drawRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), radius, radius, bg)
        return bmp to canvas
    }

    // ══════════════════════════════ SABEELI MINT ═══════════════════════════

    fun mintAllahName(ctx: Context, prefs: SharedPreferences, minWidthDp: Int = 0, minHeightDp: Int = 0): Bitmap {
        // The canvas size comes from SabeeliExtendedCanvas.resolveCanvasDp, using the host's
        // requested minimums and a 165×165 dp default.
        val (wDp, hDp) = SabeeliExtendedCanvas.resolveCanvasDp(minWidthDp, minHeightDp, 165f, 165f)
        val w = px(ctx, wDp).toInt(); val h = px(ctx, hDp).toInt()
        // At 210 dp of width or more, the card switches from a stacked layout to a side badge with
        // a text column.
        val medium = wDp >= 210
        val (bmp, canvas) = cardSurface(w, h, BG_MINT_TOP, BG_MINT_BOT, px(ctx, 22f))
        val lang = PrayerWidgetUpdater.lang(prefs); val rtl = rtl(lang)
        val fromLabel = stringPref(prefs, "widget_allah_name_label", PrayerWidgetUpdater.localizedAction(lang, "from_allah_names"))
        val num = SabeeliWidgetKit.int(prefs, "asma_number", 1)
        // The name falls back in three steps: asma_name, then widget_sacred_allah, then the
        // localized sacred_allah string.
        val name = stringPref(prefs, "asma_name", stringPref(prefs, "widget_sacred_allah", PrayerWidgetUpdater.localizedAction(lang, "sacred_allah")))
        val meaning = stringPref(prefs, "asma_meaning", PrayerWidgetUpdater.localizedAction(lang, "asma_default_meaning"))
        if (medium) {
            // The badge center sits 64 dp from the leading edge and its radius is 46 dp, so it
            // spans 18–110 dp. The text column starts at 126 dp and leaves a 16 dp margin.
            val badgeX = if (rtl) w - px(ctx, 64f) else px(ctx, 64f)
            canvas.drawCircle(badgeX, h / 2f, px(ctx, 46f), paint(MINT_TILE))
            // The baseline is at 54% of the height, a little below the badge center, so the glyphs
            // look vertically centered in the circle.
            canvas.drawText(name, badgeX, h * 0.54f, textPaint(ctx, MINT_LEAF, 24f, bold = true, align = Paint.Align.CENTER))
            // In RTL the column is mirrored, so it runs from 16 dp up to 126 dp short of the right
            // edge. rightX − leftX gives the same width either way.
            val leftX = if (rtl) px(ctx, 16f) else px(ctx, 126f)
            val rightX = if (rtl) w - px(ctx, 126f) else w - px(ctx, 16f)
            SabeeliExtendedCanvas.drawTextBlock(ctx, canvas, "$fromLabel · ${PrayerWidgetUpdater.localizedDigits(num, lang)}", leftX, px(ctx, 28f), rightX - leftX, MINT_LEAF, 11.5f, true, Layout.Alignment.ALIGN_NORMAL, 1, rtl)
            SabeeliExtendedCanvas.drawTextBlock(ctx, canvas, meaning, leftX, px(ctx, 66f), rightX - leftX, MINT_INK, 14f, true, Layout.Alignment.ALIGN_NORMAL, 2, rtl)
            return bmp
        }
        // Compact layout: the label and the localized number sit on one header row, the name sits
        // in a centered circle, and the meaning takes one line near the bottom.
        val x = px(ctx, 14f); val y = px(ctx, 24f)
        canvas.drawText(fromLabel, x, y, textPaint(ctx, MINT_LEAF, 10.5f))
        canvas.drawText(PrayerWidgetUpdater.localizedDigits(num, lang), w - px(ctx, 14f), y, textPaint(ctx, MINT_SEC, 10.5f, bold = true, align = Paint.Align.RIGHT))
        canvas.drawCircle(w / 2f, h * 0.50f, px(ctx, 42f), paint(MINT_TILE))
        canvas.drawText(name, w / 2f, h * 0.54f, textPaint(ctx, MINT_LEAF, 25f, bold = true, align = Paint.Align.CENTER))
        SabeeliExtendedCanvas.drawTextBlock(ctx, canvas, meaning, px(ctx, 12f), h - px(ctx, 30f), w - px(ctx, 24f), MINT_INK, 10.5f, false, Layout.Alignment.ALIGN_CENTER, 1, rtl)
        return bmp
    }

    fun mintClock(ctx: Context, prefs: SharedPreferences, info: PrayerScheduleInfo): Bitmap {
        // This card always has a fixed 165 dp square size and ignores any size the host requests.
        val w = px(ctx, 165f).toInt(); val h = px(ctx, 165f).toInt()
        val (bmp, canvas) = cardSurface(w, h, BG_MINT_TOP, BG_MINT_BOT, px(ctx, 22f))
        val cx = w / 2f; val cy = h * 0.45f; val r = px(ctx, 44f)
        canvas.drawCircle(cx, cy, r, paint(MINT_TILE))
        canvas.drawCircle(cx, cy, r, paint(MINT_LIME, Paint.Style.STROKE, px(ctx, 3.2f)))
        val cal = Calendar.getInstance()
        val min = cal.get(Calendar.MINUTE).toDouble()
        // Calendar.HOUR gives 0–11, which matches the 12 divisions of the dial.
        val hr = cal.get(Calendar.HOUR)
        // Canvas angle 0 points to 3 o'clock and y grows downward, so subtracting π/2 moves zero
        // to 12 o'clock. At minute 15 the angle is 0, and the hand points right.
        val minAngle = Math.PI * 2 * (min / 60) - Math.PI / 2
        // The hour hand moves with the minutes. At 3:30 the angle is 2π·3.5/12 − π/2 = π/12, which
        // lies between 3 and 4.
        val hrAngle = Math.PI * 2 * ((min / 60) + hr) / 12 - Math.PI / 2
        canvas.drawLine(cx, cy, cx + (cos(hrAngle) * r * 0.48).toFloat(), cy + (sin(hrAngle) * r * 0.48).toFloat(), paint(MINT_INK, Paint.Style.STROKE, px(ctx, 3f)))
        canvas.drawLine(cx, cy, cx + (cos(minAngle) * r * 0.72).toFloat(), cy + (sin(minAngle) * r * 0.72).toFloat(), paint(MINT_LEAF, Paint.Style.STROKE, px(ctx, 2f)))
        canvas.drawCircle(cx, cy, px(ctx, 4f), paint(MINT_LEAF))
        // The time is looked up under info.activePrayer's key; when that pref is missing or blank,
        // info.nextPrayerTime is used.
        val time = clock24Slot(prefs, info.activePrayer, info.nextPrayerTime)
        canvas.drawText("${info.nextPrayerName} · $time", cx, h - px(ctx, 16f), textPaint(ctx, MINT_INK, 11f, bold = true, align = Paint.Align.CENTER))
        return bmp
    }

    fun mintHijri(ctx: Context, prefs: SharedPreferences): Bitmap {
        val w = px(ctx, 165f).toInt(); val h = px(ctx, 165f).toInt()
        val (bmp, canvas) = cardSurface(w, h, BG_MINT_TOP, BG_MINT_BOT, px(ctx, 22f))
        // All four Hijri fields come straight from prefs; only the day number has a non-blank
        // default ("1").
        val day = stringPref(prefs, "hijri_day_number", "1")
        val month = stringPref(prefs, "hijri_month_name", "")
        val year = stringPref(prefs, "hijri_year", "")
        val dayName = stringPref(prefs, "hijri_day_name", "")
        // A rounded pill spans the top 14–36 dp band, and the year text is centered on it.
        canvas.drawRoundRect(RectF(px(ctx, 14f), px(ctx, 14f), w - px(ctx, 14f), px(ctx, 36f)), px(ctx, 11f), px(ctx, 11f), paint(MINT_TILE))
        canvas.drawText(year, w / 2f, px(ctx, 29f), textPaint(ctx, MINT_LEAF, 10.5f, bold = true, align = Paint.Align.CENTER))
        canvas.drawText(day, w / 2f, h * 0.62f, textPaint(ctx, MINT_INK, 40f, bold = true, align = Paint.Align.CENTER))
        canvas.drawText(month, w / 2f, h - px(ctx, 30f), textPaint(ctx, MINT_LEAF, 12.5f, bold = true, align = Paint.Align.CENTER))
        canvas.drawText(dayName, w / 2f, h - px(ctx, 13f), textPaint(ctx, MINT_SEC, 10f, bold = false, align = Paint.Align.CENTER))
        return bmp
    }

    fun mintQibla(ctx: Context, prefs: SharedPreferences): Bitmap {
        val w = px(ctx, 165f).toInt(); val h = px(ctx, 165f).toInt()
        val (bmp, canvas) = cardSurface(w, h, BG_MINT_TOP, BG_MINT_BOT, px(ctx, 22f))
        val lang = PrayerWidgetUpdater.lang(prefs)
        // A value of -1 means no bearing is stored; any non-negative value is drawn as a needle.
        val qiblaDegrees = SabeeliWidgetKit.int(prefs, "qibla_degrees", -1)
        val cx = w / 2f; val cy = h * 0.48f; val r = px(ctx, 42f)
        val compassLabel = stringPref(prefs, "widget_qibla_compass_label", PrayerWidgetUpdater.localizedAction(lang, "qibla_title"))
        canvas.drawText(compassLabel, cx, px(ctx, 22f), textPaint(ctx, MINT_LEAF, 10.5f, bold = true, align = Paint.Align.CENTER))
        canvas.drawCircle(cx, cy, r, paint(MINT_TILE))
        canvas.drawCircle(cx, cy, r, paint(Color.parseColor("#B88F3D"), Paint.Style.STROKE, px(ctx, 2.5f)))
        if (qiblaDegrees >= 0) {
            // The bearing is taken clockwise from the top, so 90 is subtracted to match canvas
            // angles. A bearing of 90° gives 0 rad, and the needle points right.
            val rad = Math.toRadians((qiblaDegrees - 90).toDouble())
            // The needle reaches 68% of the dial radius, so it stays inside the stroked rim.
            val nr = r * 0.68f
            val nx = cx + (cos(rad) * nr).toFloat(); val ny = cy + (sin(rad) * nr).toFloat()
            canvas.drawLine(cx, cy, nx, ny, paint(MINT_LEAF, Paint.Style.STROKE, px(ctx, 3.2f)))
            canvas.drawCircle(cx, cy, px(ctx, 4.5f), paint(Color.parseColor("#B88F3D")))
            canvas.drawText("${PrayerWidgetUpdater.localizedDigits(qiblaDegrees, lang)}°", cx, h - px(ctx, 14f), textPaint(ctx, MINT_INK, 11.5f, bold = true, align = Paint.Align.CENTER))
        } else {
            // With no stored bearing, a localized prompt takes the place of the degree readout.
            canvas.drawText(PrayerWidgetUpdater.localizedAction(lang, "qibla_open_app"), cx, h - px(ctx, 14f), textPaint(ctx, MINT_SEC, 10f, bold = false, align = Paint.Align.CENTER))
        }
        return bmp
    }

    fun mintQuotes(ctx: Context, prefs: SharedPreferences, minWidthDp: Int = 0, minHeightDp: Int = 0): Bitmap {
        // The default canvas is 330×310 dp, and the host's minimums are resolved against it.
        val (wDp, hDp) = SabeeliExtendedCanvas.resolveCanvasDp(minWidthDp, minHeightDp, 330f, 310f)
        val w = px(ctx, wDp).toInt(); val h = px(ctx, hDp).toInt()
        // Below 210 dp of height, the compact variant shrinks the text, drops the quote-mark badge
        // and allows fewer lines.
        val compact = hDp < 210
        val (bmp, canvas) = cardSurface(w, h, BG_MINT_TOP, BG_MINT_BOT, px(ctx, 22f))
        val lang = PrayerWidgetUpdater.lang(prefs); val rtl = rtl(lang)
        val label = stringPref(prefs, "widget_quotes_label", PrayerWidgetUpdater.localizedAction(lang, "quotes_label"))
        val hopeQuote = stringPref(prefs, "widget_quote_allah_hope", PrayerWidgetUpdater.localizedAction(lang, "quote_allah_hope_full"))
        val mercyQuote = stringPref(prefs, "widget_quote_mercy", PrayerWidgetUpdater.localizedAction(lang, "quote_mercy_full"))
        SabeeliExtendedCanvas.drawTextBlock(ctx, canvas, label, px(ctx, 18f), px(ctx, if (compact) 12f else 18f), w - px(ctx, 36f), MINT_LEAF, if (compact) 11f else 12.5f, true, Layout.Alignment.ALIGN_NORMAL, 1, rtl)
        // The tile starts under the label, at 46 dp (36 compact), and stops 86 dp (38 compact)
        // above the bottom, which leaves room for the second quote beneath it.
        canvas.drawRoundRect(RectF(px(ctx, 16f), px(ctx, if (compact) 36f else 46f), w - px(ctx, 16f), h - px(ctx, if (compact) 38f else 86f)), px(ctx, 18f), px(ctx, 18f), paint(MINT_TILE))
        if (!compact) canvas.drawCircle(w / 2f, px(ctx, 84f), px(ctx, 20f), paint(SabeeliWidgetCanvas.alpha(MINT_LEAF, 26)))
        if (!compact) canvas.drawText("❝", w / 2f, px(ctx, 94f), textPaint(ctx, MINT_LEAF, 20f, bold = true, align = Paint.Align.CENTER))
        // The main quote is wrapped and centered inside the tile, with at most 4 lines (2 when
        // compact).
        SabeeliExtendedCanvas.drawTextBlock(ctx, canvas, hopeQuote, px(ctx, 26f), px(ctx, if (compact) 46f else 118f), w - px(ctx, 52f), MINT_INK, if (compact) 13.5f else 18f, true, Layout.Alignment.ALIGN_CENTER, if (compact) 2 else 4, rtl)
        SabeeliExtendedCanvas.drawTextBlock(ctx, canvas, mercyQuote, px(ctx, 20f), h - px(ctx, if (compact) 32f else 70f), w - px(ctx, 40f), MINT_SEC, if (compact) 10.5f else 12f, false, Layout.Alignment.ALIGN_CENTER, if (compact) 1 else 3, rtl)
        return bmp
    }

    fun mintRehalDuha(ctx: Context, prefs: SharedPreferences, info: PrayerScheduleInfo): Bitmap {
        val w = px(ctx, 165f).toInt(); val h = px(ctx, 165f).toInt()
        // This card uses its own gradient pair instead of the shared mint background.
        val (bmp, canvas) = cardSurface(w, h, Color.parseColor("#CFEAD9"), Color.parseColor("#BEE1CC"), px(ctx, 22f))
        val lang = PrayerWidgetUpdater.lang(prefs)
        val cx = w / 2f
        val name = stringPref(prefs, "duha_name", PrayerWidgetUpdater.localizedAction(lang, "duha_prayer"))
        // When the duha prefs are missing or blank, the start falls back to the raw sunrise time
        // and the end to the stored 24-hour dhuhr time, or "--:--".
        val start = stringPref(prefs, "duha_start_time", info.sunriseRaw)
        val end = stringPref(prefs, "duha_end_time", clock24Slot(prefs, "dhuhr", "--:--"))
        // Both timestamps must be positive and ordered before any active check runs; otherwise the
        // card is drawn as inactive.
        val startMillis = PrayerWidgetUpdater.getSafeLong(prefs, "duha_start_millis")
        val endMillis = PrayerWidgetUpdater.getSafeLong(prefs, "duha_end_millis")
        val nowMillis = System.currentTimeMillis()
        val active = if (startMillis > 0 && endMillis > startMillis) {
            // Only the local time of day is compared: each epoch value is moved into the device's
            // zone and reduced modulo DAY_MS, so the stored date is ignored and the window repeats
            // daily. The range is end-exclusive, and a window whose end time of day is not after
            // its start never matches.
            val tz = TimeZone.getDefault(); fun tod(ms: Long) = (ms + tz.getOffset(ms)) % DAY_MS
            val nowTod = tod(nowMillis); val startTod = tod(startMillis); val endTod = tod(endMillis)
            // Example: a window of 07:00–11:30 local is active at 09:00 and inactive at exactly
            // 11:30, on any date.
            nowTod in startTod until endTod
        } else false
        canvas.drawCircle(cx, px(ctx, 48f), px(ctx, 24f), paint(MINT_TILE))
        val standPaint = paint(MINT_LEAF, Paint.Style.STROKE, px(ctx, 2.2f))
        // Two strokes crossing at the center form the stand, and the path below adds a chevron
        // across their top ends.
        canvas.drawLine(cx - px(ctx, 13f), px(ctx, 54f) - px(ctx, 8f), cx + px(ctx, 11f), px(ctx, 54f) + px(ctx, 12f), standPaint)
        canvas.drawLine(cx + px(ctx, 13f), px(ctx, 54f) - px(ctx, 8f), cx - px(ctx, 11f), px(ctx, 54f) + px(ctx, 12f), standPaint)
        canvas.drawPath(Path().apply {
            moveTo(cx - px(ctx, 15f), px(ctx, 54f) - px(ctx, 12f))
            lineTo(cx, px(ctx, 54f) - px(ctx, 4f))
            lineTo(cx + px(ctx, 15f), px(ctx, 54f) - px(ctx, 12f))
        }, paint(MINT_INK, Paint.Style.STROKE, px(ctx, 2.6f)))
        canvas.drawText(name, cx, px(ctx, 96f), textPaint(ctx, MINT_INK, 15.5f, bold = true, align = Paint.Align.CENTER))
        // The start time turns to the leaf color while the window is active.
        canvas.drawText(start, cx, px(ctx, 122f), textPaint(ctx, if (active) MINT_LEAF else MINT_INK, 19f, bold = true, align = Paint.Align.CENTER))
        canvas.drawRoundRect(RectF(px(ctx, 24f), h - px(ctx, 32f), w - px(ctx, 24f), h - px(ctx, 12f)), px(ctx, 10f), px(ctx, 10f), paint(if (active) MINT_LEAF else MINT_TILE))
        // "--:--" is the fallback clock24Slot gives at the end lookup, so in that case, or when
        // end is blank, a localized label takes the place of the range.
        val timeLine = if (end.isBlank() || end == "--:--") PrayerWidgetUpdater.localizedAction(lang, "duha_and_times") else "$start – $end"
        canvas.drawText(timeLine, cx, h - px(ctx, 18.5f), textPaint(ctx, if (active) Color.WHITE else MINT_SEC, 9.5f, bold = true, align = Paint.Align.CENTER))
        return bmp
    }

    fun mintSalahTime(ctx: Context, prefs: SharedPreferences, info: PrayerScheduleInfo): Bitmap {
        // A fixed 332×160 dp wide card, with a header row and a row of six tiles.
        val w = px(ctx, 332f).toInt(); val h = px(ctx, 160f).toInt()
        val (bmp, canvas) = cardSurface(w, h, BG_MINT_TOP, BG_MINT_BOT, px(ctx, 22f))
        val lang = PrayerWidgetUpdater.lang(prefs); val rtl = rtl(lang)
        val shortLabel = stringPref(prefs, "widget_salah_time", PrayerWidgetUpdater.localizedAction(lang, "salah_time"))
        // In RTL the header swaps sides: the countdown moves left and the label right, with each
        // paint aligned toward its edge.
        if (rtl) {
            canvas.drawText("${info.nextPrayerName} · -${info.countdownShort}", px(ctx, 14f), px(ctx, 24f), textPaint(ctx, MINT_INK, 11f, bold = true, align = Paint.Align.LEFT))
            canvas.drawText(shortLabel, w - px(ctx, 14f), px(ctx, 24f), textPaint(ctx, MINT_LEAF, 11.5f, bold = true, align = Paint.Align.RIGHT))
        } else {
            canvas.drawText(shortLabel, px(ctx, 14f), px(ctx, 24f), textPaint(ctx, MINT_LEAF, 11.5f, bold = true))
            canvas.drawText("${info.nextPrayerName} · -${info.countdownShort}", w - px(ctx, 14f), px(ctx, 24f), textPaint(ctx, MINT_INK, 11f, bold = true, align = Paint.Align.RIGHT))
        }
        val pad = px(ctx, 10f); val gap = px(ctx, 5f)
        // Six tiles share the width after two pads and five gaps. At density 2: (664 − 40 − 50) /
        // 6 ≈ 95.7 px per tile.
        val tileW = (w - pad * 2 - gap * 5) / 6f
        val top = px(ctx, 38f); val bot = h - px(ctx, 12f)
        SIX.forEachIndexed { i, key ->
            val slot = if (rtl) 5 - i else i
            val left = pad + (tileW + gap) * slot
            // Only the tile whose key equals info.activePrayer is filled with the leaf color and
            // gets white text.
            val active = key == info.activePrayer
            canvas.drawRoundRect(RectF(left, top, left + tileW, bot), px(ctx, 14f), px(ctx, 14f), paint(if (active) MINT_LEAF else MINT_TILE))
            canvas.drawText(PrayerWidgetUpdater.localizedPrayerShort(prefs, key), left + tileW / 2f, top + px(ctx, 32f), textPaint(ctx, if (active) Color.WHITE else MINT_INK, 9.8f, bold = true, align = Paint.Align.CENTER))
            // A slot with no stored 24-hour time shows "--:--".
            canvas.drawText(clock24Slot(prefs, key, "--:--"), left + tileW / 2f, bot - px(ctx, 18f), textPaint(ctx, if (active) Color.WHITE else MINT_SEC, 10.5f, bold = true, align = Paint.Align.CENTER))
        }
        return bmp
    }

    fun mintTasbih(ctx: Context, prefs: SharedPreferences, minWidthDp: Int = 0, minHeightDp: Int = 0): Bitmap {
        // Uses the same 330×310 dp default and the same 210 dp compact threshold as the quotes
        // card.
        val (wDp, hDp) = SabeeliExtendedCanvas.resolveCanvasDp(minWidthDp, minHeightDp, 330f, 310f)
        val w = px(ctx, wDp).toInt(); val h = px(ctx, hDp).toInt()
        val compact = hDp < 210
        val (bmp, canvas) = cardSurface(w, h, BG_MINT_TOP, BG_MINT_BOT, px(ctx, 22f))
        val lang = PrayerWidgetUpdater.lang(prefs); val rtl = rtl(lang)
        val titleFallback = PrayerWidgetUpdater.localizedAction(lang, "tasbih_title")
        val title = stringPref(prefs, "tasbih_title", titleFallback)
        val pending = SabeeliWidgetKit.int(prefs, "tasbih_pending_taps", 0)
        // The target is clamped to at least 1 so that the modulo below never divides by zero.
        val target = SabeeliWidgetKit.int(prefs, "tasbih_target", 33).coerceAtLeast(1)
        // Pending taps are added before wrapping: a stored 30 plus 5 pending with a target of 33
        // shows (35 % 33) = 2.
        val count = (SabeeliWidgetKit.int(prefs, "tasbih_count", 0) + pending) % target
        // The reset glyph sits at the trailing top corner, which is the right side in LTR and the
        // left in RTL.
        val resetX = if (rtl) px(ctx, 28f) else w - px(ctx, 28f)
        canvas.drawCircle(resetX, px(ctx, 26f), px(ctx, 13f), paint(MINT_TILE))
        canvas.drawText("↺", resetX, px(ctx, 31f), textPaint(ctx, MINT_LEAF, 14f, bold = true, align = Paint.Align.CENTER))
        // This header line always shows the localized title, and the line below shows the stored
        // title, which falls back to the same text.
        SabeeliExtendedCanvas.drawTextBlock(ctx, canvas, titleFallback, if (rtl) px(ctx, 48f) else px(ctx, 18f), px(ctx, 16f), w - px(ctx, 66f), MINT_LEAF, 12f, true, Layout.Alignment.ALIGN_NORMAL, 1, rtl)
        SabeeliExtendedCanvas.drawTextBlock(ctx, canvas, title, px(ctx, 18f), px(ctx, 38f), w - px(ctx, 36f), MINT_INK, if (compact) 13f else 16f, true, Layout.Alignment.ALIGN_NORMAL, if (compact) 1 else 2, rtl)
        val cx = w / 2f; val cy = h * 0.56f; val r = if (compact) px(ctx, 36f) else px(ctx, 68f)
        canvas.drawCircle(cx, cy, r, paint(MINT_TILE))
        val ring = paint(MINT_LEAF, Paint.Style.STROKE, if (compact) px(ctx, 4.5f) else px(ctx, 7f))
        // The ring is dashed 5 dp on and 7 dp off, and it is inset from the tile edge by 8 dp (5
        // dp compact).
        ring.pathEffect = DashPathEffect(floatArrayOf(px(ctx, 5f), px(ctx, 7f)), 0f)
        canvas.drawCircle(cx, cy, r - if (compact) px(ctx, 5f) else px(ctx, 8f), ring)
        // The large counter and the "count / target" footer both use localized digits for the
        // current language.
        canvas.drawText(PrayerWidgetUpdater.localizedDigits(count, lang), cx, cy + if (compact) px(ctx, 9f) else px(ctx, 14f), textPaint(ctx, MINT_LEAF, if (compact) 24f else 42f, bold = true, align = Paint.Align.CENTER))
        if (!compact) canvas.drawText("+", cx, cy - px(ctx, 30f), textPaint(ctx, MINT_LIME, 20f, bold = true, align = Paint.Align.CENTER))
        canvas.drawText("${PrayerWidgetUpdater.localizedDigits(count, lang)} / ${PrayerWidgetUpdater.localizedDigits(target, lang)}", cx, h - if (compact) px(ctx, 12f) else px(ctx, 24f), textPaint(ctx, MINT_INK, if (compact) 12f else 16f, bold = true, align = Paint.Align.CENTER))
        return bmp
    }

    // ══════════════════════════════ SABEELI NOOR ═══════════════════════════

    fun noorClock(ctx: Context, prefs: SharedPreferences, info: PrayerScheduleInfo): Bitmap {
        val w = px(ctx, 165f).toInt(); val h = px(ctx, 165f).toInt()
        // The Noor cards share a white-to-light-gray gradient instead of the mint colors.
        val (bmp, canvas) = cardSurface(w, h, Color.WHITE, Color.parseColor("#F7F8FA"), px(ctx, 22f))
        val cx = w / 2f; val cy = h * 0.44f; val r = px(ctx, 42f)
        // The dial is only a faint outline at alpha 35 of 255; this style draws no hands.
        canvas.drawCircle(cx, cy, r, paint(Color.argb(35, 0, 0, 0), Paint.Style.STROKE, px(ctx, 2f)))
        // Shows the device's current time as HH:mm in ASCII digits, with the baseline 7 dp under
        // the dial center.
        canvas.drawText(clock24Now(), cx, cy + px(ctx, 7f), textPaint(ctx, NOOR_INK, 18f, bold = true, align = Paint.Align.CENTER))
        // The same lookup as the mint clock: the active prayer's stored time, or
        // info.nextPrayerTime.
        val nextTime = clock24Slot(prefs, info.activePrayer, info.nextPrayerTime)
        canvas.drawText("${info.nextPrayerName} · $nextTime", cx, h - px(ctx, 16f), textPaint(ctx, NOOR_SEC, 10.5f, bold = true, align = Paint.Align.CENTER))
        return bmp
    }

    fun noorDuaHands(ctx: Context, prefs: SharedPreferences): Bitmap {
        val w = px(ctx, 165f).toInt(); val h = px(ctx, 165f).toInt()
        val (bmp, canvas) = cardSurface(w, h, Color.WHITE, Color.parseColor("#F7F8FA"), px(ctx, 22f))
        val lang = PrayerWidgetUpdater.lang(prefs)
        val title = stringPref(prefs, "adhkar_title", PrayerWidgetUpdater.localizedAction(lang, "adhkar_title"))
        // The dhikr text falls back in three steps: adhkar_0, then widget_sacred_tasbih_bihamdihi,
        // then the localized default.
        val text = stringPref(prefs, "adhkar_0", stringPref(prefs, "widget_sacred_tasbih_bihamdihi", PrayerWidgetUpdater.localizedAction(lang, "adhkar_default_text")))
        canvas.drawCircle(w / 2f, px(ctx, 36f), px(ctx, 18f), paint(NOOR_TILE))
        canvas.drawText(title, w / 2f, px(ctx, 72f), textPaint(ctx, NOOR_SEC, 10.5f, bold = true, align = Paint.Align.CENTER))
        // The text is wrapped to at most two centered lines, 12 dp in from each side.
        SabeeliExtendedCanvas.drawTextBlock(ctx, canvas, text, px(ctx, 12f), px(ctx, 88f), w - px(ctx, 24f), NOOR_INK, 12.5f, true, Layout.Alignment.ALIGN_CENTER, 2, rtl(lang))
        return bmp
    }

    fun noorPrayerTimes(ctx: Context, prefs: SharedPreferences, info: PrayerScheduleInfo): Bitmap {
        // A fixed 332×155 dp card, with the Hijri date in the header instead of a countdown.
        val w = px(ctx, 332f).toInt(); val h = px(ctx, 155f).toInt()
        val (bmp, canvas) = cardSurface(w, h, Color.WHITE, Color.parseColor("#F7F8FA"), px(ctx, 22f))
        val lang = PrayerWidgetUpdater.lang(prefs); val rtl = rtl(lang)
        val shortLabel = stringPref(prefs, "widget_salah_time", PrayerWidgetUpdater.localizedAction(lang, "salah_time"))
        // In RTL the Hijri date moves to the left edge and the label to the right, the same swap
        // the mint prayer row uses.
        if (rtl) {
            canvas.drawText(HijriText.full(prefs), px(ctx, 14f), px(ctx, 26f), textPaint(ctx, NOOR_SEC, 10f, bold = false, align = Paint.Align.LEFT))
            canvas.drawText(shortLabel, w - px(ctx, 14f), px(ctx, 26f), textPaint(ctx, NOOR_INK, 11.5f, bold = true, align = Paint.Align.RIGHT))
        } else {
            canvas.drawText(shortLabel, px(ctx, 14f), px(ctx, 26f), textPaint(ctx, NOOR_INK, 11.5f, bold = true))
            canvas.drawText(HijriText.full(prefs), w - px(ctx, 14f), px(ctx, 26f), textPaint(ctx, NOOR_SEC, 10f, bold = false, align = Paint.Align.RIGHT))
        }
        val pad = px(ctx, 10f); val gap = px(ctx, 6f)
        // Five tiles leave four gaps, and unlike the mint row, sunrise is left out of this row.
        val tileW = (w - pad * 2 - gap * 4) / 5f
        // At density 2: (664 − 40 − 48) / 5 = 115.2 px per tile, between 80 px and 296 px from the
        // top.
        val top = px(ctx, 40f); val bot = h - px(ctx, 14f)
        FIVE.forEachIndexed { i, key ->
            val slot = if (rtl) 4 - i else i
            val left = pad + (tileW + gap) * slot
            val active = key == info.activePrayer
            // The active tile takes the ink color and every other tile the light tile color, a
            // dark highlight where the mint row uses the leaf color.
            canvas.drawRoundRect(RectF(left, top, left + tileW, bot), px(ctx, 12f), px(ctx, 12f), paint(if (active) NOOR_INK else NOOR_TILE))
            canvas.drawText(PrayerWidgetUpdater.localizedPrayerShort(prefs, key), left + tileW / 2f, top + px(ctx, 32f), textPaint(ctx, if (active) Color.WHITE else NOOR_INK, 10.5f, bold = true, align = Paint.Align.CENTER))
            canvas.drawText(clock24Slot(prefs, key, "--:--"), left + tileW / 2f, bot - px(ctx, 18f), textPaint(ctx, if (active) Color.WHITE else NOOR_SEC, 10.8f, bold = true, align = Paint.Align.CENTER))
        }
        return bmp
    }
}
