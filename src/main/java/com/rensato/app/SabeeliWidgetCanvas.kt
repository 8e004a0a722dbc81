/*
 * Draws the widget artwork in code as ARGB_8888 bitmaps: a progress ring, a 12-hour prayer dial,
 * an arched mosque scene, a qibla compass, two day arcs, twin date rings and small prayer glyphs.
 * Each public builder converts its density-independent sizes through dp, draws with new Paint
 * objects from paint, and returns the bitmap without keeping state between calls. Language,
 * typeface, localized digits and cardinal letters come from PrayerWidgetUpdater reading
 * SabeeliWidgetKit.prefs, and most colours come from the caller's Theme. The private drawSun and
 * drawCloud helpers are used only by noorPrayerIcon.
 */
package com.rensato.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import com.rensato.app.SabeeliWidgetKit.Theme
import java.util.Calendar
import kotlin.math.cos
import kotlin.math.sin

/**
 * Holds no fields, so the output depends only on the arguments, the clock, the time zone and the
 * stored language preference.
 */
object SabeeliWidgetCanvas {
    /**
     * Multiplies by screen density, so 160 dp at density 2.75 gives 440 px. The result stays a
     * Float so each caller decides when to truncate.
     */
    private fun dp(context: Context, value: Float): Float =
        value * context.resources.displayMetrics.density

    /**
     * Each call builds a new anti-aliased Paint, so a caller may change the returned one without
     * affecting other draws. Round caps extend every stroke by half its width past its endpoints.
     */
    internal fun paint(color: Int, style: Paint.Style = Paint.Style.FILL, stroke: Float = 0f): Paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            this.style = style
            strokeWidth = stroke
            strokeCap = Paint.Cap.ROUND
        }

    /**
     * Replaces only the alpha channel and keeps RGB. Any alpha already in color is dropped, so
     * alpha(x, 60) always has alpha 60.
     */
    internal fun alpha(color: Int, a: Int): Int =
        Color.argb(a, Color.red(color), Color.green(color), Color.blue(color))

    /** Progress ring with a tinted icon in the middle. */
    fun ringBitmap(
        context: Context,
        sizeDp: Float,
        progress: Float,
        iconRes: Int,
        trackColor: Int,
        progressColor: Int,
        iconColor: Int = progressColor,
        strokeFraction: Float = 0.078f,
        iconFraction: Float = 0.40f
    ): Bitmap {
        // The 32 px floor keeps the bitmap valid for tiny or zero sizes, and toInt drops any
        // fraction.
        val size = dp(context, sizeDp).toInt().coerceAtLeast(32)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Stroke width scales with the bitmap, so a 100 px size with the default 0.078 gives a 7.8
        // px ring.
        val stroke = size * strokeFraction
        // A stroke is centred on the oval, so insetting by half its width keeps it inside the
        // bitmap, and 1 dp more leaves room for anti-aliased edges. For example, a 7.8 px stroke
        // at density 2 gives an inset of 3.9 + 2 = 5.9 px.
        val inset = stroke / 2f + dp(context, 1f)
        val rect = RectF(inset, inset, size - inset, size - inset)
        canvas.drawOval(rect, paint(trackColor, Paint.Style.STROKE, stroke))
        // Out-of-range progress is clamped, so 1.3 draws a full circle and negative values draw
        // only the track.
        val clamped = progress.coerceIn(0f, 1f)
        // A value at or below 0.005 draws no arc at all, which avoids a lone round-cap dot at the
        // top.
        if (clamped > 0.005f) {
            // The arc starts at -90 degrees, the top, and sweeps clockwise, so 0.25 reaches the
            // right side.
            canvas.drawArc(rect, -90f, 360f * clamped, false, paint(progressColor, Paint.Style.STROKE, stroke))
        }
        // mutate gives this drawable its own state, so setTint does not change other users of the
        // resource. A resource that fails to load skips the icon.
        val icon = context.getDrawable(iconRes)?.mutate()
        if (icon != null) {
            // glyph is half the icon side. Size 100 with 0.40 gives glyph 20, which is a 40 px
            // square centred in the ring.
            val glyph = (size * iconFraction / 2f).toInt()
            val center = size / 2
            icon.setBounds(center - glyph, center - glyph, center + glyph, center + glyph)
            icon.setTint(iconColor)
            icon.draw(canvas)
        }
        return bitmap
    }

    /** 12-hour prayer dial: ticks, prayer dots, elapsed arc, labels and clock hands. */
    fun prayerDial(
        context: Context,
        times: List<Long>,
        highlight: Int,
        arcEndMs: Long,
        theme: Theme,
        topLine: String = "",
        dateLine: String = "",
        nextLine: String = "",
        countdown: String = "",
        nowMs: Long = System.currentTimeMillis()
    ): Bitmap {
        // The dial has a fixed size of 160 dp and, unlike ringBitmap, no minimum.
        val diameter = dp(context, 160f)
        val size = diameter.toInt()
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val cx = diameter / 2f
        // The 8 dp margin keeps the rim dots, at most 6 dp in radius, inside the bitmap.
        val r = cx - dp(context, 8f)
        // Maps a time to radians on a 12-hour face, with 0 at the top, using the default time zone
        // and ignoring seconds. Calendar.HOUR runs from 0 to 11, so 15:30 gives 210 minutes. That
        // is 210/720 of a turn, or 105 degrees, and minus 90 gives 15 degrees, just past three
        // o'clock.
        fun angle(t: Long): Double {
            val c = Calendar.getInstance().apply { timeInMillis = t }
            val minutes = c.get(Calendar.HOUR) * 60 + c.get(Calendar.MINUTE)
            return minutes / 720.0 * Math.PI * 2 - Math.PI / 2
        }
        // Canvas y grows downward, so increasing angles run clockwise around the centre.
        fun px(a: Double, radius: Float) = cx + radius * cos(a).toFloat()
        fun py(a: Double, radius: Float) = cx + radius * sin(a).toFloat()
        canvas.drawCircle(cx, cx, r, paint(alpha(theme.ink, 60), Paint.Style.STROKE, dp(context, 1.5f)))
        // Draws 60 minute ticks. Every fifth tick is an accent hour mark that reaches 9 dp inward
        // instead of 4 dp and is drawn twice as thick.
        for (index in 0 until 60) {
            val a = (index / 60.0) * Math.PI * 2 - Math.PI / 2
            val major = index % 5 == 0
            val inner = r - dp(context, if (major) 9f else 4f)
            canvas.drawLine(
                px(a, inner), py(a, inner), px(a, r - dp(context, 1.5f)), py(a, r - dp(context, 1.5f)),
                paint(if (major) theme.accent else alpha(theme.ink, 70), Paint.Style.STROKE, dp(context, if (major) 2f else 1f))
            )
        }
        // The stored language picks the typeface used for every label on the dial.
        val lang = PrayerWidgetUpdater.lang(SabeeliWidgetKit.prefs(context))
        val uiTypeface = PrayerWidgetUpdater.uiTypeface(context, lang, true)
        val numerals = paint(alpha(theme.ink, 220)).apply { textSize = dp(context, 22f); textAlign = Paint.Align.CENTER; typeface = uiTypeface }
        // Only 3 and 9 are labelled, in localized digits. The formula puts 3 at 0 radians (the
        // right side) and 9 at pi (the left side).
        listOf(3 to PrayerWidgetUpdater.localizedDigits(3, lang), 9 to PrayerWidgetUpdater.localizedDigits(9, lang)).forEach { (h, label) ->
            val a = (h % 12) / 12.0 * Math.PI * 2 - Math.PI / 2
            // Adding a third of the text size to the baseline roughly centres the glyphs on the
            // point.
            canvas.drawText(label, px(a, r - dp(context, 24f)), py(a, r - dp(context, 24f)) + numerals.textSize / 3f, numerals)
        }
        // One Paint serves all four text lines, and each branch sets both size and colour before
        // it draws.
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; typeface = uiTypeface }
        // Each line sits at a fixed fraction of the radius above or below the centre. An empty
        // string leaves a gap and does not move the other lines.
        if (topLine.isNotEmpty()) { textPaint.textSize = dp(context, 10f); textPaint.color = alpha(theme.ink, 215); canvas.drawText(topLine, cx, cx - r * 0.42f, textPaint) }
        if (dateLine.isNotEmpty()) { textPaint.textSize = dp(context, 8.5f); textPaint.color = alpha(theme.ink, 165); canvas.drawText(dateLine, cx, cx - r * 0.25f, textPaint) }
        if (nextLine.isNotEmpty()) { textPaint.textSize = dp(context, 10.5f); textPaint.color = theme.accent; canvas.drawText(nextLine, cx, cx + r * 0.32f, textPaint) }
        if (countdown.isNotEmpty()) { textPaint.textSize = dp(context, 9.5f); textPaint.color = alpha(theme.ink, 215); canvas.drawText("-$countdown", cx, cx + r * 0.49f, textPaint) }
        // The arc runs from now to the next prayer, so it is drawn only when arcEndMs is after
        // nowMs and less than 12 hours later. A longer span would wrap past a full turn of a
        // 12-hour face.
        if (arcEndMs > nowMs && arcEndMs - nowMs < 12 * 60 * 60_000L) {
            val start = Math.toDegrees(angle(nowMs)).toFloat()
            // Negative differences wrap across twelve o'clock. A now of 11:00 is at 240 degrees
            // and a next prayer at 1:00 is at -60, so the sum is -300 + 360 = 60 degrees, which is
            // two hours.
            val sweep = Math.toDegrees(angle(arcEndMs) - angle(nowMs)).toFloat().let { if (it < 0f) it + 360f else it }
            // The 1.5 dp inset sets the arc just inside the outer ring.
            canvas.drawArc(RectF(cx - r + dp(context, 1.5f), cx - r + dp(context, 1.5f), cx + r - dp(context, 1.5f), cx + r - dp(context, 1.5f)), start, sweep, false, paint(theme.accent, Paint.Style.STROKE, dp(context, 3f)))
        }
        // highlight is an index into times, so a value outside its range highlights no dot.
        times.forEachIndexed { index, millis ->
            val a = angle(millis)
            val isHighlight = index == highlight
            val dotRadius = dp(context, if (isHighlight) 6f else 4.5f)
            if (isHighlight) canvas.drawCircle(px(a, r), py(a, r), dotRadius, paint(theme.accent))
            else {
                canvas.drawCircle(px(a, r), py(a, r), dotRadius, paint(theme.surface))
                // A non-highlighted dot is a surface-filled ring. Its outline is accent for times
                // at or before nowMs and ink for later times.
                canvas.drawCircle(px(a, r), py(a, r), dotRadius, paint(if (millis <= nowMs) theme.accent else theme.ink, Paint.Style.STROKE, dp(context, 1.8f)))
            }
        }
        // The hands take the hour and minute of nowMs. The hour hand also moves within the hour,
        // so 4:30 sets it at 4.5/12 of a turn.
        val now = Calendar.getInstance().apply { timeInMillis = nowMs }
        val minuteAngle = now.get(Calendar.MINUTE) / 60.0 * Math.PI * 2 - Math.PI / 2
        val hourAngle = (now.get(Calendar.HOUR) + now.get(Calendar.MINUTE) / 60.0) / 12.0 * Math.PI * 2 - Math.PI / 2
        canvas.drawLine(cx, cx, px(hourAngle, r * 0.44f), py(hourAngle, r * 0.44f), paint(theme.ink, Paint.Style.STROKE, dp(context, 2.6f)))
        canvas.drawLine(cx, cx, px(minuteAngle, r * 0.64f), py(minuteAngle, r * 0.64f), paint(theme.accent, Paint.Style.STROKE, dp(context, 1.8f)))
        // The hub is drawn last, so it covers the inner ends of both hands.
        canvas.drawCircle(cx, cx, dp(context, 4f), paint(theme.accent))
        return bitmap
    }

    /** Mosque scene clipped to an arch, framed by an accent outline. */
    fun mosqueArchArtwork(context: Context, widthDp: Float, heightDp: Float, theme: Theme): Bitmap {
        // Both dimensions have a 32 px floor before the bitmap size is truncated.
        val w = dp(context, widthDp).coerceAtLeast(32f)
        val h = dp(context, heightDp).coerceAtLeast(32f)
        val bitmap = Bitmap.createBitmap(w.toInt(), h.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The sides rise straight to 42% of the height, and two quadratic curves then meet at the
        // top centre. close() runs the path back along the bottom edge.
        val arch = Path().apply {
            moveTo(0f, h)
            lineTo(0f, h * 0.42f)
            quadTo(0f, h * 0.08f, w * 0.50f, 0f)
            quadTo(w, h * 0.08f, w, h * 0.42f)
            lineTo(w, h)
            close()
        }
        // Every scene layer is clipped to the arch. The restore below must come before the outline
        // stroke, or the outer half of that centred stroke would be clipped away.
        canvas.save()
        canvas.clipPath(arch)
        // Warm dawn sky with gold sun.
        val sky = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // A vertical gradient over the full height with null positions spaces the three stops
            // evenly, and CLAMP holds the end colours beyond them.
            shader = LinearGradient(
                0f, 0f, 0f, h,
                intArrayOf(Color.parseColor("#D9B45A"), Color.parseColor("#8C6239"), Color.parseColor("#2B331F")),
                null, Shader.TileMode.CLAMP
            )
        }
        canvas.drawRect(0f, 0f, w, h, sky)
        // The sun is a translucent disc centred horizontally, with a radius of 18% of the width.
        canvas.drawCircle(w * 0.50f, h * 0.34f, w * 0.18f, paint(Color.argb(215, 255, 243, 209)))
        // Mosque silhouette.
        val silhouette = paint(Color.parseColor("#1A2114"))
        // An upper half-ellipse (start 180, sweep 180) with useCenter true fills the dome down to
        // its chord.
        canvas.drawArc(RectF(w * 0.20f, h * 0.55f, w * 0.72f, h * 0.89f), 180f, 180f, true, silhouette)
        // The shaft and its round cap share a centre line at 78% of the width.
        canvas.drawRect(w * 0.74f, h * 0.42f, w * 0.82f, h * 0.77f, silhouette)
        canvas.drawCircle(w * 0.78f, h * 0.42f, w * 0.045f, silhouette)
        // The two hill bands are drawn after the mosque so they hide its base, and the lower band
        // overlaps the upper one.
        canvas.drawPath(Path().apply { moveTo(0f, h * 0.76f); quadTo(w * 0.35f, h * 0.64f, w, h * 0.78f); lineTo(w, h); lineTo(0f, h); close() }, paint(Color.parseColor("#262E1C")))
        canvas.drawPath(Path().apply { moveTo(0f, h * 0.86f); quadTo(w * 0.65f, h * 0.72f, w, h * 0.88f); lineTo(w, h); lineTo(0f, h); close() }, paint(Color.parseColor("#181E12")))
        canvas.restore()
        canvas.drawPath(arch, paint(alpha(theme.accent, 195), Paint.Style.STROKE, dp(context, 1.4f)))
        return bitmap
    }

    /** Qibla compass: directional rose, cardinal letters, red-tipped needle. */
    fun qiblaRose(context: Context, degrees: Int, theme: Theme): Bitmap {
        // The compass has a fixed size of 120 dp with a 4 dp margin around its rim.
        val diameter = dp(context, 120f)
        val size = diameter.toInt()
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val cx = diameter / 2f
        val r = cx - dp(context, 4f)
        // Takes compass degrees, with 0 at the top and increasing clockwise, by subtracting 90
        // before the conversion. An input of 90 lands on the right edge.
        fun polar(deg: Double, radius: Float) = Pair(
            cx + radius * cos(Math.toRadians(deg - 90.0)).toFloat(),
            cx + radius * sin(Math.toRadians(deg - 90.0)).toFloat()
        )
        canvas.drawCircle(cx, cx, r, paint(alpha(theme.ink, 16)))
        canvas.drawCircle(cx, cx, r, paint(theme.accent, Paint.Style.STROKE, dp(context, 1.6f)))
        canvas.drawCircle(cx, cx, r - dp(context, 5f), paint(alpha(theme.accent, 100), Paint.Style.STROKE, dp(context, 0.9f)))
        // Draws 36 ticks, one every 10 degrees. Multiples of 30 are longer, thicker and more
        // opaque.
        for (deg in 0 until 360 step 10) {
            val major = deg % 30 == 0
            val inner = r - dp(context, if (major) 4.5f else 2.5f)
            val (x1, y1) = polar(deg.toDouble(), inner)
            val (x2, y2) = polar(deg.toDouble(), r - dp(context, 0.8f))
            canvas.drawLine(x1, y1, x2, y2, paint(alpha(theme.accent, if (major) 215 else 105), Paint.Style.STROKE, dp(context, if (major) 1.2f else 0.7f)))
        }
        // Sixteen vertices 22.5 degrees apart alternate between 48% and 18% of the radius. This
        // makes an eight-pointed star with points at 0, 45, 90 degrees and so on.
        val star = Path()
        for (i in 0 until 16) {
            val radius = if (i % 2 == 0) r * 0.48f else r * 0.18f
            val (x, y) = polar(i * 22.5, radius)
            if (i == 0) star.moveTo(x, y) else star.lineTo(x, y)
        }
        star.close()
        canvas.drawPath(star, paint(alpha(theme.accent, 45)))
        canvas.drawPath(star, paint(alpha(theme.accent, 165), Paint.Style.STROKE, dp(context, 1f)))
        val labels = paint(alpha(theme.ink, 200)).apply {
            textSize = dp(context, 11f)
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
        // letters needs at least four entries, placed at 0, 90, 180 and 270 degrees; fewer entries
        // throw on indexing.
        val letters = PrayerWidgetUpdater.localizedCardinalLetters(SabeeliWidgetKit.prefs(context))
        listOf(
            letters[0] to 0.0,
            letters[1] to 90.0,
            letters[2] to 180.0,
            letters[3] to 270.0
        ).forEach { (label, deg) ->
            val (x, y) = polar(deg, r - dp(context, 12f))
            // The Paint is shared, so its colour is set on every pass: accent at 0 degrees and
            // muted ink elsewhere.
            if (deg == 0.0) labels.color = theme.accent else labels.color = alpha(theme.ink, 195)
            canvas.drawText(label, x, y + labels.textSize / 3f, labels)
        }
        // degrees is a bearing. The tip lies 20 dp inside the rim, the tail lies opposite it at
        // 34% of the radius, and the two side points are 4 dp perpendicular offsets. Both
        // triangles therefore share an 8 dp base through the centre.
        val tip = polar(degrees.toDouble(), r - dp(context, 20f))
        val tail = polar(degrees.toDouble() + 180.0, r * 0.34f)
        val left = polar(degrees.toDouble() - 90.0, dp(context, 4f))
        val right = polar(degrees.toDouble() + 90.0, dp(context, 4f))
        val back = Path().apply { moveTo(tail.first, tail.second); lineTo(left.first, left.second); lineTo(right.first, right.second); close() }
        val front = Path().apply { moveTo(tip.first, tip.second); lineTo(left.first, left.second); lineTo(right.first, right.second); close() }
        // The back triangle is drawn first, then the front triangle that points along the bearing.
        canvas.drawPath(back, paint(alpha(theme.accent, 195)))
        canvas.drawPath(front, paint(Color.parseColor("#E63946")))
        // An 11 dp square sits on the needle's bearing 15 dp inside the rim, just past the tip,
        // with an accent band across its upper half. The square is not rotated.
        val kaaba = polar(degrees.toDouble(), r - dp(context, 15f))
        val half = dp(context, 5.5f)
        canvas.drawRect(kaaba.first - half, kaaba.second - half, kaaba.first + half, kaaba.second + half, paint(Color.parseColor("#111111")))
        canvas.drawRect(kaaba.first - half, kaaba.second - half * 0.45f, kaaba.first + half, kaaba.second - half * 0.05f, paint(theme.accent))
        canvas.drawCircle(cx, cx, dp(context, 3.5f), paint(theme.accent))
        return bitmap
    }

    /** Half-ellipse day arc with a dot per time and a marker for the current moment. */
    fun dayArc(context: Context, times: List<Long>, theme: Theme, now: Long = System.currentTimeMillis()): Bitmap {
        val ink = theme.ink
        // The arc has a fixed size of 300 by 96 dp.
        val w = dp(context, 300f); val h = dp(context, 96f)
        val bmp = Bitmap.createBitmap(w.toInt(), h.toInt(), Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val cx = w / 2f; val baseY = h - dp(context, 12f)
        // The baseline is 12 dp above the bottom, and ry leaves 14 dp between the peak and the top
        // edge.
        val rx = w / 2f - dp(context, 16f); val ry = h - dp(context, 26f)
        // times must be non-empty, or first() throws. A span floor of 1 ms avoids division by
        // zero for a single time or for identical times.
        val start = times.first(); val span = (times.last() - start).coerceAtLeast(1L).toFloat()
        // Maps a time linearly between the first and last entries and clamps the result, so times
        // outside that range sit at the ends.
        fun fraction(t: Long) = ((t - start) / span).coerceIn(0f, 1f)
        // t = 0 gives cos 0, the right end, and t = 1 gives the left end, so progress runs from
        // right to left.
        fun x(t: Float) = cx + rx * cos(t * Math.PI).toFloat()
        fun y(t: Float) = baseY - ry * sin(t * Math.PI).toFloat()
        // Builds a polyline in steps of 0.01, up to 100 segments. The coerce makes the last point
        // land exactly on end.
        fun path(end: Float): Path = Path().apply {
            moveTo(x(0f), y(0f))
            var t = 0f
            while (t < end) { t = (t + 0.01f).coerceAtMost(end); lineTo(x(t), y(t)) }
        }
        c.drawLine(cx - rx - dp(context, 8f), baseY, cx + rx + dp(context, 8f), baseY, paint(alpha(ink, 50), Paint.Style.STROKE, dp(context, 1f)))
        c.drawPath(path(1f), paint(alpha(ink, 70), Paint.Style.STROKE, dp(context, 3f)))
        val cur = fraction(now)
        // True only while now lies between the first and last times, inclusive.
        val started = start <= now && now <= times.last()
        // The accent overlay covers the elapsed part of the grey full arc. A cur of 0 draws none.
        if (cur > 0f) c.drawPath(path(cur), paint(theme.accent, Paint.Style.STROKE, dp(context, 3f)))
        times.forEach { t ->
            val fr = fraction(t); val done = t <= now
            c.drawCircle(x(fr), y(fr), dp(context, 5f), paint(if (done) theme.accent else ink))
            c.drawCircle(x(fr), y(fr), dp(context, 5f), paint(theme.surface, Paint.Style.STROKE, dp(context, 1.5f)))
        }
        // Outside the range, cur is clamped to an end, and the marker becomes an ink disc partly
        // covered by an offset surface disc, which leaves a crescent.
        if (started) {
            c.drawCircle(x(cur), y(cur), dp(context, 12f), paint(alpha(theme.accent, 70)))
            c.drawCircle(x(cur), y(cur), dp(context, 7.5f), paint(theme.accent))
        } else {
            c.drawCircle(x(cur), y(cur), dp(context, 7.5f), paint(ink))
            c.drawCircle(x(cur) + dp(context, 3.5f), y(cur) - dp(context, 2.5f), dp(context, 6.5f), paint(theme.surface))
        }
        return bmp
    }

    /** Athan-time arc: an upper dome with one icon dot per prayer, kept a minimum gap apart. */
    fun athanArc(context: Context, items: List<Pair<Long, Int>>, now: Long = System.currentTimeMillis()): Bitmap {
        val w = dp(context, 320f); val h = dp(context, 92f)
        val bmp = Bitmap.createBitmap(w.toInt(), h.toInt(), Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        // items must be non-empty, or first() throws. Each pair holds a time and a drawable
        // resource.
        val start = items.first().first
        val span = (items.last().first - start).coerceAtLeast(1L).toFloat()
        val positions = items.map { ((it.first - start) / span).coerceIn(0f, 1f) }.toMutableList()
        if (positions.isNotEmpty()) {
            // The two end dots are forced to 0 and 1 whatever their times.
            positions[0] = 0f
            positions[positions.lastIndex] = 1f
            val minGap = 0.145f
            // The forward pass pushes each inner dot to at least 0.145 after the one before it.
            // The backward pass then pulls dots to at least 0.145 before the next one, and wins
            // where the two conflict. Dots at 0, 0.05, 0.5, 0.95 and 1 become 0, 0.145, 0.5, 0.95,
            // 1 after the forward pass, and 0.855 replaces 0.95 after the backward pass.
            for (i in 1 until positions.lastIndex) if (positions[i] - positions[i - 1] < minGap) positions[i] = positions[i - 1] + minGap
            for (i in positions.lastIndex - 1 downTo 1) if (positions[i + 1] - positions[i] < minGap) positions[i] = positions[i + 1] - minGap
        }
        // The end of the track is computed in adjusted-position space, so now is interpolated
        // between the adjusted positions of the two items around it. Halfway between dots at 0.145
        // and 0.5 gives 0.3225. A time before the first item gives 0, one after the last gives 1,
        // and 0.5 is the fallback when no pair contains now.
        val end = when {
            items.isEmpty() || now <= items.first().first -> 0f
            now >= items.last().first -> 1f
            else -> (0 until items.lastIndex).firstNotNullOfOrNull { i ->
                val a = items[i].first
                val b = items[i + 1].first
                // Flooring b - a at 1 ms guards against two items with equal times.
                if (now in a..b) ((now - a).toFloat() / (b - a).coerceAtLeast(1L).toFloat())
                    .coerceIn(0f, 1f).times(positions[i + 1] - positions[i])
                    .plus(positions[i]) else null
            } ?: 0.5f
        }
        // Placing baseY below the bitmap at 1.08 h, with ry at 0.88 h, leaves only an upper dome
        // in view.
        val cx = w / 2f; val baseY = h * 1.08f; val rx = w / 2f - dp(context, 14f); val ry = h * 0.88f
        fun x(t: Float) = cx + rx * cos(t * Math.PI).toFloat()
        // The sine runs from 0.09 pi to 0.91 pi, which lifts the ends to about 0.83 h so they stay
        // inside the bitmap. x uses the full pi, so t = 0 is again the right end.
        fun y(t: Float) = baseY - ry * sin(t * Math.PI * 0.82 + Math.PI * 0.09).toFloat()
        // The elapsed track is a polyline in 0.005 steps, and it stays empty when end is 0.
        val track = Path().apply { moveTo(x(0f), y(0f)); var t = 0f; while (t < end) { t = (t + 0.005f).coerceAtMost(end); lineTo(x(t), y(t)) } }
        c.drawPath(track, paint(Color.WHITE, Paint.Style.STROKE, dp(context, 6.5f)))
        val guide = paint(Color.argb(90, 255, 255, 255))
        // Pale guide dots are spaced 0.028 apart along the rest of the dome, starting 0.022 past
        // the track end.
        var gt = end + 0.022f
        while (gt < 1f) { c.drawCircle(x(gt), y(gt), dp(context, 3f), guide); gt += 0.028f }
        items.forEachIndexed { i, (_, iconRes) ->
            val fraction = positions[i]
            val px = x(fraction); val py = y(fraction)
            // Blue orb, then paint the athan glyph in white over it.
            c.drawCircle(px, py, dp(context, 11f), paint(Color.parseColor("#6A97FB")))
            c.drawCircle(px, py, dp(context, 11f), paint(Color.argb(64, 255, 255, 255), Paint.Style.STROKE, dp(context, 1f)))
            // A drawable that fails to load is skipped, and mutate keeps the white tint local to
            // this copy.
            context.getDrawable(iconRes)?.mutate()?.let { icon ->
                val glyph = dp(context, 6.5f).toInt()
                icon.setBounds((px - glyph).toInt(), (py - glyph).toInt(), (px + glyph).toInt(), (py + glyph).toInt())
                icon.setTint(Color.WHITE)
                icon.draw(c)
            }
        }
        return bmp
    }

    /** Two overlapping date rings, each a number over a label, joined by a small star-and-crescent badge. */
    fun dualDateRings(context: Context, hijriDay: String, hijriMonth: String, gregorianDay: String, gregorianMonth: String, theme: Theme): Bitmap {
        val w = dp(context, 150f); val h = dp(context, 82f)
        val bmp = Bitmap.createBitmap(w.toInt(), h.toInt(), Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val r = dp(context, 30f); val cy = h * 0.50f; val cx = w * 0.50f
        // The ring centres are 46 dp apart and each radius is 30 dp, so the rings overlap by 14
        // dp. Hijri is on the right and Gregorian on the left.
        val hx = cx + dp(context, 23f); val gx = cx - dp(context, 23f)
        // The Hijri ring is drawn first, so the Gregorian ring's fill covers it where they
        // overlap.
        c.drawCircle(hx, cy, r, paint(Color.argb(220, 11, 25, 17)))
        c.drawCircle(hx, cy, r, paint(theme.accent, Paint.Style.STROKE, dp(context, 1.8f)))
        c.drawCircle(gx, cy, r, paint(Color.argb(220, 11, 25, 17)))
        c.drawCircle(gx, cy, r, paint(theme.accent, Paint.Style.STROKE, dp(context, 1.8f)))
        val lang = PrayerWidgetUpdater.lang(SabeeliWidgetKit.prefs(context))
        val uiTypeface = PrayerWidgetUpdater.uiTypeface(context, lang, true)
        // Numbers use a baseline 2 dp below the centre, so they rise above it, and labels sit 15
        // dp below the centre.
        val numPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; textSize = dp(context, 21f); typeface = uiTypeface }
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; textSize = dp(context, 9f); typeface = uiTypeface; color = alpha(theme.ink, 220) }
        // numPaint is shared, so its colour is switched before each ring's number is drawn.
        numPaint.color = Color.parseColor("#4ADE80")
        c.drawText(hijriDay, hx, cy + dp(context, 2f), numPaint)
        c.drawText(hijriMonth, hx, cy + dp(context, 15f), labelPaint)
        numPaint.color = theme.ink
        c.drawText(gregorianDay, gx, cy + dp(context, 2f), numPaint)
        c.drawText(gregorianMonth, gx, cy + dp(context, 15f), labelPaint)
        // The badge is drawn last and centred exactly on the overlap, covering both outlines
        // there.
        c.drawCircle(cx, cy, dp(context, 10f), paint(Color.parseColor("#0E2016")))
        c.drawCircle(cx, cy, dp(context, 10f), paint(theme.accent, Paint.Style.STROKE, dp(context, 1.3f)))
        // deco keeps the default typeface, unlike the date text.
        val deco = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; textSize = dp(context, 10.5f); color = theme.accent }
        c.drawText("\u262A", cx, cy + dp(context, 3.5f), deco)
        return bmp
    }

    /** Small colored prayer glyph: sun, cloud, horizon or crescent depending on the prayer key. */
    fun noorPrayerIcon(context: Context, prayer: String, sizeDp: Float = 24f): Bitmap {
        val d = dp(context, sizeDp)
        // d drives every proportion below, while the bitmap side has a 24 px floor.
        val side = d.toInt().coerceAtLeast(24)
        val bmp = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val moonPaint = paint(Color.parseColor("#FFCA3A"))
        val sunPaint = paint(Color.parseColor("#FF922B"))
        val cloudPaint = paint(Color.parseColor("#F3ECFA"))
        val horizonPaint = paint(Color.parseColor("#FFD43B"), Paint.Style.STROKE, d * 0.085f)

        // Keys match exactly and are case-sensitive, so every other value falls through to the
        // crescent.
        when (prayer) {
            "dhuhr" -> {
                val center = d * 0.46f
                drawSun(c, d, center, center, d * 0.22f)
                drawCloud(d, d, c, cloudPaint, d * 0.64f, d * 0.66f, 0.72f)
            }
            "asr" -> {
                // Asr draws a smaller, lower-left sun with a different colour and a larger cloud
                // than dhuhr.
                drawSun(c, d, d * 0.38f, d * 0.42f, d * 0.20f, Color.parseColor("#FFB703"))
                drawCloud(d, d, c, cloudPaint, d * 0.58f, d * 0.62f, 0.90f)
            }
            "maghrib" -> {
                val horizon = d * 0.66f
                // Clipping above the horizon shows only the upper half of a sun centred on the
                // line. The restore comes before the horizon lines so they are drawn in full.
                c.save(); c.clipRect(0f, 0f, d, horizon)
                c.drawCircle(d * 0.50f, horizon, d * 0.25f, sunPaint)
                c.restore()
                c.drawLine(d * 0.12f, horizon, d * 0.88f, horizon, horizonPaint)
                c.drawLine(d * 0.26f, horizon + d * 0.13f, d * 0.74f, horizon + d * 0.13f, paint(Color.argb(165, 255, 255, 255), Paint.Style.STROKE, d * 0.07f))
            }
            "fajr", "sunrise" -> {
                val horizon = d * 0.68f
                // The same clipping applies, but here the sun has rays, so only the upper rays
                // show.
                c.save(); c.clipRect(0f, 0f, d, horizon)
                drawSun(c, d, d * 0.48f, horizon, d * 0.22f)
                c.restore()
                c.drawLine(d * 0.14f, horizon, d * 0.86f, horizon, horizonPaint)
                drawCloud(d, d, c, cloudPaint, d * 0.64f, d * 0.72f, 0.72f)
            }
            else -> {
                // Crescent with a star for isha and any other key.
                val path = Path().apply {
                    // The crescent is a circle minus a circle offset up and to the right, computed
                    // with Path.op DIFFERENCE.
                    addCircle(d * 0.48f, d * 0.48f, d * 0.28f, Path.Direction.CW)
                    val hollow = Path().apply { addCircle(d * 0.62f, d * 0.40f, d * 0.24f, Path.Direction.CW) }
                    op(hollow, Path.Op.DIFFERENCE)
                }
                c.drawPath(path, moonPaint)
                // Two small dots above the crescent act as stars, one in the moon paint and one in
                // the cloud paint.
                c.drawCircle(d * 0.74f, d * 0.26f, d * 0.055f, moonPaint)
                c.drawCircle(d * 0.56f, d * 0.18f, d * 0.04f, cloudPaint)
            }
        }
        return bmp
    }

    /**
     * Draws a filled disc with evenly spaced ray lines from 0.06 d to 0.14 d beyond the radius.
     * Eight rays step 45 degrees, starting at the right. d sets ray length and stroke width, so
     * the rays scale with the icon and not with the radius.
     */
    private fun drawSun(c: Canvas, d: Float, cx: Float, cy: Float, radius: Float, color: Int = Color.parseColor("#FFCA3A"), rays: Int = 8) {
        c.drawCircle(cx, cy, radius, paint(color))
        val rayPaint = paint(color, Paint.Style.STROKE, d * 0.075f)
        for (i in 0 until rays) {
            val angle = i * 2.0 * Math.PI / rays
            val (ax, ay) = cos(angle).toFloat() to sin(angle).toFloat()
            c.drawLine(cx + ax * (radius + d * 0.06f), cy + ay * (radius + d * 0.06f), cx + ax * (radius + d * 0.14f), cy + ay * (radius + d * 0.14f), rayPaint)
        }
    }

    /**
     * Fills the union of a pill-shaped rounded rectangle and two circles above it, left and right,
     * using one paint. scale shrinks every part about (cx, cy). Width follows d and height follows
     * h, and every caller passes d for both.
     */
    private fun drawCloud(d: Float, h: Float, c: Canvas, p: Paint, cx: Float, cy: Float, scale: Float) {
        val w = d * 0.56f * scale; val ch = h * 0.24f * scale
        val path = Path().apply {
            addRoundRect(RectF(cx - w / 2, cy - ch / 2, cx + w / 2, cy + ch / 2), ch / 2, ch / 2, Path.Direction.CW)
            addCircle(cx - d * 0.10f * scale, cy - h * 0.08f * scale, d * 0.14f * scale, Path.Direction.CW)
            addCircle(cx + d * 0.08f * scale, cy - h * 0.06f * scale, d * 0.11f * scale, Path.Direction.CW)
        }
        c.drawPath(path, p)
    }
}
