/*
 * Renders PNG artwork on demand for content URIs and serves it as read-only file descriptors.
 * openFile takes the kind and key from the URI path, cleans both for use in a file name, and
 * renders a bitmap only when no non-empty cached file exists. It then writes that bitmap to the
 * cache directory and opens the file. The companion builders produce the URIs that openFile
 * parses. Both render methods draw onto a fresh ARGB bitmap and tint a vector drawable with
 * SRC_IN, so only the glyph's shape keeps the chosen colour.
 */
package com.rensato.app

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.Shader
import android.net.Uri
import android.os.ParcelFileDescriptor

import java.io.File

/**
 * Serves generated PNG artwork for the car UI:
 *
 *  • Category badges: a 256×256 dark-green rounded square with a subtle
 *    gold-tinted stroke and the category's vector drawable tinted gold.
 *  • Tab icons: a 96×96 white-tinted vector drawable.
 *
 * Results are cached on disk under
 *   `<cache>/car_artwork_v1/<kind>_<key>.png`
 * so each one is only rendered once.
 */
class SabeeliCarArtworkProvider : ContentProvider() {

    /**
     * Nothing is set up here; all work happens lazily in openFile, which gets the context when it
     * runs.
     */
    override fun onCreate(): Boolean = true

    /**
     * Rows are never returned; artwork is reachable only through openFile.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? = null

    /**
     * Every URI reports PNG, whatever its path, which matches what openFile writes.
     */
    override fun getType(uri: Uri): String? = "image/png"

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = 0

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val ctx = context ?: return null
        val segments = uri.pathSegments
        if (segments.size < 2) return null
        // The kind is cleaned as the key is below, so the file stays in the cache folder.
        val kind = segments[0].replace(UNSAFE_CHARS, "_") // "badge" | "tab" | "icon"
        // Each character outside letters, digits, underscore and hyphen becomes "_", so "night
        // adhkar" turns into "night_adhkar" both in the file name and in the drawable lookup.
        val safeKey = segments[1].replace(UNSAFE_CHARS, "_")
        val dir = File(ctx.cacheDir, "car_artwork_v1").apply { mkdirs() }
        val file = File(dir, "${kind}_$safeKey.png")
        // A zero-length file is treated as missing, so an earlier write that left an empty file
        // gets rendered again.
        if (!file.exists() || file.length() == 0L) {
            // Only "tab" picks the tab renderer; "badge", "icon" and any other kind all render a
            // category badge.
            val bmp: Bitmap = when (kind) {
                "tab" -> renderTabVector(ctx, safeKey)
                else -> renderCategoryBadge(ctx, safeKey)
            }
            try {
                file.outputStream().use { out ->
                    bmp.compress(Bitmap.CompressFormat.PNG, 95, out)
                }
            } finally {
                // Recycling in finally frees the pixel memory even if the PNG write throws; the
                // descriptor below reads the file, not the bitmap.
                bmp.recycle()
            }
        }
        // The requested mode is ignored; callers always get a read-only descriptor.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    private fun renderCategoryBadge(ctx: Context, key: String): Bitmap {
        val size = 256
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        // Content categories get a lighter forest gradient with a pale-gold
        // glyph; all others get a deeper green gradient with a gold glyph.
        val isContent = key in setOf(
            "adhkar", "audiobook", "audiobooks",
            "radio", "prayer", "reciter", "mutun",
            "favorite", "favorites", "travel_dua",
            "drive", "drives", "dhikr_loop", "timer", "juz",
        )
        // The gradient runs diagonally from the top-left corner (0,0) to the bottom-right corner
        // (256,256), with CLAMP holding the end colours.
        val topColor = Color.parseColor(if (isContent) "#1D3B2A" else "#072E1E")
        val bottomColor = Color.parseColor(if (isContent) "#0B2016" else "#0E5A3A")
        val glyphColor = Color.parseColor(if (isContent) "#E5C888" else "#D4AF37")

        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                0f, 0f, size.toFloat(), size.toFloat(),
                intArrayOf(topColor, bottomColor), null, Shader.TileMode.CLAMP,
            )
        }
        val radius = 44f
        canvas.drawRoundRect(
            RectF(0f, 0f, size.toFloat(), size.toFloat()),
            radius, radius, bgPaint,
        )

        // Subtle gold rim so the card stands out against the dark car theme.
        val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = Color.parseColor("#55C5A059")
            strokeWidth = 4f
        }
        // The 14px inset and smaller 32px corner radius keep the 4px rim inside the 44px-rounded
        // background.
        val inset = 14f
        canvas.drawRoundRect(
            RectF(inset, inset, size - inset, size - inset),
            32f, 32f, rim,
        )

        // Draw the vector glyph centred in a 120×120 box.
        val drawableRes = when (key) {
            "quran", "tafsir", "mutun", "juz" -> R.drawable.ic_car_tab_quran
            "adhkar", "night_adhkar", "after_prayer", "rain_dua",
            "traffic_calm", "dhikr_loop", "ruqyah" -> R.drawable.ic_car_tab_adhkar
            "prayer" -> R.drawable.ic_mosque
            "radio", "podcast", "podcasts", "library",
            "audiobooks", "audiobook", "offline" -> R.drawable.ic_car_tab_library
            "drive", "travel_dua", "drives" -> R.drawable.ic_car_drive
            "timer" -> R.drawable.ic_car_timer
            "favorites", "favorite" -> R.drawable.ic_car_favorite_filled
            "home" -> R.drawable.ic_car_tab_home
            else -> R.drawable.ic_stat_playback
        }
        // If the drawable cannot be loaded, the badge is returned with its background and rim
        // only.
        val vector = ctx.getDrawable(drawableRes)?.mutate() ?: return bmp
        vector.colorFilter = PorterDuffColorFilter(glyphColor, PorterDuff.Mode.SRC_IN)
        // A 120px box from 68 to 188 is centred because (256 − 120) / 2 = 68.
        vector.setBounds(68, 68, 188, 188)
        vector.draw(canvas)

        return bmp
    }

    private fun renderTabVector(ctx: Context, key: String): Bitmap {
        val drawableRes = when (key) {
            "quran" -> R.drawable.ic_car_tab_quran
            "adhkar" -> R.drawable.ic_car_tab_adhkar
            "library" -> R.drawable.ic_car_tab_library
            "home" -> R.drawable.ic_car_tab_home
            else -> R.drawable.ic_stat_playback
        }
        val size = 96
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val vector = ctx.getDrawable(drawableRes)?.mutate() ?: return bmp
        vector.colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        // A 12px margin on each side leaves a 72×72 glyph centred in the 96px bitmap.
        vector.setBounds(12, 12, size - 12, size - 12)
        vector.draw(canvas)
        return bmp
    }

    /**
     * Each builder puts the kind as the first path segment and the key as the second, which is the
     * layout openFile reads; the key is inserted as given.
     */
    companion object {
        /** The characters a path segment may not keep in a cache file name. */
        private val UNSAFE_CHARS = Regex("[^a-zA-Z0-9_-]")

        fun badgeCoverUri(ctx: Context, key: String): Uri =
            Uri.parse("content://${ctx.packageName}.carartwork/badge/$key")

        fun tabIconUri(ctx: Context, key: String): Uri =
            Uri.parse("content://${ctx.packageName}.carartwork/tab/$key")

        fun iconUri(ctx: Context, key: String): Uri =
            Uri.parse("content://${ctx.packageName}.carartwork/icon/$key")
    }
}
