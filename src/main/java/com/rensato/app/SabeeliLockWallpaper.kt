/*
 * Renders a daily verse onto a screen-sized bitmap and sets it as the lock-screen wallpaper
 * through WallpaperManager, keeping its settings in the preferences returned by
 * SabeeliWidgetKit.prefs. setEnabled, setOptions, importBackground and clearBackground write those
 * preferences and remove the stored render signature. refresh picks today's ayah and hashes every
 * input that affects the pixels. It renders and applies a new bitmap only when that hash differs
 * from the stored one or force is set. render fits the reference, Arabic text and optional meaning
 * into the chosen Position area over a photo or gradient background, and scheduleNext arms a
 * single alarm for just after the next local midnight.
 */
package com.rensato.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.hardware.display.DisplayManager
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.format.DateUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray

/**
 * Renders the day's ayah onto a bitmap and sets it as the lock-screen wallpaper,
 * refreshed by a daily alarm while the feature is enabled.
 */
object SabeeliLockWallpaper {

    /**
     * Read by isEnabled and written by setEnabled; refresh and scheduleNext do nothing while it is
     * false.
     */
    const val KEY_ENABLED = "lock_wallpaper_enabled"
    private const val KEY_POSITION = "lock_wallpaper_position"
    private const val KEY_SHOW_MEANING = "lock_wallpaper_show_meaning"
    /**
     * Holds the hash of the inputs behind the last bitmap that was applied successfully; every
     * setter removes it so the next refresh renders again.
     */
    private const val KEY_SIGNATURE = "lock_wallpaper_signature"

    private const val TAG = "SabeeliLockWallpaper"

    /**
     * Set as the action of the alarm intent in pendingIntent, so any check of the broadcast's
     * action must use this same constant.
     */
    const val ACTION_DAILY = "com.rensato.app.ACTION_LOCK_WALLPAPER_DAILY"
    /**
     * scheduleNext and cancel both build the PendingIntent with this code, action and receiver
     * class, so cancel matches the alarm that scheduleNext set.
     */
    private const val REQUEST_CODE = 7311

    /**
     * Where the text block may sit: `top`/`bottom` bound the text area as
     * fractions of the screen height.
     */
    enum class Position(val key: String, val top: Float, val bottom: Float) {
        /**
         * Fractions of the long edge: on a 2400 px tall screen, TOP spans 600 to 1488 px, which
         * gives render an editableHeight of 888 px.
         */
        TOP("top", 0.25f, 0.62f),
        CENTER("center", 0.30f, 0.72f),
        BOTTOM("bottom", 0.48f, 0.84f);

        companion object {
            /**
             * A null or unknown stored key falls back to TOP, so a missing or stale preference
             * never fails.
             */
            fun from(value: String?) = values().firstOrNull { it.key == value } ?: TOP
        }
    }

    /**
     * translation may be blank; render then leaves out the meaning layer.
     */
    data class Ayah(
        val text: String,
        val reference: String,
        val translation: String
    )

    /**
     * Lives in filesDir and is always written as JPEG by importBackground, whatever the source
     * format was.
     */
    private const val BACKGROUND_FILE = "lock_wallpaper_background.jpg"

    // Asset fonts, loaded once per process.
    private val fontCache = HashMap<String, Typeface?>()

    /**
     * Returns true only when both manager checks pass; any exception from WallpaperManager is
     * swallowed and reported as unsupported.
     */
    fun isSupported(context: Context): Boolean {
        try {
            val manager = WallpaperManager.getInstance(context)
            if (manager.isWallpaperSupported && manager.isSetWallpaperAllowed) return true
        } catch (e: Exception) {
        }
        return false
    }

    fun isEnabled(context: Context): Boolean =
        SabeeliWidgetKit.prefs(context).getBoolean(KEY_ENABLED, false)

    /**
     * The stored value is passed through Position.from, so it always resolves to a valid enum
     * constant.
     */
    fun position(context: Context): Position =
        Position.from(SabeeliWidgetKit.prefs(context).getString(KEY_POSITION, null))

    /**
     * Defaults to true when the preference has never been set.
     */
    fun showMeaning(context: Context): Boolean =
        SabeeliWidgetKit.prefs(context).getBoolean(KEY_SHOW_MEANING, true)

    fun backgroundFile(context: Context): File = File(context.filesDir, BACKGROUND_FILE)

    /**
     * A zero-length file counts as absent, the same as a missing one.
     */
    fun hasCustomBackground(context: Context): Boolean = backgroundFile(context).let {
        it.exists() && it.length() > 0
    }

    /**
     * Decodes the picked image (downsampled to about the screen size, rotated by its
     * EXIF orientation) and stores it as a JPEG background file.
     */
    fun importBackground(context: Context, uri: Uri): Boolean = runCatching {
        val (shortEdge, longEdge) = screenSize(context)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This first pass decodes bounds only and allocates no pixels; if the stream can't be
        // opened, the bounds stay non-positive and the check below returns false from
        // importBackground itself, because runCatching is inline.
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false

        // Each read reopens the URI because a consumed stream can't be rewound; with no readable
        // orientation the rotation is 0.
        val rotationDegrees = context.contentResolver.openInputStream(uri)
            ?.use { exifRotation(it) } ?: 0
        // For 90 or 270 degrees the stored pixels are turned sideways relative to the final image,
        // so the required edges swap: on a 1080x2400 screen, reqShortEdge becomes 2400 and
        // reqLongEdge becomes 1080.
        val sideways = rotationDegrees == 90 || rotationDegrees == 270
        val reqShortEdge = if (sideways) longEdge else shortEdge
        val reqLongEdge = if (sideways) shortEdge else longEdge

        // sampleSize doubles only while one more halving still leaves both dimensions at or above
        // the target. Example: a 6000x8000 image on a 1080x2400 screen gives 3000>=1080 and
        // 4000>=2400, so sampleSize becomes 2; the next test, 1500 and 2000, fails, so it stays 2.
        var sampleSize = 1
        while (
            bounds.outWidth / (sampleSize * 2) >= reqShortEdge &&
            bounds.outHeight / (sampleSize * 2) >= reqLongEdge
        ) {
            sampleSize *= 2
        }

        val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        val decoded = context.contentResolver.openInputStream(uri)
            ?.use { BitmapFactory.decodeStream(it, null, decodeOptions) } ?: return false
        val bitmap = when {
            rotationDegrees == 0 -> decoded
            else -> {
                val matrix = Matrix().apply { postRotate(rotationDegrees.toFloat()) }
                // createBitmap may hand back the same instance, so the source is recycled only
                // when a new bitmap was made.
                Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true).also {
                    if (it != decoded) decoded.recycle()
                }
            }
        }

        val target = backgroundFile(context)
        // Written to a temp file first, then moved over `target`.
        val temp = File(context.filesDir, "$BACKGROUND_FILE.tmp")
        // The bitmap is compressed at quality 92 and recycled only after compress has finished
        // writing.
        temp.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it) }
        bitmap.recycle()
        // When renameTo reports failure, the temp file is copied over target and then deleted.
        if (!temp.renameTo(target)) {
            temp.copyTo(target, overwrite = true)
            temp.delete()
        }
        // Removing the signature makes the next refresh render again even if its other inputs are
        // unchanged.
        SabeeliWidgetKit.prefs(context).edit().remove(KEY_SIGNATURE).apply()
        true
    }.getOrElse { e ->
        Log.e(TAG, "importBackground: " + e.message)
        false
    }

    /**
     * After this, render falls back to the gradient; nothing here triggers a refresh, so the
     * wallpaper changes only at the next refresh.
     */
    fun clearBackground(context: Context) {
        backgroundFile(context).delete()
        SabeeliWidgetKit.prefs(context).edit().remove(KEY_SIGNATURE).apply()
    }

    /**
     * A null argument leaves that setting untouched and the position key is normalized. When the
     * feature is enabled, refresh runs and must render because the signature was removed; when it
     * is disabled, the call returns true.
     */
    fun setOptions(context: Context, position: String?, showMeaning: Boolean?): Boolean {
        SabeeliWidgetKit.prefs(context).edit().apply {
            position?.let { putString(KEY_POSITION, Position.from(it).key) }
            showMeaning?.let { putBoolean(KEY_SHOW_MEANING, it) }
            remove(KEY_SIGNATURE)
            apply()
        }
        return if (isEnabled(context)) refresh(context) else true
    }

    fun setEnabled(context: Context, enabled: Boolean): Boolean {
        SabeeliWidgetKit.prefs(context).edit()
            .putBoolean(KEY_ENABLED, enabled)
            .remove(KEY_SIGNATURE)
            .apply()
        // apply() updates the in-memory preferences at once, so refresh already sees the new
        // enabled flag. If the forced render fails, the flag is reset and no alarm is armed.
        if (enabled) {
            if (!refresh(context, force = true)) {
                SabeeliWidgetKit.prefs(context).edit().putBoolean(KEY_ENABLED, false).apply()
                return false
            }
            scheduleNext(context)
        } else {
            // Disabling cancels the alarm and clears only the lock-screen wallpaper; a failure to
            // clear is logged but still returns true.
            cancel(context)
            try {
                WallpaperManager.getInstance(context)
                    .clear(WallpaperManager.FLAG_LOCK)
            } catch (e: Exception) {
                Log.w(TAG, "clear lock wallpaper: ${e.message}")
            }
        }
        return true
    }

    /**
     * refresh and preview both synchronize on this object, so only one render runs at a time, and
     * that also guards the unsynchronized fontCache.
     */
    @Synchronized
    fun refresh(context: Context, force: Boolean = false): Boolean {
        // Returns false without rendering when the feature is disabled or unsupported, so an alarm
        // that fires after disabling changes nothing.
        if (!isEnabled(context) || !isSupported(context)) return false
        val ayah = todayAyah(context) ?: return false
        val prefs = SabeeliWidgetKit.prefs(context)
        val (shortEdge, longEdge) = screenSize(context)

        // Covers everything that changes the pixels: the ayah fields, both options, the
        // background's lastModified (0 when the file is absent), the theme_style preference and
        // the screen size.
        val signature = listOf(
            ayah.text, ayah.reference, ayah.translation,
            position(context).key, showMeaning(context),
            backgroundFile(context).lastModified(),
            prefs.getString("theme_style", ""), shortEdge, longEdge
        ).joinToString("|").hashCode().toString()
        // An unchanged signature counts as success without rendering anything.
        if (!force && prefs.getString(KEY_SIGNATURE, null) == signature) return true

        // A failed render returns false and keeps the old signature, so the next call tries again.
        val bitmap = renderSafely(context, ayah, shortEdge, longEdge) ?: return false
        return try {
            // setBitmap returns a nonzero id on success, so 0 is treated as failure. The signature
            // is stored only on success, and the finally block recycles the bitmap on every path.
            val applied = WallpaperManager.getInstance(context).setBitmap(
                bitmap, null, true, WallpaperManager.FLAG_LOCK
            ) != 0
            if (applied) prefs.edit().putString(KEY_SIGNATURE, signature).apply()
            applied
        } catch (e: Exception) {
            Log.e(TAG, "setBitmap: ${e.message}")
            false
        } finally {
            bitmap.recycle()
        }
    }

    /**
     * Tries ARGB_8888 (4 bytes per pixel) first. OutOfMemoryError is not an Exception, so it needs
     * its own catch, which retries once in RGB_565 (2 bytes per pixel). Any other exception gives
     * null.
     */
    private fun renderSafely(context: Context, ayah: Ayah, shortEdge: Int, longEdge: Int): Bitmap? {
        return try {
            render(context, ayah, shortEdge, longEdge, Bitmap.Config.ARGB_8888)
        } catch (e: OutOfMemoryError) {
            runCatching { render(context, ayah, shortEdge, longEdge, Bitmap.Config.RGB_565) }
                .onFailure { Log.e(TAG, "render (low memory): " + it.message) }
                .getOrNull()
        } catch (e: Exception) {
            Log.e(TAG, "render: " + e.message)
            null
        }
    }

    private fun render(
        context: Context,
        ayah: Ayah,
        shortEdge: Int,
        longEdge: Int,
        config: Bitmap.Config
    ): Bitmap {
        val bitmap = Bitmap.createBitmap(shortEdge, longEdge, config)
        val canvas = Canvas(bitmap)
        val prefs = SabeeliWidgetKit.prefs(context)
        val theme = SabeeliWidgetKit.theme(prefs)
        // The background is drawn first so the band and the text are painted on top of it.
        val hasPhoto = drawBackground(context, canvas, shortEdge, longEdge, theme)
        val position = position(context)

        // null when the user turned the meaning off or the ayah has no translation; buildBlock
        // then builds no meaning layout.
        val meaningText = if (!showMeaning(context) || ayah.translation.isBlank()) null else ayah.translation

        // CENTER on a 2400 px long edge gives editTop 720 and editableHeight 0.42*2400 = 1008 px.
        val editTop = position.top * longEdge
        val editableHeight = (position.bottom - position.top) * longEdge
        // On a 1080 px wide screen maxWidth is 928, leaving the 76 px side margin that x computes
        // below.
        val maxWidth = (shortEdge * 0.86f).toInt()
        val lang = PrayerWidgetUpdater.lang(prefs)
        // Falls back to the bold system serif when the asset font can't be loaded.
        val amiri = assetFont(context, "Amiri-Bold.ttf") ?: Typeface.create(Typeface.SERIF, Typeface.BOLD)
        val refFont = PrayerWidgetUpdater.uiTypeface(context, lang, true)
        val uiFont = PrayerWidgetUpdater.uiTypeface(context, lang, false)
        // The blur grows with width: 6.48 px on a 1080 px wide screen.
        val shadowBlur = shortEdge * 0.006f

        // Text sizes and the gap between layers all scale with textScale.
        fun buildAt(textScale: Float, includeMeaning: Boolean) = buildBlock(
            ayah, shortEdge, refFont, theme, amiri, meaningText, uiFont, shadowBlur, maxWidth, textScale,
            includeMeaning
        )

        // Shrink step by step; if the block still doesn't fit with the meaning,
        // drop the meaning and shrink again from full size.
        var scale = 1f
        // Scale steps through 1, 0.94, 0.88 and so on down to about 0.58, the first value not
        // above 0.62. If the smallest block is still too tall, it is kept as it is.
        var block = buildAt(scale, true)
        while (block.height > editableHeight && scale > 0.62f) {
            scale -= 0.06f
            block = buildAt(scale, true)
        }
        // The second pass runs only when a meaning layer was built, and it starts again from full
        // size without that layer.
        if (block.height > editableHeight && block.meaningLayout != null) {
            scale = 1f
            block = buildAt(scale, false)
            while (block.height > editableHeight && scale > 0.62f) {
                scale -= 0.06f
                block = buildAt(scale, false)
            }
        }

        val blockHeight = block.height
        // Example: BOTTOM on 2400 px gives an area from 1152 to 2016, so a 500 px block starts at
        // 1516. The floor of 5% of the long edge (120 px here) applies when a tall block pushes
        // the top upward.
        val top = when (position) {
            Position.TOP -> editTop
            Position.CENTER -> editTop + (editableHeight - blockHeight) / 2f
            Position.BOTTOM -> editTop + editableHeight - blockHeight
        }.coerceAtLeast(longEdge * 0.05f)

        // Dark translucent band behind the text, fading out at both ends;
        // stronger over a photo than over the gradient fallback.
        val bleed = shortEdge * 0.16f
        // The band reaches bleed pixels above and below the block (172.8 px at 1080 wide) and is
        // fully dark only between 30% and 70% of its height.
        val bandTop = top - bleed
        val bandBottom = top + blockHeight + bleed
        val bandAlpha = if (hasPhoto) 150 else 70
        val band = Paint().apply {
            shader = LinearGradient(
                0f, bandTop, 0f, bandBottom,
                intArrayOf(Color.TRANSPARENT, Color.argb(bandAlpha, 0, 0, 0), Color.argb(bandAlpha, 0, 0, 0), Color.TRANSPARENT),
                floatArrayOf(0f, 0.3f, 0.7f, 1f),
                Shader.TileMode.CLAMP
            )
        }
        canvas.drawRect(0f, bandTop, shortEdge.toFloat(), bandBottom, band)

        // The drawing order must match RenderBlock.height: reference, gap, Arabic, then the
        // divider and meaning, which take two gaps.
        var y = top
        val x = (shortEdge - maxWidth) / 2f
        y = drawLayout(canvas, x, y, block.reference)
        y += block.gap
        y = drawLayout(canvas, x, y, block.arabic)
        block.meaningLayout?.let { meaningLayout ->
            val dividerY = y + block.gap
            val cx = shortEdge / 2f
            // On a 1080 px wide screen the divider is 108 px wide and 4.32 px tall, with ends
            // rounded by halfH.
            val halfW = shortEdge * 0.10f / 2f
            val halfH = shortEdge * 0.002f
            val dividerRect = RectF(cx - halfW, dividerY - halfH, cx + halfW, dividerY + halfH)
            canvas.drawRoundRect(dividerRect, halfH, halfH, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = theme.accent
                alpha = 200
            })
            // Advancing by two gaps puts the divider exactly midway between the Arabic text and
            // the meaning.
            y += block.gap * 2
            drawLayout(canvas, x, y, meaningLayout)
        }
        return bitmap
    }

    /**
     * Holds one layout attempt; render compares its height with the area to decide whether to
     * shrink the text.
     */
    private class RenderBlock(
        val reference: StaticLayout,
        val arabic: StaticLayout,
        val meaningLayout: StaticLayout?,
        val gap: Float
    ) {
        /**
         * A null meaning contributes 0 to the height, and so does its divider space.
         */
        val height: Float
            get() = reference.height.toFloat() + gap + arabic.height + dividerSpace +
                (meaningLayout?.height ?: 0)

        val dividerSpace: Float
            get() = if (meaningLayout != null) gap * 2 else 0f
    }

    /**
     * Sizes are fractions of the width times scale: at 1080 px and scale 1, the reference is 36.72
     * px, the Arabic 73.44 px, the meaning 42.12 px and the gap 30.24 px.
     */
    private fun buildBlock(
        ayah: Ayah,
        shortEdge: Int,
        refFont: Typeface,
        theme: SabeeliWidgetKit.Theme,
        amiri: Typeface,
        meaningText: String?,
        uiFont: Typeface,
        shadowBlur: Float,
        maxWidth: Int,
        scale: Float,
        includeMeaning: Boolean
    ): RenderBlock {
        val reference = makeLayout(
            maxWidth, ayah.reference,
            makePaint(shadowBlur, shortEdge * 0.034f * scale, refFont, theme.accent),
            lineSpacing = 1f
        )
        val arabic = makeLayout(
            maxWidth, ayah.text,
            makePaint(shadowBlur, shortEdge * 0.068f * scale, amiri, Color.WHITE),
            lineSpacing = 1.25f
        )
        val meaning = if (includeMeaning && meaningText != null) makeLayout(
            maxWidth, meaningText,
            makePaint(shadowBlur, shortEdge * 0.039f * scale, uiFont, Color.argb(235, 255, 255, 255)),
            lineSpacing = 1.15f
        ) else null
        return RenderBlock(reference, arabic, meaning, shortEdge * 0.028f * scale)
    }

    /**
     * StaticLayout draws from its own origin, so the canvas is translated and restored; the return
     * value is the layout's bottom edge, used as the next y.
     */
    private fun drawLayout(canvas: Canvas, x: Float, y: Float, layout: StaticLayout): Float {
        canvas.save()
        canvas.translate(x, y)
        layout.draw(canvas)
        canvas.restore()
        return y + layout.height
    }

    /**
     * Draws the photo (or a theme-colored gradient fallback) across the
     * whole rect and returns whether an actual photo was drawn.
     */
    private fun drawBackground(
        context: Context,
        canvas: Canvas,
        width: Int,
        height: Int,
        theme: SabeeliWidgetKit.Theme
    ): Boolean {
        val file = backgroundFile(context)
        val widthF = width.toFloat()
        val heightF = height.toFloat()
        if (file.exists()) {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            var sample = 1
            // Halves only while both dimensions stay at or above the target, so the photo is never
            // decoded smaller than the canvas.
            while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) {
                sample *= 2
            }
            val options = BitmapFactory.Options().apply { inSampleSize = sample }
            val photo = BitmapFactory.decodeFile(file.absolutePath, options)
            if (photo != null && photo.width > 0 && photo.height > 0) {
                // The larger ratio makes the photo cover the canvas and center-crops the rest.
                // Example: a 1200x1600 photo on 1080x2400 gives a scale of max(0.9, 1.5) = 1.5 and
                // a source crop 720x1600 starting at x = 240.
                val scale = max(widthF / photo.width, heightF / photo.height)
                val srcWidth = min(photo.width, (widthF / scale).toInt())
                val srcHeight = min(photo.height, (heightF / scale).toInt())
                val srcLeft = (photo.width - srcWidth) / 2
                val srcTop = (photo.height - srcHeight) / 2
                canvas.drawBitmap(
                    photo,
                    Rect(srcLeft, srcTop, srcLeft + srcWidth, srcTop + srcHeight),
                    Rect(0, 0, width, height),
                    Paint(Paint.FILTER_BITMAP_FLAG)
                )
                photo.recycle()
                return true
            }
            // The file can't be decoded: drop it.
            file.delete()
        }
        // Fallback: vertical gradient from the lightened theme surface to black.
        val bgPaint = Paint().apply {
            // Color stops at the top, at 60% of the height and at the bottom; the same
            // theme.surface always gives the same gradient.
            shader = LinearGradient(
                0f, 0f, 0f, heightF,
                intArrayOf(lighten(theme.surface), theme.surface, Color.BLACK),
                floatArrayOf(0f, 0.6f, 1f),
                Shader.TileMode.CLAMP
            )
        }
        canvas.drawRect(0f, 0f, widthF, heightF, bgPaint)
        return false
    }

    /**
     * Adds 40 to each channel, capped at 255, and drops alpha: (230,100,20) becomes an opaque
     * (255,140,60).
     */
    private fun lighten(color: Int): Int = Color.rgb(
        min(255, Color.red(color) + 40),
        min(255, Color.green(color) + 40),
        min(255, Color.blue(color) + 40)
    )

    private fun exifRotation(stream: InputStream): Int {
        val orientation = try {
            ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (e: Exception) {
            return 0
        }
        // Only the ORIENTATION_ROTATE_* values are pure rotations. Mirrored and unknown values, and
        // an unreadable stream, all give 0.
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }

    /**
     * getOrPut recomputes when the stored value is null, so a font that failed to load is tried
     * again on each call, while a loaded one is reused.
     */
    private fun assetFont(context: Context, name: String): Typeface? = fontCache.getOrPut(name) {
        try {
            Typeface.createFromAsset(context.assets, "flutter_assets/assets/fonts/$name")
        } catch (e: Exception) {
            null
        }
    }

    /** Anti-aliased text paint with a soft drop shadow. */
    private fun makePaint(shadowBlur: Float, textSize: Float, typeface: Typeface, color: Int): TextPaint {
        // The shadow falls downward by 40% of the blur, in black at alpha 150.
        return TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            this.textSize = textSize
            this.typeface = typeface
            setShadowLayer(shadowBlur, 0f, shadowBlur * 0.4f, Color.argb(150, 0, 0, 0))
        }
    }

    private fun makeLayout(
        width: Int,
        text: String,
        paint: TextPaint,
        lineSpacing: Float
    ): StaticLayout {
        // Lines are centered and spaced by a multiplier with no added spacing; includePad adds top
        // and bottom padding, which counts in the layout's height.
        return StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setLineSpacing(0f, lineSpacing)
            .setIncludePad(true)
            .build()
    }

    /** Real size of the default display as (short edge, long edge) in pixels. */
    private fun screenSize(context: Context): Pair<Int, Int> {
        // Real metrics include the system bars. When the call throws or returns zero, the app's
        // resource metrics are used instead.
        val metrics = DisplayMetrics()
        try {
            (context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)
                .getDisplay(Display.DEFAULT_DISPLAY)?.getRealMetrics(metrics)
        } catch (e: Exception) {
        }
        val width = metrics.widthPixels.takeIf { it > 0 } ?: context.resources.displayMetrics.widthPixels
        val height = metrics.heightPixels.takeIf { it > 0 } ?: context.resources.displayMetrics.heightPixels
        // Sorting the edges yields a portrait size even while the device is in landscape.
        return min(width, height) to max(width, height)
    }

    /**
     * Renders today's wallpaper as PNG bytes at the given width (clamped to
     * 120..720), keeping the screen's aspect ratio.
     */
    @Synchronized
    fun preview(context: Context, maxWidth: Int): ByteArray? {
        val ayah = todayAyah(context) ?: return null
        val (shortEdge, longEdge) = screenSize(context)
        // Example: on a 1080x2400 screen, maxWidth 360 gives a target of 360x800.
        val targetWidth = maxWidth.coerceIn(120, 720)
        val targetHeight = (targetWidth * longEdge.toFloat() / shortEdge).toInt()
        // Preview ignores the enabled flag and leaves the wallpaper and the signature untouched.
        val bitmap = renderSafely(context, ayah, targetWidth, targetHeight) ?: return null
        return try {
            // PNG is lossless, so the quality argument has no effect.
            ByteArrayOutputStream().use { stream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                stream.toByteArray()
            }
        } finally {
            bitmap.recycle()
        }
    }

    /**
     * Today's ayah from the saved rotation (`quran_ayat_rotation`, shifted by
     * `quran_ayah_offset`), indexed by the local calendar day; otherwise the
     * widget's cached verse.
     */
    fun todayAyah(context: Context): Ayah? {
        val prefs = SabeeliWidgetKit.prefs(context)
        val rotationJson = prefs.getString("quran_ayat_rotation", null)
        if (!rotationJson.isNullOrBlank()) {
            try {
                val rotation = JSONArray(rotationJson)
                val count = rotation.length()
                if (count > 0) {
                    val offset = SabeeliWidgetKit.int(prefs, "quran_ayah_offset", 0)
                    val epochDay = dayNumber()
                    // The double modulo keeps idx in 0 until count even when offset is negative:
                    // day 2 with offset -5 and count 7 gives -3 % 7 = -3, then (-3 + 7) % 7 = 4.
                    val idx = (((epochDay + offset.toLong()) % count) + count) % count
                    // A non-object entry or invalid JSON throws, which is logged before falling
                    // through to the cached verse.
                    val item = rotation.getJSONObject(idx.toInt())
                    val text = item.optString("text")
                    if (text.isNotBlank()) {
                        return Ayah(text, item.optString("ref"), item.optString("meaning"))
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "rotation parse: " + e.message)
            }
        }
        // Fall back to the widget's cached verse.
        val fallbackText = SabeeliWidgetKit.string(prefs, "quran_verse_text")
        // With neither a usable rotation entry nor a cached verse the result is null, and both
        // refresh and preview then fail.
        if (fallbackText.isBlank()) return null
        return Ayah(
            fallbackText,
            SabeeliWidgetKit.string(prefs, "quran_ayah_display"),
            SabeeliWidgetKit.string(prefs, "quran_verse_translation")
        )
    }

    /**
     * The local date is rebuilt as midnight UTC, so dividing by DAY_IN_MILLIS is exact and no zone
     * offset moves the day boundary. The number changes at local midnight, and 1 Jan 1970 gives 0.
     */
    private fun dayNumber(calendar: Calendar = Calendar.getInstance()): Long {
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // clear() zeroes the time fields, so the day after the epoch yields exactly 86,400,000 ms,
        // which gives 1.
        utc.clear()
        utc.set(
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        return utc.timeInMillis / DateUtils.DAY_IN_MILLIS
    }

    /**
     * The same request code, receiver class and action identify the same PendingIntent each time;
     * FLAG_UPDATE_CURRENT reuses it instead of creating a second one.
     */
    private fun pendingIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context, REQUEST_CODE,
        Intent(context, LockWallpaperReceiver::class.java).setAction(ACTION_DAILY),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    /**
     * Always targets 00:01 on the next calendar day: a call at 22:30 fires at 00:01 that night,
     * and a call at 00:00:30 fires a full day later. Only one alarm is set here; nothing in this
     * code repeats it.
     */
    fun scheduleNext(context: Context) {
        if (!isEnabled(context)) return
        val next = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 1)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // AlarmManager.RTC does not wake the device, so the alarm is delivered at the next wake-up
        // after the set time.
        try {
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(
                AlarmManager.RTC, next.timeInMillis, pendingIntent(context)
            )
        } catch (e: Exception) {
            Log.e(TAG, "scheduleNext: " + e.message)
        }
    }

    /**
     * Any failure to cancel is ignored, so disabling still proceeds.
     */
    private fun cancel(context: Context) {
        try {
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pendingIntent(context))
        } catch (e: Exception) {
        }
    }

    /**
     * Matches fixed substrings against the lowercased manufacturer and brand; a single match
     * anywhere in either one returns true.
     */
    fun needsVendorHint(): Boolean {
        val vendor = "${Build.MANUFACTURER} ${Build.BRAND}".lowercase()
        return listOf("xiaomi", "redmi", "poco", "oppo", "realme", "vivo", "oneplus", "huawei", "honor")
            .any { vendor.contains(it) }
    }

    /**
     * todayAyah runs twice, and each call re-reads the preferences and re-parses the rotation.
     * hasMeaning is false when there is no ayah at all.
     */
    fun status(context: Context): Map<String, Any?> = mapOf(
        "supported" to isSupported(context),
        "enabled" to isEnabled(context),
        "customBackground" to hasCustomBackground(context),
        "position" to position(context).key,
        "showMeaning" to showMeaning(context),
        "hasMeaning" to !todayAyah(context)?.translation.isNullOrBlank(),
        "hasAyah" to (todayAyah(context) != null),
        "vendorHint" to needsVendorHint()
    )
}
