/*
 * Exercises the salah-window gate from start to finish. A start broadcast marks the window active
 * and queues SabeeliGateMonitorService. The monitor reads usage events to find the foreground app
 * and adds a shield view to the WindowManager. The end broadcast or the services channel then
 * takes the shield down. Gate state lives in its shared preferences and in SabeeliGateManager, so
 * setUp turns the gate on and tearDown dismisses any overlay a test left behind. Robolectric only
 * queues service starts, so runMonitor builds the queued service by hand.
 */
package com.rensato.app

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.view.WindowManager
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class SabeeliGateTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * It is re-read on each access, so the view list shows the window manager at the time of the
     * assertion.
     */
    private val windows get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
    /**
     * Shield overlays are recognised as window TextViews that show the gate title string.
     */
    private val shields get() = windows.views.filterIsInstance<TextView>()
        .filter { it.text == app.getString(R.string.sabeeli_gate_title) }

    @Before fun setUp() {
        app.getSharedPreferences("sabeeli_gate_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("gate_enabled", true).commit()
        ShadowSettings.setCanDrawOverlays(true)
        // Not granted until the user allows it in the settings (the shadow answers allowed).
        usageStatsMode(AppOpsManager.MODE_DEFAULT)
    }

    @After fun tearDown() = SabeeliGateManager.dismissOverlay()

    private fun grantUsageStats() = usageStatsMode(AppOpsManager.MODE_ALLOWED)

    private fun usageStatsMode(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)

    /**
     * By default the window ends ten minutes from now. setPackage limits the broadcast to this
     * app's receivers, and idling runs their onReceive.
     */
    private fun broadcast(action: String, endEpoch: Long = System.currentTimeMillis() + 600_000) {
        app.sendBroadcast(
            Intent(action).setPackage(app.packageName).putExtra("endEpoch", endEpoch).putExtra("prayer", "asr")
        )
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the monitor service as the start broadcast asked, up to its first poll. */
    private fun runMonitor(): SabeeliGateMonitorService {
        // Takes the start that the broadcast queued, checks that it is ACTION_START, and hands the
        // same intent to onStartCommand.
        val start = shadowOf(app).nextStartedService
        assertEquals(SabeeliGateMonitorService.ACTION_START, start.action)
        val service = Robolectric.buildService(SabeeliGateMonitorService::class.java, start)
            .create().startCommand(0, 1).get()
        // Lets the monitor's first poll, queued on the main looper, run before the caller counts
        // the shields.
        shadowOf(Looper.getMainLooper()).idle()
        return service
    }

    /**
     * Records the package as resumed one second ago, and the monitor reads this as the foreground
     * app.
     */
    private fun foreground(pkg: String) = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        .addEvent(pkg, System.currentTimeMillis() - 1_000, UsageEvents.Event.ACTIVITY_RESUMED)

    @Test fun startBroadcastOpensWindowAndStartsMonitor() {
        broadcast(SabeeliGateSalahReceiver.ACTION_SALAH_WINDOW_START)
        assertTrue(SabeeliGateManager.isShieldActive(app))
        val started = shadowOf(app).nextStartedService
        assertEquals(SabeeliGateMonitorService::class.java.name, started.component!!.className)
        assertEquals(SabeeliGateMonitorService.ACTION_START, started.action)
    }

    @Test fun foregroundAppInsideWindowIsShielded() {
        grantUsageStats()
        foreground("com.example.game")
        broadcast(SabeeliGateSalahReceiver.ACTION_SALAH_WINDOW_START)
        runMonitor()
        assertEquals(1, shields.size)
    }

    @Test fun endBroadcastClosesWindowAndDismissesShield() {
        grantUsageStats()
        foreground("com.example.game")
        broadcast(SabeeliGateSalahReceiver.ACTION_SALAH_WINDOW_START)
        runMonitor()
        // An endEpoch of 0 closes the window, and the gate then queues ACTION_STOP for the
        // monitor.
        broadcast(SabeeliGateSalahReceiver.ACTION_SALAH_WINDOW_END, 0L)
        assertFalse(SabeeliGateManager.isShieldActive(app))
        assertTrue(shields.isEmpty())
        assertEquals(SabeeliGateMonitorService.ACTION_STOP, shadowOf(app).nextStartedService.action)
    }

    @Test fun withoutUsageStatsPermissionNothingIsShown() {
        foreground("com.example.game")
        broadcast(SabeeliGateSalahReceiver.ACTION_SALAH_WINDOW_START)
        val service = runMonitor()
        assertTrue(shields.isEmpty())
        // With usage access left at MODE_DEFAULT from setUp, the monitor stops itself instead of
        // showing a shield.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test fun ownAppInForegroundIsNotShielded() {
        grantUsageStats()
        // Here the app's own package is in the foreground, and it must not be shielded.
        foreground(app.packageName)
        broadcast(SabeeliGateSalahReceiver.ACTION_SALAH_WINDOW_START)
        runMonitor()
        assertTrue(shields.isEmpty())
    }

    /**
     * Each call builds a new MainActivity and reads the channel reply's value at once.
     */
    private fun services(method: String, args: Any? = null) = Robolectric.buildActivity(MainActivity::class.java)
        .setup().get().flutterEngine!!.dartExecutor.call(MainActivity.CHANNEL_SERVICES, method, args).value

    @Test fun channelTurnsGateOnInsideWindowAndReadsState() {
        services("setGateEnabled", mapOf("enabled" to false))
        broadcast(SabeeliGateSalahReceiver.ACTION_SALAH_WINDOW_START)
        // Drains every queued service start until the queue gives null, so no start from the
        // disabled gate is missed.
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.action }.toList()
        assertFalse(SabeeliGateMonitorService.ACTION_START in started)

        // The window from the earlier broadcast is still recorded. Enabling the gate inside it
        // starts the monitor at once, and getGateState reports the window together with its
        // prayer.
        services("setGateEnabled", mapOf("enabled" to true))
        assertEquals(SabeeliGateMonitorService.ACTION_START, shadowOf(app).nextStartedService.action)
        val state = services("getGateState") as Map<*, *>
        assertEquals(true, state["active"])
        assertEquals("asr", state["prayer"])
    }

    @Test fun channelTurningGateOffDismissesShield() {
        grantUsageStats()
        foreground("com.example.game")
        broadcast(SabeeliGateSalahReceiver.ACTION_SALAH_WINDOW_START)
        runMonitor()
        // Turning the gate off through the channel removes the shield and reports the window as
        // inactive, although the window has not ended.
        services("setGateEnabled", mapOf("enabled" to false))
        assertTrue(shields.isEmpty())
        assertEquals(false, (services("getGateState") as Map<*, *>)["active"])
    }
}
