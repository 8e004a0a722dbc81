/*
 * Checks the persistent prayer banner from its saved inputs to the notification it shows, plus the
 * alarm receiver and services channel that start it. Tests write times and names into the
 * HomeWidgetPreferences file and start PersistentPrayerService through a ServiceController. They
 * then inflate the posted notification's RemoteViews to read its text and chronometer. The
 * receiver and channel are judged by the start, stop and alarm requests they leave on the shadows.
 */
package com.rensato.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.widget.Chronometer
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PersistentPrayerServiceTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
    /**
     * Captured once per test; saved prayer times and expected alarm times are offsets from this
     * same value, so they compare exactly.
     */
    private val now = System.currentTimeMillis()
    private val minute = 60_000L

    /** Dhuhr two hours ago, Asr in three minutes, Maghrib in three hours. */
    private fun saveTimes() {
        // With Asr three minutes away and Dhuhr past, every test using this gets Asr as the next
        // prayer and Dhuhr as the previous one.
        prefs.edit()
            .putLong("dhuhr_millis", now - 120 * minute).putString("dhuhr_time", "12:10 PM")
            .putLong("asr_millis", now + 3 * minute).putString("asr_time", "3:41 PM")
            .putLong("maghrib_millis", now + 180 * minute).putString("maghrib_time", "6:38 PM")
            .putString("city_name", "Konya")
            .apply()
    }

    private var controller: ServiceController<PersistentPrayerService>? = null

    private fun startBanner(): PersistentPrayerService {
        val c = Robolectric.buildService(PersistentPrayerService::class.java)
        controller = c
        // create then startCommand runs onCreate and onStartCommand, which post the banner and
        // take the service to the foreground.
        return c.create().startCommand(0, 1).get()
    }

    /** The service's running flag outlives a test, so each started service is destroyed. */
    @After
    fun destroyBanner() {
        controller?.destroy()
    }

    private fun banner(): Notification =
        shadowOf(context.getSystemService(NotificationManager::class.java))
            .getNotification(PersistentPrayerService.NOTIFICATION_ID)

    /**
     * Inflates the expanded RemoteViews into a throwaway parent so its views can be read.
     */
    private fun expanded(n: Notification) = n.bigContentView.apply(context, FrameLayout(context))

    /**
     * Throws a NullPointerException if the layout lacks the id.
     */
    private fun text(root: android.view.View, id: Int) = root.findViewById<TextView>(id)!!.text.toString()

    @Test
    fun bannerShowsTheNextPrayerAndCountsDownToIt() {
        saveTimes()
        val service = startBanner()

        assertEquals(PersistentPrayerService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        assertTrue(PersistentPrayerService.isRunning())
        val n = banner()
        assertEquals(R.layout.notification_persistent_prayer, n.bigContentView.layoutId)
        val root = expanded(n)
        assertEquals("Asr", text(root, R.id.notif_prayer_name))
        assertEquals("3:41 PM", text(root, R.id.notif_prayer_time))
        assertEquals("Dhuhr", text(root, R.id.notif_context_primary))
        assertEquals("Konya", text(root, R.id.notif_city_name))
        val countdown = root.findViewById<Chronometer>(R.id.notif_countdown_chronometer)!!
        assertTrue(countdown.isCountDown)
        // The schedule reads the wall clock, which runs on between the test and the service.
        assertEquals((SystemClock.elapsedRealtime() + 3 * minute).toDouble(), countdown.base.toDouble(), 5_000.0)
        assertNotNull(root.findViewById<ImageView>(R.id.notif_ring_img)!!.drawable)
        val collapsed = n.contentView.apply(context, FrameLayout(context))
        assertEquals("Asr", text(collapsed, R.id.notif_prayer_name))
    }

    @Test
    fun bannerMovesOnWhenThePrayerComes() {
        saveTimes()
        startBanner()
        // The schedule reads the wall clock, which the looper's clock does not move: the saved
        // Asr moves to now instead.
        prefs.edit().putLong("asr_millis", System.currentTimeMillis() - 1_000).apply()

        // Idling the looper for three minutes and two seconds runs work the service posted for up
        // to the original Asr time. That refresh reads the moved Asr as past, so Maghrib becomes
        // next.
        ShadowLooper.idleMainLooper(3 * minute + 2_000, TimeUnit.MILLISECONDS)

        assertEquals("Maghrib", text(expanded(banner()), R.id.notif_prayer_name))
    }

    @Test
    fun rightToLeftLanguageGetsTheRtlLayouts() {
        saveTimes()
        // An Arabic language key switches both views to their right-to-left layouts and localised
        // names.
        prefs.edit().putString("app_language", "ar").apply()
        startBanner()

        val n = banner()
        assertEquals(R.layout.notification_persistent_prayer_rtl, n.bigContentView.layoutId)
        assertEquals(R.layout.notification_persistent_prayer_collapsed_rtl, n.contentView.layoutId)
        assertEquals("العصر", text(expanded(n), R.id.notif_prayer_name))
    }

    @Test
    fun prayerAlarmRefreshesWidgetsAndStartsTheBanner() {
        saveTimes()
        // Calls the receiver directly with the prayer-time action, as the alarm would deliver it.
        PrayerWidgetUpdateReceiver().onReceive(context, Intent(PrayerWidgetUpdateReceiver.ACTION_PRAYER_TIME_REACHED))

        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        // The next alarm is armed for Asr, the first saved time after now.
        assertEquals(now + 3 * minute, alarm.triggerAtTime)
        assertEquals(PersistentPrayerService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.component!!.className)
    }

    @Test
    fun bannerTurnedOffStaysOffEvenWhenTheOlderKeyIsOn() {
        // The newer live_banner_enabled key set to false wins over the older key being true, so
        // the receiver starts no service.
        prefs.edit().putBoolean("live_banner_enabled", false).putBoolean("persistent_prayer_notification_enabled", true).apply()
        PrayerWidgetUpdateReceiver().onReceive(context, Intent(PrayerWidgetUpdateReceiver.ACTION_PRAYER_TIME_REACHED))

        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
    }

    @Test
    fun servicesChannelStartsStopsAndReportsTheBanner() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart: DartExecutor = activity.flutterEngine!!.dartExecutor
        val app = shadowOf(RuntimeEnvironment.getApplication())

        // The start call must finish at once with no error code.
        assertTrue(dart.call(MainActivity.CHANNEL_SERVICES, "startPersistentNotification", null).let { it.done && it.errorCode == null })
        assertEquals(PersistentPrayerService::class.java.name, app.nextStartedService.component!!.className)
        // Robolectric only records startService intents and does not create the service, so
        // nothing set the running flag and the channel reports false.
        assertEquals(false, dart.call(MainActivity.CHANNEL_SERVICES, "isPersistentNotificationRunning", null).value)
        dart.call(MainActivity.CHANNEL_SERVICES, "stopPersistentNotification", null)
        assertEquals(PersistentPrayerService::class.java.name, app.nextStoppedService.component!!.className)

        // Once times are saved, refreshWidgets arms the alarm for Asr, just as the receiver does.
        saveTimes()
        dart.call(MainActivity.CHANNEL_SERVICES, "refreshWidgets", null)
        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertEquals(now + 3 * minute, alarm.triggerAtTime)
    }
}
