package com.rensato.app

import android.app.WallpaperManager
import android.graphics.Bitmap
import android.graphics.Rect
import java.util.function.Consumer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Test shadow of WallpaperManager that keeps the lock-screen bitmap (null once cleared). Robolectric's own
 * ShadowWallpaperManager (4.18.1) names android.app.wallpaper.WallpaperDescription, which the SDK 35
 * jar lacks, so WallpaperManager can't be loaded with it; tests that reach the wallpaper, and the start,
 * use this one (`@Config(shadows = [LockScreenShadow::class])`).
 */
@Implements(WallpaperManager::class)
class LockScreenShadow {
    companion object {
        /** The bitmap last set with FLAG_LOCK; tests clear it before each test. */
        @JvmStatic @Volatile var lockBitmap: Bitmap? = null

        /** Told of each lock bitmap set (before the app recycles it) and of null when cleared; the start saves it. */
        @JvmStatic @Volatile var onLock: Consumer<Bitmap?>? = null
    }

    @Implementation protected fun isWallpaperSupported() = true

    @Implementation protected fun isSetWallpaperAllowed() = true

    @Implementation
    protected fun setBitmap(bitmap: Bitmap, visibleCropHint: Rect?, allowBackup: Boolean, which: Int): Int {
        if (which and WallpaperManager.FLAG_LOCK != 0) {
            lockBitmap = bitmap
            onLock?.accept(bitmap)
        }
        return 1
    }

    @Implementation
    protected fun clear(which: Int) {
        if (which and WallpaperManager.FLAG_LOCK == 0) return
        lockBitmap = null
        onLock?.accept(null)
    }
}
