/*
 * Drives TimeChangeReceiver under Robolectric and checks what it rearms. setUp saves an asr time
 * one hour (3,600,000 ms) ahead, a verse text and a chat head plan with one moment two hours
 * ahead. It then cancels every alarm scheduled so far, so only the alarms that the broadcast arms
 * remain. Each test sends one action straight to the receiver and idles the main looper. It then
 * asserts on the armed alarm actions, the lock bitmap that LockScreenShadow records and the
 * started service.
 */
package com.rensato.app

import android.app.AlarmManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LockScreenShadow::class])
class TimeChangeReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
    private val alarmManager = app.getSystemService(AlarmManager::class.java)!!
    private val alarms = shadowOf(alarmManager)
    private val now = System.currentTimeMillis()

    @Before fun setUp() {
        // Cleared first so that a bitmap left by an earlier test cannot pass the wallpaper
        // assertions.
        LockScreenShadow.lockBitmap = null
        prefs.edit().putLong("asr_millis", now + 3_600_000).putString("quran_verse_text", "text").commit()
        SabeeliChatHead.savePlan(app, enabled = true, rtl = false, autoHideSeconds = 10,
            moments = listOf(ChatHeadMoment.fromMap(mapOf("id" to "m", "at" to now + 7_200_000, "kind" to "prayer", "title" to "t", "body" to "b"))!!))
        alarms.scheduledAlarms.forEach { alarmManager.cancel(it.operation!!) }
    }

    private fun send(action: String) {
        app.sendBroadcast(Intent(action).setComponent(ComponentName(app, TimeChangeReceiver::class.java)))
        // Runs any work posted to the main looper, so the asserts see its results.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A set of actions, so order and repeated alarms do not matter.
     */
    private fun armedActions() = alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent.action }.toSet()

    @Test fun timeChangeRearmsWidgetsChatHeadAndWallpaperAndStartsTheBanner() {
        prefs.edit().putBoolean(SabeeliLockWallpaper.KEY_ENABLED, true).commit()

        send(Intent.ACTION_TIME_CHANGED)

        assertEquals(setOf(PrayerWidgetUpdateReceiver.ACTION_PRAYER_TIME_REACHED, SabeeliChatHead.ACTION_FIRE, SabeeliLockWallpaper.ACTION_DAILY), armedActions())
        assertNotNull(LockScreenShadow.lockBitmap)
        assertEquals(PersistentPrayerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test fun prefsTurnedOffKeepTheWallpaperAndTheBannerOff() {
        prefs.edit().putBoolean("live_banner_enabled", false).putBoolean("persistent_prayer_notification_enabled", true).commit()

        send(Intent.ACTION_TIMEZONE_CHANGED)

        assertEquals(setOf(PrayerWidgetUpdateReceiver.ACTION_PRAYER_TIME_REACHED, SabeeliChatHead.ACTION_FIRE), armedActions())
        assertNull(LockScreenShadow.lockBitmap)
        // Here the banner pref is off and the wallpaper pref is unset, so neither a bitmap nor a
        // service start is expected.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun anUnknownActionDoesNothing() {
        send("com.rensato.app.SOMETHING_ELSE")

        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertNull(shadowOf(app).nextStartedService)
    }
}
