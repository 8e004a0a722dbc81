/*
 * Maps style ids to colour palettes and paints the parts of a banner as bitmaps: card background,
 * pill, linear progress track and circular progress ring. A caller turns a raw string into a
 * StyleId with StyleId.from, gets its Palette from palette, then passes that palette or its
 * colours to the render helpers. Every helper allocates a new ARGB_8888 bitmap per call and sizes
 * it in dp through the display density, with a pixel minimum on each side. The object keeps no
 * mutable state.
 */
package com.rensato.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader

object SabeeliLiveBannerCanvas {

    // =========================================================================
    // Style registry
    // =========================================================================

    enum class StyleId(val id: String) {
        /**
         * The id strings are what StyleId.from matches against, so a renamed id no longer resolves
         * and falls back to SANCTUARY_GLASS.
         */
        SANCTUARY_GLASS("sanctuaryGlass"),
        FARD_STRIP("fardStrip"),
        IQAMA_READY("iqamaReady"),
        SUNNAH_COMPANION("sunnahCompanion"),
        DHIKR_PULSE("dhikrPulse"),
        NOOR_IVORY("noorIvory");

        companion object {
            /**
             * Null or unknown input yields SANCTUARY_GLASS rather than failing, and the match is
             * exact and case-sensitive.
             */
            fun from(raw: String?): StyleId =
                values().firstOrNull { it.id == raw } ?: SANCTUARY_GLASS
        }
    }

    // =========================================================================
    // Color palettes
    // =========================================================================

    data class Palette(
        val style: StyleId,
        val bgTop: Int,
        val bgBottom: Int,
        val accent: Int,
        val secondaryAccent: Int,
        val primaryInk: Int,
        val secondaryInk: Int,
        val border: Int,
        val pillFill: Int,
        val trackFill: Int,
        val isLight: Boolean
    )

    /**
     * NOOR_IVORY is the only palette with isLight true; the other five are dark and share the same
     * pillFill and trackFill values. Eight-digit hex values carry alpha first, so values such as
     * border and secondaryInk are translucent.
     */
    fun palette(style: StyleId): Palette = when (style) {
        StyleId.SANCTUARY_GLASS -> Palette(
            style = style,
            bgTop = Color.parseColor("#0B1118"),
            bgBottom = Color.parseColor("#131D29"),
            accent = Color.parseColor("#F5D08A"),
            secondaryAccent = Color.parseColor("#93C5FD"),
            primaryInk = Color.WHITE,
            secondaryInk = Color.parseColor("#B8FFFFFF"),
            border = Color.parseColor("#3DFFFFFF"),
            pillFill = Color.parseColor("#18FFFFFF"),
            trackFill = Color.parseColor("#24FFFFFF"),
            isLight = false
        )
        StyleId.FARD_STRIP -> Palette(
            style = style,
            bgTop = Color.parseColor("#062920"),
            bgBottom = Color.parseColor("#0B3B2E"),
            accent = Color.parseColor("#6EE7B7"),
            secondaryAccent = Color.parseColor("#FDE68A"),
            primaryInk = Color.WHITE,
            secondaryInk = Color.parseColor("#BDFFFFFF"),
            border = Color.parseColor("#4A6EE7B7"),
            pillFill = Color.parseColor("#18FFFFFF"),
            trackFill = Color.parseColor("#24FFFFFF"),
            isLight = false
        )
        StyleId.IQAMA_READY -> Palette(
            style = style,
            bgTop = Color.parseColor("#0B1528"),
            bgBottom = Color.parseColor("#162747"),
            accent = Color.parseColor("#7DD3FC"),
            secondaryAccent = Color.parseColor("#FBBF24"),
            primaryInk = Color.WHITE,
            secondaryInk = Color.parseColor("#BDFFFFFF"),
            border = Color.parseColor("#4A7DD3FC"),
            pillFill = Color.parseColor("#18FFFFFF"),
            trackFill = Color.parseColor("#24FFFFFF"),
            isLight = false
        )
        StyleId.SUNNAH_COMPANION -> Palette(
            style = style,
            bgTop = Color.parseColor("#1C1410"),
            bgBottom = Color.parseColor("#2B1D14"),
            accent = Color.parseColor("#FBBF24"),
            secondaryAccent = Color.parseColor("#FDE68A"),
            primaryInk = Color.WHITE,
            secondaryInk = Color.parseColor("#C2FFFFFF"),
            border = Color.parseColor("#4AFBBF24"),
            pillFill = Color.parseColor("#18FFFFFF"),
            trackFill = Color.parseColor("#24FFFFFF"),
            isLight = false
        )
        StyleId.DHIKR_PULSE -> Palette(
            style = style,
            bgTop = Color.parseColor("#1F0E1C"),
            bgBottom = Color.parseColor("#31152B"),
            accent = Color.parseColor("#F9A8D4"),
            secondaryAccent = Color.parseColor("#FDE68A"),
            primaryInk = Color.WHITE,
            secondaryInk = Color.parseColor("#C2FFFFFF"),
            border = Color.parseColor("#4AF9A8D4"),
            pillFill = Color.parseColor("#18FFFFFF"),
            trackFill = Color.parseColor("#24FFFFFF"),
            isLight = false
        )
        StyleId.NOOR_IVORY -> Palette(
            style = style,
            bgTop = Color.parseColor("#F7F3EA"),
            bgBottom = Color.parseColor("#EDE5D5"),
            accent = Color.parseColor("#0F5132"),
            secondaryAccent = Color.parseColor("#B45309"),
            primaryInk = Color.parseColor("#14211D"),
            secondaryInk = Color.parseColor("#475550"),
            border = Color.parseColor("#3D0F5132"),
            pillFill = Color.parseColor("#140F5132"),
            trackFill = Color.parseColor("#240F5132"),
            isLight = true
        )
    }

    // =========================================================================
    // Render helpers — return Bitmap
    // =========================================================================

    fun cardBackground(context: Context, palette: Palette, heightDp: Float, cornerDp: Float = 16f): Bitmap {
        // The width is always 360dp and only the height follows the argument. For example, at
        // density 2 with heightDp 64 the bitmap is 720 by 128 pixels.
        val w = dp(context, 360f).toInt().coerceAtLeast(180)
        val h = dp(context, heightDp).toInt().coerceAtLeast(40)

        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // The 1dp inset keeps the anti-aliased border stroke inside the bitmap instead of being
        // clipped at its edges.
        val inset = dp(context, 1f)
        val rect = RectF(inset, inset, w - inset, h - inset)
        val radius = dp(context, cornerDp)

        // Base gradient
        val gradPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(0f, 0f, w.toFloat(), h.toFloat(), palette.bgTop, palette.bgBottom, Shader.TileMode.CLAMP)
        }
        canvas.drawRoundRect(rect, radius, radius, gradPaint)

        // Top sheen
        val sheenPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The sheen fades from translucent white to transparent over the top 45 percent of the
            // height. CLAMP keeps the rest transparent, and light palettes get a stronger sheen
            // (alpha 38 against 20).
            shader = LinearGradient(
                0f, 0f, 0f, h * 0.45f,
                Color.argb(if (palette.isLight) 38 else 20, 255, 255, 255),
                Color.TRANSPARENT,
                Shader.TileMode.CLAMP
            )
        }
        canvas.drawRoundRect(rect, radius, radius, sheenPaint)

        // Border
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = dp(context, 1f)
            color = palette.border
        }
        // The border is drawn last so that it sits over both fills.
        canvas.drawRoundRect(rect, radius, radius, borderPaint)
        return bmp
    }

    fun pillBackground(context: Context, fill: Int, border: Int, radiusDp: Float = 10f): Bitmap {
        // Pills are a fixed 140 by 26 dp; the radius argument changes only the corner rounding.
        val w = dp(context, 140f).toInt().coerceAtLeast(60)
        val h = dp(context, 26f).toInt().coerceAtLeast(24)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val inset = dp(context, 0.8f)
        val rect = RectF(inset, inset, w - inset, h - inset)
        val radius = dp(context, radiusDp)

        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = fill }
        canvas.drawRoundRect(rect, radius, radius, fillPaint)

        // A fully transparent border colour skips the stroke entirely.
        if (Color.alpha(border) > 0) {
            val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = dp(context, 0.8f)
                color = border
            }
            canvas.drawRoundRect(rect, radius, radius, strokePaint)
        }
        return bmp
    }

    fun progressTrack(context: Context, palette: Palette, progress: Float, rtl: Boolean): Bitmap {
        val w = dp(context, 320f).toInt().coerceAtLeast(120)
        val h = dp(context, 4f).toInt().coerceAtLeast(4)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // A radius of half the height turns the track and the fill into capsules with round ends.
        val radius = h / 2f
        val trackLeft = 0f
        val trackTop = 0f
        val trackRight = w.toFloat()
        val trackBottom = h.toFloat()

        // Track background
        val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = palette.trackFill }
        canvas.drawRoundRect(RectF(trackLeft, trackTop, trackRight, trackBottom), radius, radius, trackPaint)

        // Progress fill, never narrower than the track height
        val fillWidth = (w.toFloat() * progress.coerceIn(0.03f, 1f)).coerceAtLeast(h.toFloat())
        // In right-to-left layouts the fill grows from the right edge; otherwise it grows from the
        // left.
        val fillRect = if (rtl) {
            RectF(trackRight - fillWidth, trackTop, trackRight, trackBottom)
        } else {
            RectF(trackLeft, trackTop, fillWidth, trackBottom)
        }
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = palette.accent }
        canvas.drawRoundRect(fillRect, radius, radius, fillPaint)
        return bmp
    }

    fun jewelryRing(context: Context, palette: Palette, progress: Float): Bitmap {
        // The same 38dp square holds the ring, its track and the centre dot.
        val size = dp(context, 38f).toInt().coerceAtLeast(36)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        val strokeW = dp(context, 3.2f)
        // Insetting by half the stroke width plus 1.5dp keeps the whole stroke and its round caps
        // inside the square.
        val inset = dp(context, 1.5f) + strokeW / 2f
        val oval = RectF(inset, inset, size - inset, size - inset)

        // Track
        val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = strokeW
            strokeCap = Paint.Cap.ROUND
            color = palette.trackFill
        }
        canvas.drawOval(oval, trackPaint)

        // Progress arc
        val sweep = 360f * progress.coerceIn(0.05f, 1f)
        val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = strokeW
            strokeCap = Paint.Cap.ROUND
            color = palette.accent
        }
        // The arc starts at -90 degrees, the top of the ring, and runs clockwise. Passing false
        // draws only the stroke, not a wedge to the centre.
        canvas.drawArc(oval, -90f, sweep, false, arcPaint)

        // Center dot
        val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = palette.secondaryAccent }
        canvas.drawCircle(size / 2f, size / 2f, dp(context, 4f), dotPaint)
        return bmp
    }

    private fun dp(context: Context, value: Float): Float {
        // Converts dp to pixels. For example, 4dp at density 3 is 12 px.
        return value * context.resources.displayMetrics.density
    }
}
