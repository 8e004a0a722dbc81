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
import android.icu.util.IslamicCalendar
import android.icu.util.ULocale
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.TextUtils
import com.rensato.app.SabeeliMintNoorCanvas.px
import com.rensato.app.SabeeliWidgetCanvas.alpha
import com.rensato.app.SabeeliWidgetCanvas.paint
import com.rensato.app.SabeeliWidgetKit.Skins
import com.rensato.app.SabeeliWidgetKit.Theme
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Draws the face of each extended canvas widget (the BaseExtendedCanvasProvider subclasses) as one
 * bitmap, from the widget data in HomeWidgetPreferences and the PrayerScheduleInfo the provider
 * hands in. Sizes are dp through SabeeliMintNoorCanvas.px (density capped at 2.25); that canvas
 * also draws its text blocks and sizes its resizable faces through [drawTextBlock] and
 * [resolveCanvasDp].
 * The sized members take the host-reported minimum size in dp (0 = not reported).
 */
object SabeeliExtendedCanvas {

    // Face sizes in dp: small 165×165, medium 332×160, large 332×330, tall 165×330.
    private const val SMALL = 165f
    private const val WIDE = 332f
    private const val SHORT = 160f
    private const val TALL = 330f

    // Skins beyond SabeeliWidgetKit.Skins, named after the widgets that wear them.
    private val OBSIDIAN = Theme(Color.parseColor("#121316"), Color.parseColor("#C9A86A"), Color.parseColor("#ECE7DD"))
    private val EMERALD = Theme(Color.parseColor("#0B4D3B"), Color.parseColor("#E3C16F"))
    private val LANTERN = Theme(Color.parseColor("#14213D"), Color.parseColor("#F4A93B"), Color.parseColor("#FFF3DC"))
    private val NEON = Theme(Color.parseColor("#050A06"), Color.parseColor("#39FF88"))
    private val STONE = Theme(Color.parseColor("#CFCBC3"), Color.parseColor("#4B5563"), Color.parseColor("#1F2328"))

    // ══════════════════════════════ SHARED ═══════════════════════════════

    private fun shade(color: Int, k: Float) =
        Color.rgb((Color.red(color) * k).toInt(), (Color.green(color) * k).toInt(), (Color.blue(color) * k).toInt())

    /**
     * The face size in dp: the size the host reports, or the default for a side it has not reported
     * (0). [square] makes both sides the smaller one; [atLeastDefault] and [atMostDefault] bound each
     * side by its default.
     */
    fun resolveCanvasDp(
        minWidthDp: Int,
        minHeightDp: Int,
        defaultWidthDp: Float,
        defaultHeightDp: Float,
        square: Boolean = false,
        atLeastDefault: Boolean = false,
        atMostDefault: Boolean = false,
    ): Pair<Float, Float> {
        fun side(reported: Int, default: Float): Float {
            var v = if (reported > 0) reported.toFloat() else default
            if (atLeastDefault) v = max(v, default)
            if (atMostDefault) v = min(v, default)
            return v
        }
        val w = side(minWidthDp, defaultWidthDp)
        val h = side(minHeightDp, defaultHeightDp)
        return if (square) min(w, h).let { it to it } else w to h
    }

    /**
     * Wraps [text] into at most [maxLines] lines of [width] px (the last one ellipsized) and draws
     * them with the block's top-left at ([x], [y]) px. [rtl] sets the text direction, so
     * ALIGN_NORMAL starts at the right edge. Returns the block's height in px.
     */
    fun drawTextBlock(
        ctx: Context,
        canvas: Canvas,
        text: String,
        x: Float,
        y: Float,
        width: Float,
        color: Int,
        sizeDp: Float,
        bold: Boolean,
        align: Layout.Alignment,
        maxLines: Int,
        rtl: Boolean,
    ): Int {
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            textSize = px(ctx, sizeDp)
            typeface = PrayerWidgetUpdater.uiTypeface(ctx, PrayerWidgetUpdater.lang(SabeeliWidgetKit.prefs(ctx)), bold)
        }
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width.toInt().coerceAtLeast(1))
            .setAlignment(align)
            .setTextDirection(if (rtl) TextDirectionHeuristics.RTL else TextDirectionHeuristics.LTR)
            .setMaxLines(maxLines.coerceAtLeast(1))
            .setEllipsize(TextUtils.TruncateAt.END)
            .setIncludePad(false)
            .build()
        canvas.save()
        canvas.translate(x, y)
        layout.draw(canvas)
        canvas.restore()
        return layout.height
    }

    /** A bitmap being drawn, with the language and skin it is drawn in. */
    private class Face(val ctx: Context, val prefs: SharedPreferences, wDp: Float, hDp: Float, val theme: Theme) {
        val lang = PrayerWidgetUpdater.lang(prefs)
        val rtl = PrayerWidgetUpdater.isRtl(lang)
        val bmp: Bitmap = Bitmap.createBitmap(
            px(ctx, wDp).toInt().coerceAtLeast(1), px(ctx, hDp).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888,
        )
        val c = Canvas(bmp)
        val w = bmp.width.toFloat()
        val h = bmp.height.toFloat()
        val dim = alpha(theme.ink, 170)
        val startAlign = if (rtl) Paint.Align.RIGHT else Paint.Align.LEFT
        val endAlign = if (rtl) Paint.Align.LEFT else Paint.Align.RIGHT

        fun dp(v: Float) = px(ctx, v)
        /** x of a point [inset] dp in from the edge where reading starts (right in RTL). */
        fun sx(inset: Float) = if (rtl) w - dp(inset) else dp(inset)
        /** x of a point [inset] dp in from the edge where reading ends. */
        fun ex(inset: Float) = if (rtl) dp(inset) else w - dp(inset)
        fun action(key: String) = PrayerWidgetUpdater.localizedAction(lang, key)
        fun pref(key: String, fallback: String = "") = SabeeliWidgetKit.string(prefs, key, fallback)
        fun digits(n: Int) = PrayerWidgetUpdater.localizedDigits(n, lang)
    }

    /** A face of [wDp]×[hDp] with the skin's rounded, top-lit background and a faint accent edge. */
    private fun face(ctx: Context, prefs: SharedPreferences, wDp: Float, hDp: Float, theme: Theme): Face {
        val f = Face(ctx, prefs, wDp, hDp, theme)
        val r = f.dp(22f)
        val bg = paint(theme.surface).apply {
            shader = LinearGradient(0f, 0f, 0f, f.h, theme.surface, shade(theme.surface, 0.78f), Shader.TileMode.CLAMP)
        }
        f.c.drawRoundRect(RectF(0f, 0f, f.w, f.h), r, r, bg)
        val edge = f.dp(0.5f)
        f.c.drawRoundRect(RectF(edge, edge, f.w - edge, f.h - edge), r, r, paint(alpha(theme.accent, 80), Paint.Style.STROKE, f.dp(1f)))
        return f
    }

    /** One line with its baseline at [y] px; too wide for [maxW] px, it shrinks (to 60%) and then ends in an ellipsis. */
    private fun Face.text(
        s: String, x: Float, y: Float, sizeDp: Float, color: Int,
        align: Paint.Align = Paint.Align.CENTER, bold: Boolean = true, maxW: Float = w - dp(24f),
    ) {
        if (s.isEmpty()) return
        val p = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color; textSize = dp(sizeDp); textAlign = align
            typeface = PrayerWidgetUpdater.uiTypeface(ctx, lang, bold)
        }
        val width = p.measureText(s)
        if (width > maxW) p.textSize *= max(0.6f, maxW / width)
        c.drawText(TextUtils.ellipsize(s, p, maxW.coerceAtLeast(1f), TextUtils.TruncateAt.END).toString(), x, y, p)
    }

    /** Another canvas's bitmap scaled into [dst]. */
    private fun Face.art(bitmap: Bitmap, dst: RectF) = c.drawBitmap(bitmap, null, dst, Paint(Paint.FILTER_BITMAP_FLAG))

    private fun nextTime(prefs: SharedPreferences, info: PrayerScheduleInfo) =
        SabeeliWidgetKit.string(prefs, "${info.activePrayer}_time_24", info.nextPrayerTime)

    /** Share of the span from the previous prayer to the next that has passed, 0..1. */
    private fun progress(info: PrayerScheduleInfo): Float {
        val span = info.nextPrayerMillis - info.previousPrayerMillis
        return if (span > 0) (info.elapsedMillis.toFloat() / span).coerceIn(0f, 1f) else 0f
    }

    /** Next-prayer label, name, time and countdown from [top] px down (about 84 dp). */
    private fun Face.nextBlock(
        info: PrayerScheduleInfo, x: Float, top: Float,
        align: Paint.Align = Paint.Align.CENTER, maxW: Float = w - dp(24f),
    ) {
        text(action("next_prayer_header"), x, top + dp(10f), 10f, theme.accent, align, maxW = maxW)
        text(info.nextPrayerName, x, top + dp(36f), 22f, theme.ink, align, maxW = maxW)
        text(nextTime(prefs, info), x, top + dp(60f), 16f, theme.ink, align, maxW = maxW)
        text("-${info.countdownShort}", x, top + dp(80f), 11f, dim, align, false, maxW)
    }

    /** "name · time" of the next prayer along the bottom edge. */
    private fun Face.nextLine(info: PrayerScheduleInfo) =
        text("${info.nextPrayerName} · ${nextTime(prefs, info)}", w / 2f, h - dp(14f), 11f, theme.ink)

    /** One row per prayer between [top] and [bottom] px: name at the start, time at the end; the next prayer is washed in accent. */
    private fun Face.prayerList(info: PrayerScheduleInfo, keys: List<String>, top: Float, bottom: Float, startDp: Float = 14f, endDp: Float = 14f) {
        val rowH = (bottom - top) / keys.size
        val size = min(13f, rowH / dp(1f) * 0.45f)
        val start = sx(startDp - 6f); val end = ex(endDp - 6f)
        val l = min(start, end); val r = max(start, end)
        keys.forEachIndexed { i, k ->
            val t = top + rowH * i
            val active = k == info.activePrayer
            if (active) c.drawRoundRect(RectF(l, t + dp(2f), r, t + rowH - dp(2f)), dp(8f), dp(8f), paint(alpha(theme.accent, 60)))
            val y = t + rowH / 2f + dp(size) * 0.35f
            val color = if (active) theme.accent else theme.ink
            text(PrayerWidgetUpdater.localizedPrayerName(prefs, k), sx(startDp), y, size, color, startAlign, maxW = (r - l) * 0.6f)
            text(clock24(prefs, k), ex(endDp), y, size, color, endAlign, maxW = (r - l) * 0.4f)
        }
    }

    /** Tiles of short name over time in [cols] columns between [top] and [bottom] px; the next prayer's tile is filled. */
    private fun Face.prayerTiles(info: PrayerScheduleInfo, keys: List<String>, top: Float, bottom: Float, cols: Int) {
        val rows = (keys.size + cols - 1) / cols
        val gap = dp(6f); val side = dp(10f)
        val tw = (w - side * 2 - gap * (cols - 1)) / cols
        val th = (bottom - top - gap * (rows - 1)) / rows
        val size = min(12f, min(tw, th) / dp(1f) * 0.24f)
        keys.forEachIndexed { i, k ->
            val slot = if (rtl) cols - 1 - i % cols else i % cols
            val l = side + (tw + gap) * slot; val t = top + (th + gap) * (i / cols)
            val active = k == info.activePrayer
            c.drawRoundRect(RectF(l, t, l + tw, t + th), dp(12f), dp(12f), paint(if (active) theme.accent else alpha(theme.ink, 28)))
            val ink = if (active) theme.surface else theme.ink
            text(PrayerWidgetUpdater.localizedPrayerShort(prefs, k), l + tw / 2f, t + th * 0.42f, size, ink, maxW = tw - dp(4f))
            text(clock24(prefs, k), l + tw / 2f, t + th * 0.42f + dp(size * 1.5f), size, if (active) ink else dim, maxW = tw - dp(4f))
        }
    }

    /** Track circle with the accent arc of [fraction] from the top, clockwise. */
    private fun Face.ring(cx: Float, cy: Float, r: Float, fraction: Float, strokeDp: Float) {
        val oval = RectF(cx - r, cy - r, cx + r, cy + r)
        c.drawOval(oval, paint(alpha(theme.ink, 45), Paint.Style.STROKE, dp(strokeDp)))
        if (fraction > 0.005f) c.drawArc(oval, -90f, 360f * fraction, false, paint(theme.accent, Paint.Style.STROKE, dp(strokeDp)))
    }

    /** Twelve hour ticks and the hour and minute hands of the device time. */
    private fun Face.clock(cx: Float, cy: Float, r: Float) {
        val tick = paint(theme.accent, Paint.Style.STROKE, dp(1.6f))
        for (i in 0 until 12) {
            val a = i * PI / 6
            c.drawLine(cx + (cos(a) * r * 0.84).toFloat(), cy + (sin(a) * r * 0.84).toFloat(), cx + (cos(a) * r * 0.95).toFloat(), cy + (sin(a) * r * 0.95).toFloat(), tick)
        }
        val cal = Calendar.getInstance()
        val minuteFraction = cal.get(Calendar.MINUTE) / 60.0
        // Minus π/2 puts zero at the top; canvas y grows downward, so angles run clockwise.
        val hourA = 2 * PI * (cal.get(Calendar.HOUR) + minuteFraction) / 12 - PI / 2
        val minA = 2 * PI * minuteFraction - PI / 2
        c.drawLine(cx, cy, cx + (cos(hourA) * r * 0.5).toFloat(), cy + (sin(hourA) * r * 0.5).toFloat(), paint(theme.ink, Paint.Style.STROKE, dp(3f)))
        c.drawLine(cx, cy, cx + (cos(minA) * r * 0.74).toFloat(), cy + (sin(minA) * r * 0.74).toFloat(), paint(theme.accent, Paint.Style.STROKE, dp(2f)))
        c.drawCircle(cx, cy, dp(3.5f), paint(theme.accent))
    }

    /** A regular [n]-gon of radius [r], one corner at [rotDeg] (0 = right). */
    private fun polygon(cx: Float, cy: Float, r: Float, n: Int, rotDeg: Double) = Path().apply {
        for (i in 0 until n) {
            val a = Math.toRadians(rotDeg + i * 360.0 / n)
            val x = cx + (cos(a) * r).toFloat(); val y = cy + (sin(a) * r).toFloat()
            if (i == 0) moveTo(x, y) else lineTo(x, y)
        }
        close()
    }

    /** A crescent: a disc less a disc shifted up and toward the end. */
    private fun crescent(cx: Float, cy: Float, r: Float) = Path().apply {
        addCircle(cx, cy, r, Path.Direction.CW)
        op(Path().apply { addCircle(cx + r * 0.5f, cy - r * 0.3f, r * 0.86f, Path.Direction.CW) }, Path.Op.DIFFERENCE)
    }

    /** A round button in the top end corner, drawn under the layouts' widget_tap_secondary. */
    private fun Face.cornerButton(glyph: String, filled: Boolean) {
        val cx = ex(24f); val cy = dp(24f)
        c.drawCircle(cx, cy, dp(13f), paint(if (filled) theme.accent else alpha(theme.ink, 36)))
        text(glyph, cx, cy + dp(5f), 14f, if (filled) theme.surface else theme.accent)
    }

    /** The qibla rose for the stored bearing with its degrees below, or the open-app hint while none is stored (-1). */
    private fun Face.qibla(cy: Float, sizeDp: Float) {
        val deg = SabeeliWidgetKit.int(prefs, "qibla_degrees", -1)
        val half = dp(sizeDp) / 2f
        if (deg >= 0) {
            art(SabeeliWidgetCanvas.qiblaRose(ctx, deg, theme), RectF(w / 2f - half, cy - half, w / 2f + half, cy + half))
            text("${digits(deg)}°", w / 2f, h - dp(14f), 12f, theme.ink)
        } else {
            c.drawCircle(w / 2f, cy, half * 0.9f, paint(alpha(theme.accent, 120), Paint.Style.STROKE, dp(1.5f)))
            text(action("qibla_open_app"), w / 2f, h - dp(14f), 10f, dim, bold = false)
        }
    }

    private fun tasbih(prefs: SharedPreferences): Pair<Int, Int> {
        // As mintTasbih: queued taps count, and a full round wraps to 0.
        val target = SabeeliWidgetKit.int(prefs, "tasbih_target", 33).coerceAtLeast(1)
        val count = (SabeeliWidgetKit.int(prefs, "tasbih_count", 0) + SabeeliWidgetKit.int(prefs, "tasbih_pending_taps", 0)) % target
        return count to target
    }

    // ─── Month grid ─────────────────────────────────────────────────────────

    /** A month of the calendar: Sunday-first lead, length, today's day (0 if not shown), Hijri day per day. */
    private class Month(
        val title: String, val hijriTitle: String, val lead: Int, val length: Int, val today: Int,
        val hijri: (Int) -> Int, val fast: (Int) -> Boolean,
    )

    /**
     * The month gcal_month_offset steps away from this one. The current month comes from the stored
     * gcal_* grid (as HijriCalendarWidgetProvider reads it); other months are worked out on the
     * device, with Umm al-Qura Hijri days.
     */
    private fun month(prefs: SharedPreferences, lang: String): Month {
        val offset = SabeeliWidgetKit.int(prefs, "gcal_month_offset", 0)
        val cal = Calendar.getInstance()
        if (offset == 0) {
            val first = (cal.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1) }
            val title = "${SabeeliWidgetKit.string(prefs, "gcal_month", SabeeliWidgetKit.string(prefs, "gregorian_month_name"))} " +
                SabeeliWidgetKit.string(prefs, "gcal_year", SabeeliWidgetKit.string(prefs, "gregorian_year", cal.get(Calendar.YEAR).toString()))
            val hijriTitle = SabeeliWidgetKit.string(prefs, "gcal_hijri_title",
                "${SabeeliWidgetKit.string(prefs, "hijri_month_name")} ${SabeeliWidgetKit.string(prefs, "hijri_year")}")
            return Month(
                title.trim(), hijriTitle.trim(),
                SabeeliWidgetKit.int(prefs, "gcal_lead", first.get(Calendar.DAY_OF_WEEK) - 1),
                SabeeliWidgetKit.int(prefs, "gcal_length", cal.getActualMaximum(Calendar.DAY_OF_MONTH)),
                cal.get(Calendar.DAY_OF_MONTH),
                { d -> SabeeliWidgetKit.int(prefs, "gcal_h_$d") },
                { d -> SabeeliWidgetKit.int(prefs, "gcal_fast_$d") == 1 },
            )
        }
        cal.add(Calendar.MONTH, offset)
        cal.set(Calendar.DAY_OF_MONTH, 1)
        val length = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
        val islamic = IslamicCalendar().apply { calculationType = IslamicCalendar.CalculationType.ISLAMIC_UMALQURA }
        val millisOf = { d: Int -> (cal.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, d) }.timeInMillis }
        val hijriFmt = android.icu.text.SimpleDateFormat("MMMM y", ULocale("$lang@calendar=islamic-umalqura"))
        val firstH = hijriFmt.format(java.util.Date(millisOf(1)))
        val lastH = hijriFmt.format(java.util.Date(millisOf(length)))
        return Month(
            SimpleDateFormat("LLLL yyyy", Locale(lang)).format(cal.time),
            if (firstH == lastH) firstH else "$firstH – $lastH",
            cal.get(Calendar.DAY_OF_WEEK) - 1, length, 0,
            { d -> islamic.apply { timeInMillis = millisOf(d) }.get(android.icu.util.Calendar.DAY_OF_MONTH) },
            { false },
        )
    }

    /**
     * The month grid from [top] px: titles, Sunday-first weekday row (mirrored in RTL), days with
     * their Hijri day under them ([hijriMain] swaps the two), today filled, Fridays in accent, fast
     * days dotted. [arrows] draws ‹ › in the top corners, under widget_tap_header_start/_end.
     */
    private fun Face.monthGrid(top: Float, arrows: Boolean, subDays: Boolean, hijriMain: Boolean = false) {
        val m = month(prefs, lang)
        val (main, sub) = if (hijriMain) m.hijriTitle to m.title else m.title to m.hijriTitle
        val compact = h < dp(200f)
        val side = if (arrows) dp(44f) else dp(12f)
        text(main, w / 2f, top + dp(if (compact) 12f else 18f), if (compact) 11f else 15f, theme.ink, maxW = w - side * 2)
        if (!compact) text(sub, w / 2f, top + dp(36f), 10.5f, theme.accent, maxW = w - side * 2)
        if (arrows) {
            text("‹", dp(24f), top + dp(22f), 22f, theme.accent)
            text("›", w - dp(24f), top + dp(22f), 22f, theme.accent)
        }
        val weekTop = top + dp(if (compact) 20f else 46f)
        val cellW = (w - dp(16f)) / 7f
        val weekdays = PrayerWidgetUpdater.localizedWeekdaysSunFirst(lang)
        val colX = { col: Int -> dp(8f) + cellW * ((if (rtl) 6 - col else col) + 0.5f) }
        for (i in 0 until 7) text(weekdays[i], colX(i), weekTop + dp(10f), 8.5f, if (i == 5) theme.accent else dim, maxW = cellW)
        val rows = (m.lead + m.length + 6) / 7
        val gridTop = weekTop + dp(16f)
        val cellH = (h - dp(8f) - gridTop) / rows.coerceAtLeast(1)
        val size = min(if (subDays) 13f else 11f, cellH / dp(1f) * (if (subDays) 0.42f else 0.55f))
        for (d in 1..m.length) {
            val cell = m.lead + d - 1
            val cx = colX(cell % 7); val cy = gridTop + cellH * (cell / 7) + cellH / 2f
            val hijri = m.hijri(d)
            val big = if (hijriMain && hijri > 0) hijri else d
            val small = if (!hijriMain) hijri else if (hijri > 0) d else 0
            val isToday = d == m.today
            if (isToday) c.drawCircle(cx, cy, min(cellW, cellH) * 0.46f, paint(theme.accent))
            val ink = when { isToday -> theme.surface; cell % 7 == 5 -> theme.accent; else -> theme.ink }
            val y = if (subDays) cy else cy + dp(size) * 0.35f
            text(digits(big), cx, y, size, ink, maxW = cellW)
            if (subDays && small > 0) text(digits(small), cx, cy + dp(size) * 0.9f, size * 0.62f, if (isToday) ink else dim, bold = false, maxW = cellW)
            if (m.fast(d)) c.drawCircle(cx, cy - dp(size) * 0.95f, dp(1.8f), paint(if (isToday) theme.surface else theme.accent))
        }
    }

    // ══════════════════════════════ PRAYER TIMES ═════════════════════════

    /** Next prayer with today's dates; [small] is the 2×2 face, otherwise dates sit beside it. */
    fun goldCombined(ctx: Context, prefs: SharedPreferences, info: PrayerScheduleInfo, small: Boolean): Bitmap {
        val f = face(ctx, prefs, if (small) SMALL else WIDE, if (small) SMALL else SHORT, Skins.olive)
        if (small) {
            f.text(HijriText.full(prefs), f.w / 2f, f.dp(24f), 10f, f.theme.accent)
            f.nextBlock(info, f.w / 2f, f.dp(34f))
            f.text(f.pref("city_name"), f.w / 2f, f.h - f.dp(16f), 9.5f, f.dim, bold = false)
            return f.bmp
        }
        val start = if (f.rtl) f.w * 0.75f else f.w * 0.25f
        val end = f.w - start
        val colW = f.w / 2f - f.dp(20f)
        f.nextBlock(info, start, f.dp(30f), maxW = colW)
        f.c.drawLine(f.w / 2f, f.dp(28f), f.w / 2f, f.h - f.dp(28f), paint(alpha(f.theme.accent, 90), Paint.Style.STROKE, f.dp(1f)))
        f.text(HijriText.full(prefs), end, f.dp(62f), 13f, f.theme.ink, maxW = colW)
        f.text(HijriText.gregorian(prefs), end, f.dp(86f), 11f, f.dim, bold = false, maxW = colW)
        f.text(f.pref("city_name"), end, f.dp(112f), 10f, f.theme.accent, maxW = colW)
        return f.bmp
    }

    /** Light hero: the mosque arch at the start, the next prayer, city and date beside it. */
    fun prayerHeroLight(ctx: Context, prefs: SharedPreferences, info: PrayerScheduleInfo, minWidthDp: Int = 0, minHeightDp: Int = 0): Bitmap {
        val (wDp, hDp) = resolveCanvasDp(minWidthDp, minHeightDp, WIDE, SHORT, atLeastDefault = true)
        val f = face(ctx, prefs, wDp, hDp, Skins.ivory)
        val artH = f.h - f.dp(28f); val artW = min(artH * 0.9f, f.w * 0.36f)
        val artL = if (f.rtl) f.w - f.dp(14f) - artW else f.dp(14f)
        f.art(SabeeliWidgetCanvas.mosqueArchArtwork(ctx, 78f, 86f, f.theme), RectF(artL, f.dp(14f), artL + artW, f.dp(14f) + artH))
        val x = f.sx(28f) + (if (f.rtl) -artW else artW)
        val maxW = f.w - artW - f.dp(42f)
        f.nextBlock(info, x, f.dp(10f), f.startAlign, maxW)
        f.text("${f.pref("city_name")} · ${HijriText.full(prefs)}".trim(' ', '·'), x, f.h - f.dp(18f), 10f, f.theme.accent, f.startAlign, false, maxW)
        return f.bmp
    }

    /** The day's sun path (SabeeliWidgetCanvas.dayArc over today's prayer times) under city and date, the next prayer along the bottom. */
    fun goldWeather(ctx: Context, prefs: SharedPreferences, info: PrayerScheduleInfo, minWidthDp: Int = 0, minHeightDp: Int = 0): Bitmap {
        val (wDp, hDp) = resolveCanvasDp(minWidthDp, minHeightDp, WIDE, SHORT)
        val f = face(ctx, prefs, wDp, hDp, Skins.olive)
        f.text(f.pref("city_name"), f.sx(16f), f.dp(24f), 12f, f.theme.ink, f.startAlign, maxW = f.w / 2f)
        f.text(HijriText.gregorian(prefs), f.ex(16f), f.dp(24f), 10.5f, f.theme.accent, f.endAlign, false, f.w / 2f - f.dp(24f))
        val top = f.dp(32f); val bottom = f.h - f.dp(30f)
        val arcW = min(f.w - f.dp(24f), (bottom - top) * 300f / 96f)
        f.art(SabeeliWidgetCanvas.dayArc(ctx, todayMillis(prefs, SIX), f.theme), RectF(f.w / 2f - arcW / 2f, top, f.w / 2f + arcW / 2f, bottom))
        f.text("${info.nextPrayerName} · ${nextTime(prefs, info)} · -${info.countdownShort}", f.w / 2f, f.h - f.dp(12f), 11.5f, f.theme.ink)
        return f.bmp
    }

    /** Header with the next prayer and the Hijri date over a two-column grid of the six times. */
    fun goldPrayerGrid(ctx: Context, prefs: SharedPreferences, info: PrayerScheduleInfo, minWidthDp: Int = 0, minHeightDp: Int = 0): Bitmap {
        val (wDp, hDp) = resolveCanvasDp(minWidthDp, minHeightDp, WIDE, TALL)
        val f = face(ctx, prefs, wDp, hDp, Skins.olive)
        f.text("${info.nextPrayerName} · -${info.countdownShort}", f.sx(16f), f.dp(28f), 15f, f.theme.ink, f.startAlign, maxW = f.w * 0.55f)
        f.text(HijriText.full(prefs), f.ex(16f), f.dp(28f), 10.5f, f.theme.accent, f.endAlign, false, f.w * 0.4f)
        f.prayerTiles(info, SIX, f.dp(44f), f.h - f.dp(12f), 2)
        return f.bmp
    }

    /** Live banner from SabeeliLiveBannerCanvas' pieces: card, progress jewel, countdown pill and progress track. */
    fun athanLiveBanner(ctx: Context, prefs: SharedPreferences, info: PrayerScheduleInfo): Bitmap {
        val palette = SabeeliLiveBannerCanvas.palette(SabeeliLiveBannerCanvas.StyleId.SANCTUARY_GLASS)
        val f = Face(ctx, prefs, WIDE, SHORT, Theme(palette.bgTop, palette.accent, palette.primaryInk))
        val p = progress(info)
        f.art(SabeeliLiveBannerCanvas.cardBackground(ctx, palette, SHORT, 22f), RectF(0f, 0f, f.w, f.h))
        val ring = f.dp(56f); val ringL = if (f.rtl) f.w - f.dp(18f) - ring else f.dp(18f)
        f.art(SabeeliLiveBannerCanvas.jewelryRing(ctx, palette, p), RectF(ringL, f.dp(34f), ringL + ring, f.dp(34f) + ring))
        val x = f.sx(88f)
        f.text(f.action("next_prayer_header"), x, f.dp(44f), 10.5f, palette.secondaryInk, f.startAlign, maxW = f.w * 0.4f)
        f.text(info.nextPrayerName, x, f.dp(72f), 22f, palette.primaryInk, f.startAlign, maxW = f.w * 0.4f)
        f.text(nextTime(prefs, info), x, f.dp(94f), 13f, palette.accent, f.startAlign, maxW = f.w * 0.4f)
        val pillW = f.dp(96f); val pillL = if (f.rtl) f.dp(16f) else f.w - f.dp(16f) - pillW
        f.art(SabeeliLiveBannerCanvas.pillBackground(ctx, palette.pillFill, palette.border), RectF(pillL, f.dp(50f), pillL + pillW, f.dp(68f)))
        f.text("-${info.countdownShort}", pillL + pillW / 2f, f.dp(63f), 11f, palette.primaryInk, maxW = pillW)
        f.art(SabeeliLiveBannerCanvas.progressTrack(ctx, palette, p, f.rtl), RectF(f.dp(18f), f.h - f.dp(30f), f.w - f.dp(18f), f.h - f.dp(26f)))
        return f.bmp
    }

    /** The day as SabeeliWidgetCanvas.athanArc with the six times under it, in the arc's order (first at the right). */
    fun athanDayRow(ctx: Context, prefs: SharedPreferences, info: PrayerScheduleInfo): Bitmap {
        val f = face(ctx, prefs, WIDE, SHORT, Skins.athan)
        f.text("${f.action("next_prayer_header")} · ${info.nextPrayerName}", f.sx(16f), f.dp(24f), 11.5f, f.theme.ink, f.startAlign, maxW = f.w * 0.62f)
        f.text("-${info.countdownShort}", f.ex(16f), f.dp(24f), 11.5f, f.theme.ink, f.endAlign, maxW = f.w * 0.3f)
        val millis = todayMillis(prefs, SIX)
        val arcH = f.dp(62f); val arcW = arcH * 320f / 92f
        f.art(SabeeliWidgetCanvas.athanArc(ctx, SIX.mapIndexed { i, k -> millis[i] to PRAYER_ICONS.getValue(k) }), RectF(f.w / 2f - arcW / 2f, f.dp(32f), f.w / 2f + arcW / 2f, f.dp(32f) + arcH))
        val cellW = (f.w - f.dp(20f)) / 6f
        SIX.forEachIndexed { i, k ->
            val cx = f.w - f.dp(10f) - cellW * (i + 0.5f)
            val color = if (k == info.activePrayer) f.theme.accent else f.dim
            f.text(PrayerWidgetUpdater.localizedPrayerShort(prefs, k), cx, f.h - f.dp(30f), 9.5f, color, maxW = cellW)
            f.text(clock24(prefs, k), cx, f.h - f.dp(14f), 10.5f, f.theme.ink, maxW = cellW)
        }
        return f.bmp
    }

    /** SabeeliWidgetCanvas.ringBitmap of the time passed since the previous prayer, the next prayer under it. */
    fun athanGauge(ctx: Context, prefs: SharedPreferences, info: PrayerScheduleInfo): Bitmap {
        val f = face(ctx, prefs, SMALL, SMALL, Skins.athan)
        val size = f.dp(84f)
        f.art(
            SabeeliWidgetCanvas.ringBitmap(ctx, 84f, progress(info), info.iconResId, alpha(Color.WHITE, 90), Color.WHITE, Color.WHITE),
            RectF(f.w / 2f - size / 2f, f.dp(12f), f.w / 2f + size / 2f, f.dp(12f) + size),
        )
        f.text("${info.nextPrayerName} · ${nextTime(prefs, info)}", f.w / 2f, f.dp(122f), 13f, f.theme.ink)
        f.text("-${info.countdownShort}", f.w / 2f, f.dp(142f), 11f, f.dim, bold = false)
        return f.bmp
    }

    /** Progress ring round the next prayer's name and time. */
    fun charcoalCircle(ctx: Context, prefs: SharedPreferences, info: PrayerScheduleInfo): Bitmap {
        val f = face(ctx, prefs, SMALL, SMALL, Skins.charcoal)
        val cx = f.w / 2f; val cy = f.dp(72f)
        f.ring(cx, cy, f.dp(54f), progress(info), 5f)
        f.text(info.nextPrayerName, cx, cy - f.dp(2f), 16f, f.theme.ink, maxW = f.dp(92f))
        f.text(nextTime(prefs, info), cx, cy + f.dp(20f), 13f, f.theme.accent, maxW = f.dp(92f))
        f.text("-${info.countdownShort}", cx, f.h - f.dp(14f), 11f, f.dim, bold = false)
        return f.bmp
    }

    /** Next prayer and countdown over a row of the six times. */
    fun charcoalRow(ctx: Context, prefs: SharedPreferences, info: PrayerScheduleInfo): Bitmap {
        val f = face(ctx, prefs, WIDE, SHORT, Skins.charcoal)
        f.text(info.nextPrayerName, f.sx(16f), f.dp(28f), 15f, f.theme.ink, f.startAlign, maxW = f.w * 0.6f)
        f.text("-${info.countdownShort}", f.ex(16f), f.dp(28f), 12f, f.theme.accent, f.endAlign, maxW = f.w * 0.35f)
        f.prayerTiles(info, SIX, f.dp(44f), f.h - f.dp(12f), 6)
        return f.bmp
    }

    /** Tall list of the day's six times under the city and Hijri date. */
    fun charcoalSchedule(ctx: Context, prefs: SharedPreferences, info: PrayerScheduleInfo): Bitmap {
        val f = face(ctx, prefs, SMALL, TALL, Skins.charcoal)
        f.text(f.pref("city_name"), f.w / 2f, f.dp(26f), 12f, f.theme.ink)
        f.text(HijriText.full(prefs), f.w / 2f, f.dp(44f), 10f, f.theme.accent, bold = false)
        f.text("${info.nextPrayerName} · -${info.countdownShort}", f.w / 2f, f.dp(66f), 11f, f.dim)
        f.prayerList(info, SIX, f.dp(78f), f.h - f.dp(12f))
        return f.bmp
    }

    /** Next prayer tile: Hijri date, then label, name, time and countdown. */
    fun charcoalTile(ctx: Context, prefs: SharedPreferences, info: PrayerScheduleInfo): Bitmap {
        val f = face(ctx, prefs, SMALL, SMALL, Skins.charcoal)
        f.text(HijriText.full(prefs), f.sx(14f), f.dp(24f), 10f, f.dim, f.startAlign, false)
        f.nextBlock(info, f.sx(14f), f.dp(40f), f.startAlign)
        return f.bmp
    }

    /** Clock whose dial carries the name of Allah, the next prayer under it. */
    fun emeraldAllahClock(ctx: Context, prefs: SharedPreferences, info: PrayerScheduleInfo): Bitmap {
        val f = face(ctx, prefs, SMALL, SMALL, EMERALD)
        val cx = f.w / 2f; val cy = f.dp(72f); val r = f.dp(56f)
        f.c.drawCircle(cx, cy, r, paint(alpha(f.theme.accent, 30)))
        f.c.drawCircle(cx, cy, r, paint(f.theme.accent, Paint.Style.STROKE, f.dp(2f)))
        f.text(f.pref("widget_sacred_allah", f.action("sacred_allah")), cx, cy - r * 0.3f, 15f, f.theme.accent, maxW = r)
        f.clock(cx, cy, r)
        f.nextLine(info)
        return f.bmp
    }

    /** Clock in a dotted ring with a crescent over twelve, the next prayer under it. */
    fun filigreeCrescentClock(ctx: Context, prefs: SharedPreferences, info: PrayerScheduleInfo): Bitmap {
        val f = face(ctx, prefs, SMALL, SMALL, Skins.ivory)
        val cx = f.w / 2f; val cy = f.dp(72f); val r = f.dp(54f)
        f.c.drawCircle(cx, cy, r, paint(f.theme.accent, Paint.Style.STROKE, f.dp(2f)).apply {
            pathEffect = DashPathEffect(floatArrayOf(f.dp(0.1f), f.dp(5f)), 0f); strokeWidth = f.dp(3f)
        })
        f.c.drawPath(crescent(cx, cy - r * 0.5f, f.dp(9f)), paint(f.theme.accent))
        f.clock(cx, cy, r)
        f.nextLine(info)
        return f.bmp
    }

    /** Hexagonal clock round a Kaaba block, the next prayer under it. */
    fun kaabaHexClock(ctx: Context, prefs: SharedPreferences, info: PrayerScheduleInfo, minWidthDp: Int = 0, minHeightDp: Int = 0): Bitmap {
        val (side, _) = resolveCanvasDp(minWidthDp, minHeightDp, SMALL, SMALL, square = true)
        val f = face(ctx, prefs, side, side, Skins.royal)
        val cx = f.w / 2f; val cy = f.h * 0.44f; val r = f.h * 0.34f
        val hex = polygon(cx, cy, r, 6, -90.0)
        f.c.drawPath(hex, paint(alpha(f.theme.accent, 26)))
        f.c.drawPath(hex, paint(f.theme.accent, Paint.Style.STROKE, f.dp(1.8f)))
        val kaabaHalf = r * 0.3f
        f.c.drawRect(cx - kaabaHalf, cy - kaabaHalf, cx + kaabaHalf, cy + kaabaHalf, paint(Color.BLACK))
        f.c.drawRect(cx - kaabaHalf, cy - kaabaHalf * 0.45f, cx + kaabaHalf, cy - kaabaHalf * 0.2f, paint(f.theme.accent))
        f.clock(cx, cy, r * 0.9f)
        f.nextLine(info)
        return f.bmp
    }

    /** Five prayers carved on an arched slab, the next one marked. */
    fun tombstonePrayer(ctx: Context, prefs: SharedPreferences, info: PrayerScheduleInfo): Bitmap {
        val f = face(ctx, prefs, SMALL, SMALL, STONE)
        val l = f.dp(16f); val r = f.w - f.dp(16f); val top = f.dp(12f); val bottom = f.h - f.dp(10f)
        val slab = Path().apply {
            moveTo(l, bottom); lineTo(l, top + (r - l) / 2f)
            arcTo(RectF(l, top, r, top + (r - l)), 180f, 180f); lineTo(r, bottom); close()
        }
        f.c.drawPath(slab, paint(shade(f.theme.surface, 0.9f)))
        f.c.drawPath(slab, paint(f.theme.accent, Paint.Style.STROKE, f.dp(1.5f)))
        f.text(info.nextPrayerName, f.w / 2f, f.dp(42f), 13f, f.theme.ink, maxW = r - l - f.dp(24f))
        f.prayerList(info, FIVE, f.dp(50f), bottom - f.dp(4f), 24f, 24f)
        return f.bmp
    }

    /** Round medallion holding the mosque arch, the next prayer under it. */
    fun mosqueMedallion(ctx: Context, prefs: SharedPreferences, info: PrayerScheduleInfo): Bitmap {
        val theme = SabeeliWidgetKit.theme(prefs)
        val f = face(ctx, prefs, SMALL, SMALL, theme)
        val cx = f.w / 2f; val cy = f.dp(56f); val r = f.dp(42f)
        f.c.save()
        f.c.clipPath(Path().apply { addCircle(cx, cy, r, Path.Direction.CW) })
        f.art(SabeeliWidgetCanvas.mosqueArchArtwork(ctx, 84f, 84f, theme), RectF(cx - r, cy - r, cx + r, cy + r))
        f.c.restore()
        f.c.drawCircle(cx, cy, r, paint(theme.accent, Paint.Style.STROKE, f.dp(2.5f)))
        f.text("${info.nextPrayerName} · ${nextTime(prefs, info)}", cx, f.dp(124f), 14f, theme.ink)
        f.text("-${info.countdownShort}", cx, f.dp(144f), 11f, f.dim, bold = false)
        return f.bmp
    }

    /** A lit lantern at the start beside the next prayer and the six times. */
    fun lanternPrayerSchedule(ctx: Context, prefs: SharedPreferences, info: PrayerScheduleInfo, minWidthDp: Int = 0, minHeightDp: Int = 0): Bitmap {
        val (wDp, hDp) = resolveCanvasDp(minWidthDp, minHeightDp, WIDE, TALL)
        val f = face(ctx, prefs, wDp, hDp, LANTERN)
        val lw = min(f.dp(64f), f.w * 0.22f); val lcx = if (f.rtl) f.w - f.dp(16f) - lw / 2f else f.dp(16f) + lw / 2f
        val body = RectF(lcx - lw / 2f, f.h * 0.3f, lcx + lw / 2f, f.h * 0.72f)
        f.c.drawCircle(lcx, body.centerY(), lw, paint(alpha(f.theme.accent, 40)))
        f.c.drawPath(polygon(lcx, body.top - lw * 0.15f, lw * 0.45f, 3, -90.0), paint(f.theme.accent))
        f.c.drawRoundRect(body, f.dp(10f), f.dp(10f), paint(alpha(f.theme.accent, 70)))
        f.c.drawRoundRect(body, f.dp(10f), f.dp(10f), paint(f.theme.accent, Paint.Style.STROKE, f.dp(2f)))
        f.c.drawCircle(lcx, body.centerY(), lw * 0.18f, paint(f.theme.ink))
        val inset = 28f + lw / f.dp(1f)
        f.nextBlock(info, f.sx(inset), f.dp(8f), f.startAlign, f.w - lw - f.dp(44f))
        f.prayerList(info, SIX, f.dp(100f), f.h - f.dp(12f), inset, 16f)
        return f.bmp
    }

    /** Countdown to the next prayer inside its progress ring. */
    fun obsidianCountdown(ctx: Context, prefs: SharedPreferences, info: PrayerScheduleInfo, minWidthDp: Int = 0, minHeightDp: Int = 0): Bitmap {
        val (side, _) = resolveCanvasDp(minWidthDp, minHeightDp, SMALL, SMALL, square = true)
        val f = face(ctx, prefs, side, side, OBSIDIAN)
        val cx = f.w / 2f; val cy = f.h / 2f; val r = f.w * 0.38f
        f.ring(cx, cy, r, progress(info), 4f)
        f.text(info.nextPrayerName, cx, cy - r * 0.32f, 12f, f.theme.accent, maxW = r * 1.6f)
        f.text(info.countdownShort, cx, cy + r * 0.16f, 22f, f.theme.ink, maxW = r * 1.7f)
        f.text(nextTime(prefs, info), cx, cy + r * 0.52f, 11f, f.dim, bold = false, maxW = r * 1.6f)
        return f.bmp
    }

    // ══════════════════════════════ QIBLA ════════════════════════════════

    /** The qibla rose under a crescent and the compass title. */
    fun crescentQibla(ctx: Context, prefs: SharedPreferences): Bitmap {
        val f = face(ctx, prefs, SMALL, SMALL, SabeeliWidgetKit.theme(prefs))
        f.c.drawPath(crescent(f.sx(22f), f.dp(22f), f.dp(9f)), paint(f.theme.accent))
        f.text(f.pref("widget_qibla_compass_label", f.action("qibla_title")), f.w / 2f, f.dp(24f), 11f, f.theme.ink, maxW = f.w - f.dp(80f))
        f.qibla(f.dp(84f), 104f)
        return f.bmp
    }

    /** The qibla rose on an ornament: [astrolabe] rings with degree ticks, otherwise a guilloché rosette. */
    fun ornateQibla(ctx: Context, prefs: SharedPreferences, astrolabe: Boolean): Bitmap {
        val f = face(ctx, prefs, SMALL, SMALL, if (astrolabe) Skins.royal else Skins.ivory)
        val cx = f.w / 2f; val cy = f.dp(76f); val r = f.dp(62f)
        val line = paint(alpha(f.theme.accent, 110), Paint.Style.STROKE, f.dp(0.8f))
        if (astrolabe) {
            for (k in 0..2) f.c.drawCircle(cx, cy, r - f.dp(5f) * k, line)
            for (i in 0 until 72) {
                val a = i * PI / 36; val inner = r - f.dp(if (i % 6 == 0) 8f else 4f)
                f.c.drawLine(cx + (cos(a) * inner).toFloat(), cy + (sin(a) * inner).toFloat(), cx + (cos(a) * r).toFloat(), cy + (sin(a) * r).toFloat(), line)
            }
        } else {
            for (i in 0 until 12) {
                val a = i * PI / 6
                f.c.drawCircle(cx + (cos(a) * r * 0.5).toFloat(), cy + (sin(a) * r * 0.5).toFloat(), r * 0.5f, line)
            }
        }
        f.qibla(cy, 100f)
        return f.bmp
    }

    // ══════════════════════════════ CALENDAR ═════════════════════════════

    /** Small month grid (follows gcal_month_offset; this face has no arrows of its own). */
    fun hijriCalendarSmall(ctx: Context, prefs: SharedPreferences): Bitmap {
        val f = face(ctx, prefs, SMALL, SMALL, Skins.olive)
        f.monthGrid(f.dp(8f), arrows = false, subDays = false)
        return f.bmp
    }

    /** Month grid under an arched header, with ‹ › for the header taps. */
    fun obsidianArchCalendar(ctx: Context, prefs: SharedPreferences): Bitmap {
        val f = face(ctx, prefs, WIDE, TALL, OBSIDIAN)
        val arch = Path().apply {
            moveTo(f.dp(10f), f.dp(60f)); quadTo(f.w / 2f, -f.dp(16f), f.w - f.dp(10f), f.dp(60f)); close()
        }
        f.c.drawPath(arch, paint(alpha(f.theme.accent, 34)))
        f.c.drawPath(arch, paint(alpha(f.theme.accent, 150), Paint.Style.STROKE, f.dp(1.2f)))
        f.monthGrid(f.dp(8f), arrows = true, subDays = true)
        return f.bmp
    }

    /** Hijri-first month grid (Hijri days large, Gregorian small) with ‹ › for the header taps. */
    fun lanternHijriCalendar(ctx: Context, prefs: SharedPreferences): Bitmap {
        val f = face(ctx, prefs, WIDE, TALL, LANTERN)
        f.monthGrid(f.dp(8f), arrows = true, subDays = true, hijriMain = true)
        return f.bmp
    }

    /** Neon month grid; [large] is the 4×4 face with Hijri days and ‹ › for the header taps. */
    fun neonGreenCalendar(ctx: Context, prefs: SharedPreferences, large: Boolean): Bitmap {
        val f = face(ctx, prefs, WIDE, if (large) TALL else SHORT, NEON)
        f.monthGrid(f.dp(8f), arrows = large, subDays = large)
        return f.bmp
    }

    /** Today's Gregorian day and month in a scalloped seal, the Hijri date under it. */
    fun scallopedDaySeal(ctx: Context, prefs: SharedPreferences): Bitmap {
        val f = face(ctx, prefs, SMALL, SMALL, Skins.ivory)
        val cx = f.w / 2f; val cy = f.dp(70f); val r = f.dp(48f)
        val seal = Path().apply {
            addCircle(cx, cy, r, Path.Direction.CW)
            for (i in 0 until 16) {
                val a = i * PI / 8
                addCircle(cx + (cos(a) * r).toFloat(), cy + (sin(a) * r).toFloat(), r * 0.2f, Path.Direction.CW)
            }
        }
        f.c.drawPath(seal, paint(f.theme.accent))
        f.c.drawCircle(cx, cy, r * 0.82f, paint(f.theme.surface))
        val day = SabeeliWidgetKit.int(prefs, "gregorian_day", Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
        f.text(f.digits(day), cx, cy + f.dp(8f), 30f, f.theme.ink, maxW = r * 1.5f)
        f.text(f.pref("gregorian_month_name"), cx, cy + f.dp(26f), 10f, f.theme.accent, maxW = r * 1.5f)
        f.text(HijriText.full(prefs), cx, f.h - f.dp(14f), 10.5f, f.theme.ink)
        return f.bmp
    }

    /** Date card: year pill, big day, month and weekday; [hijri] picks the Hijri date over the Gregorian. */
    fun obsidianDateCard(ctx: Context, prefs: SharedPreferences, hijri: Boolean, minWidthDp: Int = 0, minHeightDp: Int = 0): Bitmap {
        val (wDp, hDp) = resolveCanvasDp(minWidthDp, minHeightDp, SMALL, SMALL)
        val f = face(ctx, prefs, wDp, hDp, OBSIDIAN)
        val now = Calendar.getInstance()
        val day = if (hijri) f.pref("hijri_day_number") else f.digits(SabeeliWidgetKit.int(prefs, "gregorian_day", now.get(Calendar.DAY_OF_MONTH)))
        val month = f.pref(if (hijri) "hijri_month_name" else "gregorian_month_name")
        val year = f.pref(if (hijri) "hijri_year" else "gregorian_year")
        val weekday = if (hijri) f.pref("hijri_day_name") else SimpleDateFormat("EEEE", Locale(f.lang)).format(now.time)
        val cx = f.w / 2f
        if (year.isNotEmpty()) {
            f.c.drawRoundRect(RectF(cx - f.dp(34f), f.dp(12f), cx + f.dp(34f), f.dp(32f)), f.dp(10f), f.dp(10f), paint(alpha(f.theme.accent, 60)))
            f.text(year, cx, f.dp(27f), 10.5f, f.theme.accent, maxW = f.dp(64f))
        }
        f.text(day, cx, f.h * 0.6f, 40f, f.theme.ink)
        f.text(month, cx, f.h - f.dp(32f), 13f, f.theme.accent)
        f.text(weekday, cx, f.h - f.dp(14f), 10f, f.dim, bold = false)
        return f.bmp
    }

    /** The mosque arch over the Hijri day, month and year. */
    fun mosqueArchHijri(ctx: Context, prefs: SharedPreferences): Bitmap {
        val theme = SabeeliWidgetKit.theme(prefs)
        val f = face(ctx, prefs, SMALL, SMALL, theme)
        f.art(SabeeliWidgetCanvas.mosqueArchArtwork(ctx, 92f, 80f, theme), RectF(f.w / 2f - f.dp(46f), f.dp(12f), f.w / 2f + f.dp(46f), f.dp(92f)))
        f.text("${f.pref("hijri_day_number")} ${f.pref("hijri_month_name")}".trim(), f.w / 2f, f.dp(120f), 15f, theme.ink)
        f.text(f.pref("hijri_year"), f.w / 2f, f.dp(142f), 11f, theme.accent, bold = false)
        return f.bmp
    }

    // ══════════════════════════════ QURAN · DHIKR · QUOTES ═══════════════

    /** The stored dhikr between two ornament rules. */
    fun goldCalligraphy(ctx: Context, prefs: SharedPreferences, minWidthDp: Int = 0, minHeightDp: Int = 0): Bitmap {
        val (wDp, hDp) = resolveCanvasDp(minWidthDp, minHeightDp, WIDE, SHORT, atLeastDefault = true)
        val f = face(ctx, prefs, wDp, hDp, Skins.olive)
        val text = f.pref("adhkar_0", f.pref("widget_sacred_tasbih_bihamdihi", f.action("adhkar_default_text")))
        val rule = paint(alpha(f.theme.accent, 160), Paint.Style.STROKE, f.dp(1f))
        for (y in listOf(f.dp(22f), f.h - f.dp(22f))) {
            f.c.drawLine(f.dp(24f), y, f.w / 2f - f.dp(10f), y, rule)
            f.c.drawLine(f.w / 2f + f.dp(10f), y, f.w - f.dp(24f), y, rule)
            f.c.drawPath(polygon(f.w / 2f, y, f.dp(5f), 4, 0.0), paint(f.theme.accent))
        }
        drawTextBlock(ctx, f.c, text, f.dp(20f), f.dp(36f), f.w - f.dp(40f), f.theme.ink, 20f, true, Layout.Alignment.ALIGN_CENTER, 3, f.rtl)
        return f.bmp
    }

    /**
     * The general adhkar entry gold_dhikr_index points at (wrapped to adhkar_count), a done mark
     * under the secondary tap (toggle) and a "next" mark for the body tap (refresh).
     */
    fun goldDhikr(ctx: Context, prefs: SharedPreferences, minWidthDp: Int = 0, minHeightDp: Int = 0): Bitmap {
        val (wDp, hDp) = resolveCanvasDp(minWidthDp, minHeightDp, WIDE, SHORT, atLeastDefault = true)
        val f = face(ctx, prefs, wDp, hDp, Skins.olive)
        val count = SabeeliWidgetKit.int(prefs, "adhkar_count", 0)
        val index = if (count > 0) Math.floorMod(SabeeliWidgetKit.int(prefs, "gold_dhikr_index", 0), count) else 0
        val text = f.pref("adhkar_text_$index", f.action("adhkar_default_text"))
        val done = prefs.getBoolean("gold_dhikr_done", false)
        f.text(f.pref("adhkar_title", f.action("adhkar_title")), f.sx(16f), f.dp(28f), 12f, f.theme.accent, f.startAlign, maxW = f.w - f.dp(72f))
        f.cornerButton(if (done) "✓" else "", done)
        drawTextBlock(ctx, f.c, text, f.dp(16f), f.dp(44f), f.w - f.dp(32f), if (done) f.dim else f.theme.ink, 16f, true, Layout.Alignment.ALIGN_NORMAL, 3, f.rtl)
        if (count > 0) f.text("${f.digits(index + 1)} / ${f.digits(count)}", f.sx(16f), f.h - f.dp(14f), 10f, f.dim, f.startAlign, false)
        f.text("↻", f.ex(20f), f.h - f.dp(12f), 16f, f.theme.accent)
        return f.bmp
    }

    /** The stored ayah with its reference ([small] leaves out the translation when there is Arabic text), ‹ for the secondary tap (previous). */
    fun royalQuranDua(ctx: Context, prefs: SharedPreferences, small: Boolean): Bitmap {
        val f = face(ctx, prefs, if (small) SMALL else WIDE, if (small) SMALL else SHORT, Skins.royal)
        val verse = f.pref("quran_verse_text")
        val meaning = f.pref("quran_verse_translation", f.action("ayah_default_trans"))
        val ref = f.pref("quran_ayah_display", f.action("ayah_default_ref"))
        f.text(ref, f.sx(16f), f.dp(28f), 11f, f.theme.accent, f.startAlign, maxW = f.w - f.dp(72f))
        f.cornerButton(if (f.rtl) "›" else "‹", false)
        var y = f.dp(44f)
        if (verse.isNotEmpty()) {
            y += drawTextBlock(ctx, f.c, verse, f.dp(14f), y, f.w - f.dp(28f), f.theme.ink, if (small) 15f else 17f, true, Layout.Alignment.ALIGN_CENTER, if (small) 4 else 2, true) + f.dp(6f)
        }
        if (!small || verse.isEmpty()) {
            drawTextBlock(ctx, f.c, meaning, f.dp(14f), y, f.w - f.dp(28f), f.dim, 11.5f, false, Layout.Alignment.ALIGN_CENTER, if (small) 5 else 2, f.rtl)
        }
        f.text(if (f.rtl) "‹" else "›", f.ex(20f), f.h - f.dp(10f), 16f, f.theme.accent)
        return f.bmp
    }

    /** A quote under the quotes label; [makeWay] picks the make-way quote over the hope quote. */
    fun royalQuote(ctx: Context, prefs: SharedPreferences, makeWay: Boolean): Bitmap {
        val f = face(ctx, prefs, SMALL, SMALL, Skins.royal)
        // The make-way quote has no built-in text per language: its fallback is the English resource.
        val quote = if (makeWay) f.pref("widget_quote_way", ctx.getString(R.string.widget_preview_quote_way))
        else f.pref("widget_quote_allah_hope", f.action("quote_allah_hope_full"))
        f.text(f.pref("widget_quotes_label", f.action("quotes_label")), f.sx(14f), f.dp(24f), 10.5f, f.theme.accent, f.startAlign)
        f.text("❝", f.w / 2f, f.dp(50f), 20f, f.theme.accent)
        drawTextBlock(ctx, f.c, quote, f.dp(14f), f.dp(60f), f.w - f.dp(28f), f.theme.ink, 13f, true, Layout.Alignment.ALIGN_CENTER, 5, f.rtl)
        return f.bmp
    }

    // ══════════════════════════════ TASBIH ═══════════════════════════════

    /**
     * Tasbih count (with queued taps, wrapped at the target) in beads: a ring of beads filling up, or
     * with [sliding], a string whose counted beads slide to the start. ↺ marks the reset tap.
     */
    fun royalBeadsTasbih(ctx: Context, prefs: SharedPreferences, sliding: Boolean): Bitmap {
        val f = face(ctx, prefs, SMALL, SMALL, Skins.royal)
        val (count, target) = tasbih(prefs)
        val beads = min(target, if (sliding) 11 else 33)
        val lit = count * beads / target
        f.text(f.pref("tasbih_title", f.action("tasbih_title")), f.sx(14f), f.dp(28f), 11.5f, f.theme.accent, f.startAlign, maxW = f.w - f.dp(64f))
        f.cornerButton("↺", false)
        val on = paint(f.theme.accent); val off = paint(alpha(f.theme.ink, 50))
        val cx = f.w / 2f
        if (sliding) {
            val y = f.dp(104f); val l = f.dp(16f); val r = f.w - f.dp(16f); val bead = f.dp(5f)
            f.c.drawLine(l, y, r, y, paint(alpha(f.theme.accent, 120), Paint.Style.STROKE, f.dp(1.2f)))
            for (i in 0 until beads) {
                // Counted beads pack against the start, the rest against the end.
                val fromStart = if (i < lit) l + bead + i * bead * 2.1f else r - bead - (beads - 1 - i) * bead * 2.1f
                f.c.drawCircle(if (f.rtl) f.w - fromStart else fromStart, y, bead, if (i < lit) on else off)
            }
            f.text(f.digits(count), cx, f.dp(80f), 30f, f.theme.ink)
        } else {
            val cy = f.dp(88f); val r = f.dp(46f)
            for (i in 0 until beads) {
                val a = 2 * PI * i / beads - PI / 2
                f.c.drawCircle(cx + (cos(a) * r).toFloat(), cy + (sin(a) * r).toFloat(), f.dp(3.4f), if (i < lit) on else off)
            }
            f.text(f.digits(count), cx, cy + f.dp(10f), 28f, f.theme.ink)
        }
        f.text("${f.digits(count)} / ${f.digits(target)}", cx, f.h - f.dp(12f), 11f, f.dim)
        return f.bmp
    }
}
