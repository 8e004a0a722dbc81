/*
 * Runs a foreground service that, while SabeeliGateManager reports the shield active and
 * usage-stats permission granted, calls evaluateForegroundApp every two seconds on the main
 * thread, and otherwise dismisses the overlay and stops itself. Callers use the companion's
 * start() and stop(), which number each command under a lock on the companion object.
 * onStartCommand then compares that number with the latest one, and with the pendingStart and
 * pendingStop flags, so an older stop that arrives late cannot end a newer start.
 */
package com.rensato.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/**
 * Foreground service that polls the foreground app every [POLL_INTERVAL_MS] while the gate
 * shield is active and usage stats access is granted.
 */
class SabeeliGateMonitorService : Service() {

  private val handler = Handler(Looper.getMainLooper())

  /**
   * Reposts itself after every evaluation, so exactly one loop runs as long as nothing removes it.
   * The first failed check ends the loop and the service.
   */
  private val pollRunnable = object : Runnable {
    override fun run() {
      if (!SabeeliGateManager.isShieldActive(this@SabeeliGateMonitorService) || !SabeeliGateManager.hasUsageStatsPermission(this@SabeeliGateMonitorService)) {
        SabeeliGateManager.dismissOverlay()
        isRunning = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        return
      }
      SabeeliGateManager.evaluateForegroundApp(this@SabeeliGateMonitorService)
      handler.postDelayed(this, POLL_INTERVAL_MS)
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    isRunning = true
    createChannel()
  }

  override fun onDestroy() {
    handler.removeCallbacks(pollRunnable)
    isRunning = false
    super.onDestroy()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val action = intent?.action
    val seq = intent?.getLongExtra(EXTRA_SEQ, -1L) ?: -1L

    // Start/stop decisions share the lock used by start() and stop().
    val stopNow: Boolean
    // Example: stop() sends seq 4 and start() then sends seq 5. When the stop arrives after that,
    // 4 < 5 marks it stale, so stopNow is false and the service keeps running.
    synchronized(SabeeliGateMonitorService) {
      // The requested start has reached the service.
      if (action == ACTION_START) {
        pendingStart = false
      }

      // A stop command superseded by a newer command is ignored.
      val staleStop = action == ACTION_STOP && seq != -1L && seq < commandSeq
      // A null intent from a sticky restart has no action, so it keeps running only if no stop is
      // pending and the shield is still active.
      val keepRunning = action != ACTION_STOP &&
        !pendingStop && SabeeliGateManager.isShieldActive(this)
      stopNow = !staleStop && !keepRunning
    }

    // On O and later, a service launched by startForegroundService must call startForeground even
    // when it is about to stop, or the system faults the app. Before O it is needed only when
    // staying up.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || !stopNow) {
      createChannel()
      // The special-use type exists only from API 34. Earlier versions pass 0.
      val fgsType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
      } else {
        0
      }
      ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(), fgsType)
    }

    if (stopNow) {
      synchronized(SabeeliGateMonitorService) {
        pendingStop = false
        pendingStart = false
        isRunning = false
      }
      handler.removeCallbacks(pollRunnable)
      SabeeliGateManager.dismissOverlay()
      stopForeground(STOP_FOREGROUND_REMOVE)
      stopSelf()
      return START_NOT_STICKY
    }

    isRunning = true
    // Removing before posting stops repeated start commands from stacking parallel poll loops.
    handler.removeCallbacks(pollRunnable)
    handler.post(pollRunnable)
    return START_STICKY
  }

  // ── notification ─────────────────────────────────────────────────────────

  private fun buildNotification(): Notification {
    val openIntent =
      Intent(Intent.ACTION_VIEW, Uri.parse("sabeeli://commute")).apply {
        setPackage(packageName)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
      }
    // FLAG_IMMUTABLE is required for PendingIntents from Android 12. FLAG_UPDATE_CURRENT refreshes
    // an existing matching intent instead of keeping stale data.
    val pendingIntent = PendingIntent.getActivity(
      this,
      9499,
      openIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle(getString(R.string.app_name))
      .setContentText(getString(R.string.widget_curiosity_label))
      .setPriority(NotificationCompat.PRIORITY_MIN)
      .setOngoing(true)
      .setSilent(true)
      .setContentIntent(pendingIntent)
      .build()
  }

  /**
   * Called from both onCreate and every start. Re-creating a channel with the same ID leaves the
   * user's settings on it untouched.
   */
  private fun createChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = getSystemService(NotificationManager::class.java) ?: return
    val channel = NotificationChannel(
      CHANNEL_ID,
      getString(R.string.sabeeli_gate_title),
      NotificationManager.IMPORTANCE_MIN,
    ).apply {
      setShowBadge(false)
      enableVibration(false)
      setSound(null, null)
    }
    manager.createNotificationChannel(channel)
  }

  companion object {
    const val CHANNEL_ID = "sabeeli_gate_monitor_v1"
    const val NOTIFICATION_ID = 10199
    private const val POLL_INTERVAL_MS = 2_000L
    private const val EXTRA_SEQ = "sabeeli_gate_cmd_seq"
    const val ACTION_START = "com.rensato.app.START_SABEELI_GATE_MONITOR"
    const val ACTION_STOP = "com.rensato.app.STOP_SABEELI_GATE_MONITOR"

    @Volatile var isRunning = false

    /**
     * Rises by one on every start() and stop(), so a higher value always means a later command.
     */
    @Volatile private var commandSeq = 0L
    @Volatile private var pendingStop = false
    /**
     * Stays true from start() until onStartCommand sees that start, so stop() can cancel a start
     * that is still on its way.
     */
    @Volatile private var pendingStart = false

    fun start(context: Context) {
      val seq: Long
      synchronized(SabeeliGateMonitorService) {
        seq = ++commandSeq
        pendingStop = false
        pendingStart = true
      }
      val intent = Intent(context, SabeeliGateMonitorService::class.java).apply {
        action = ACTION_START
        putExtra(EXTRA_SEQ, seq)
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent)
      } else {
        context.startService(intent)
      }
    }

    fun stop(context: Context) {
      val seq: Long
      synchronized(SabeeliGateMonitorService) {
        // Nothing to stop when no monitor is running and no start is in flight.
        if (!isRunning && !pendingStart) return
        seq = ++commandSeq
        pendingStart = false
        pendingStop = true
      }
      val intent = Intent(context, SabeeliGateMonitorService::class.java).apply {
        action = ACTION_STOP
        putExtra(EXTRA_SEQ, seq)
      }
      // startService can throw when the app may not start services from the background.
      // pendingStop then stays set, so the next onStartCommand that was not preceded by a fresh
      // start() stops the service.
      try {
        context.startService(intent)
      } catch (_: Exception) {
        // Failure to deliver the stop command is ignored.
      }
    }
  }
}
