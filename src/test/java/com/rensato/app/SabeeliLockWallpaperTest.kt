/*
 * Tests the daily verse lock-screen wallpaper through MainActivity's wallpaper channel and its
 * alarm receiver. setUp clears the bitmap held by LockScreenShadow, stores a verse with its
 * reference and translation in HomeWidgetPreferences, and launches MainActivity to reach its Dart
 * executor. Channel jobs run on a worker thread and reply through the main looper, so every call
 * waits in awaitMain and fails on any error code. Enabling draws the wallpaper and schedules a
 * broadcast alarm for 00:01 the next day, and the receiver redraws and schedules again.
 */
package com.rensato.app

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import io.flutter.embedding.engine.dart.DartExecutor
import java.awt.image.BufferedImage
import java.io.File
import java.util.Calendar
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBitmap

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LockScreenShadow::class])
class SabeeliLockWallpaperTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * This is what LockScreenShadow last captured as the lock-screen bitmap, or null if nothing
     * was set since setUp.
     */
    private val lockBitmap: Bitmap? get() = LockScreenShadow.lockBitmap
    private lateinit var dart: DartExecutor

    @Before fun setUp() {
        LockScreenShadow.lockBitmap = null
        prefs.edit().putString("quran_verse_text", "إِنَّ مَعَ الْعُسْرِ يُسْرًا")
            .putString("quran_ayah_display", "Ash-Sharh 94:6")
            .putString("quran_verse_translation", "Indeed, with hardship comes ease.").commit()
        val launch = Intent(Intent.ACTION_MAIN).setClassName(app.packageName, MainActivity::class.java.name)
        dart = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get().flutterEngine!!.dartExecutor
    }

    /** A wallpaper channel call: the job runs on its own thread, the reply comes through the main looper. */
    private fun call(method: String, args: Map<String, Any>? = null): Any? {
        val reply = dart.call(MainActivity.CHANNEL_WALLPAPER, method, args)
        awaitMain { reply.done }
        // Uses errorMessage as the failure message and asserts that the error code is null.
        assertNull(reply.errorMessage, reply.errorCode)
        return reply.value
    }

    private fun awaitMain(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        // Each round idles the main looper, and the check fails with "timed out" once 20 seconds
        // have passed.
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * ShadowBitmap's description records how a bitmap was made, so it names the background file
     * once that file has been decoded into the drawing.
     */
    private fun description(bitmap: Bitmap?) = Shadow.extract<ShadowBitmap>(bitmap).description

    @Test fun enablingSetsTheLockScreenAndArmsTomorrowsAlarm() {
        assertEquals(true, call("setEnabled", mapOf("enabled" to true)))
        val first = lockBitmap!!
        // The bitmap is portrait, taller than it is wide.
        assertTrue(first.height > first.width)

        val alarm = alarms.peekNextScheduledAlarm()!!
        // The expected trigger is local time 00:01:00.000 on the next day.
        val tomorrow = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, 1)
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 1); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        assertEquals(tomorrow.timeInMillis, alarm.triggerAtTime)
        val fired = shadowOf(alarm.operation)
        assertTrue(fired.isBroadcast)
        assertEquals(SabeeliLockWallpaper.ACTION_DAILY, fired.savedIntent.action)
        assertEquals(LockWallpaperReceiver::class.java.name, fired.savedIntent.component!!.className)

        assertEquals(true, call("refresh"))
        // refresh must produce a new bitmap object, not the one drawn when enabling.
        assertNotSame(first, lockBitmap)
        assertEquals(true, (call("status") as Map<*, *>)["enabled"])
    }

    @Test fun dailyAlarmReachesTheReceiverWhichDrawsTodaysAyahAndArmsTheNextDay() {
        call("setEnabled", mapOf("enabled" to true))
        val yesterdays = lockBitmap
        prefs.edit().putString("quran_verse_text", "لَا يُكَلِّفُ اللَّهُ نَفْسًا إِلَّا وُسْعَهَا").commit()
        // nextScheduledAlarm removes the alarm from the queue, so the peek returns null until the
        // receiver schedules the next one.
        val alarm = alarms.nextScheduledAlarm!!
        assertNull(alarms.peekNextScheduledAlarm())

        // Sending the PendingIntent delivers the daily broadcast. Its work counts as finished once
        // an alarm shows up again.
        alarm.operation!!.send()
        awaitMain { alarms.peekNextScheduledAlarm() != null }
        assertNotSame(yesterdays, lockBitmap)
    }

    @Test fun optionsAreSavedAndRedrawTheWallpaper() {
        call("setEnabled", mapOf("enabled" to true))
        val before = lockBitmap
        assertEquals(true, call("setOptions", mapOf("position" to "bottom", "showMeaning" to false)))
        assertNotSame(before, lockBitmap)
        val status = call("status") as Map<*, *>
        assertEquals("bottom", status["position"])
        assertEquals(false, status["showMeaning"])
    }

    @Test fun previewRepliesPngBytesInTheScreensShape() {
        val png = call("preview", mapOf("maxWidth" to 200)) as ByteArray
        // Bytes 1 to 3 of a PNG file's signature spell "PNG".
        assertEquals("PNG", String(png, 1, 3))
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(png, 0, png.size, bounds)
        val screen = app.resources.displayMetrics
        assertEquals(200, bounds.outWidth)
        // The height keeps the screen's long-to-short ratio using integer division, so a 320×470
        // screen gives 200 * 470 / 320 = 293.
        assertEquals(200 * maxOf(screen.widthPixels, screen.heightPixels) / minOf(screen.widthPixels, screen.heightPixels),
            bounds.outHeight)
    }

    @Test fun importedBackgroundIsDrawnUntilCleared() {
        val photo = File(app.cacheDir, "picked.jpg")
        // A 60×120 JPEG is written to the cache dir and passed in as a file URI.
        ImageIO.write(BufferedImage(60, 120, BufferedImage.TYPE_INT_RGB), "jpg", photo)
        call("setEnabled", mapOf("enabled" to true))
        // Without an imported photo, the drawing uses no background file.
        assertFalse(description(lockBitmap).contains("lock_wallpaper_background.jpg"))

        // The status reports the import at once, and the refresh after it draws from the stored
        // file.
        assertEquals(true, call("importBackground", mapOf("uri" to Uri.fromFile(photo).toString())))
        assertEquals(true, (call("status") as Map<*, *>)["customBackground"])
        call("refresh")
        assertTrue(description(lockBitmap).contains("lock_wallpaper_background.jpg"))

        // No refresh runs after clearBackground, so clearing must redraw the wallpaper by itself.
        assertEquals(true, call("clearBackground"))
        assertEquals(false, (call("status") as Map<*, *>)["customBackground"])
        assertFalse(description(lockBitmap).contains("lock_wallpaper_background.jpg"))
    }

    @Test fun whenDisabledTheReceiverDoesNothing() {
        // Records the threads alive before the broadcast, so the receiver's new worker can be told
        // apart and joined.
        val before = Thread.getAllStackTraces().keys
        app.sendBroadcast(Intent(app, LockWallpaperReceiver::class.java).setAction(SabeeliLockWallpaper.ACTION_DAILY))
        shadowOf(Looper.getMainLooper()).idle()
        // The receiver's worker thread.
        (Thread.getAllStackTraces().keys - before).filter { it.name.startsWith("Thread-") }.forEach { it.join(20_000) }

        // setEnabled never ran in this test, so the receiver must have neither drawn a bitmap nor
        // scheduled an alarm.
        assertNull(lockBitmap)
        assertNull(alarms.peekNextScheduledAlarm())
    }
}
