/*
 * Keeps the salah gate's state (switched on by the user, the open salah window) in
 * SharedPreferences, starts and stops SabeeliGateMonitorService with the window, and on each of
 * the service's polls puts a full-screen shield over the app in the foreground.
 */
package com.rensato.app

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView

/** Salah gate: a shield over other apps while a salah window is open and the gate is on. */
object SabeeliGateManager {
  private const val PREFS = "sabeeli_gate_prefs"
  private const val KEY_ENABLED = "gate_enabled"
  private const val KEY_WINDOW_END = "window_end_epoch"
  private const val KEY_PRAYER = "window_prayer"

  /** How far back the first query of a window looks for the app that came to the foreground. */
  private const val FIRST_LOOKBACK_MS = 60 * 60_000L
  /** Later queries start a little before the previous one ended, so no event falls between. */
  private const val OVERLAP_MS = 5_000L

  private var overlayView: View? = null
  private var overlayWindowManager: WindowManager? = null
  private var foregroundPackage: String? = null
  private var eventsQueriedUntil = 0L

  private fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /** True while the gate is on and a salah window is open (its end, epoch ms, not yet reached). */
  fun isShieldActive(context: Context): Boolean {
    val prefs = prefs(context)
    return prefs.getBoolean(KEY_ENABLED, false) &&
      prefs.getLong(KEY_WINDOW_END, 0L) > System.currentTimeMillis()
  }

  fun hasUsageStatsPermission(context: Context): Boolean {
    val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager ?: return false
    val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
    } else {
      @Suppress("DEPRECATION")
      appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
    }
    return mode == AppOpsManager.MODE_ALLOWED
  }

  /** Removes the shield if it is shown. Main thread. */
  fun dismissOverlay() {
    val view = overlayView ?: return
    overlayView = null
    try {
      overlayWindowManager?.removeView(view)
    } catch (_: Exception) {
      // Already gone with its window.
    }
    overlayWindowManager = null
  }

  /**
   * One poll: shields the foreground app, or takes the shield away when it is exempt or unknown.
   * SabeeliGateMonitorService calls it only after finding the shield active and usage access granted.
   */
  fun evaluateForegroundApp(context: Context) {
    val pkg = currentForegroundPackage(context)
    if (pkg == null || isExempt(context, pkg)) {
      dismissOverlay()
    } else {
      showOverlay(context)
    }
  }

  /** Start: opens the window until [endEpoch] (epoch ms) and starts the monitor. End: closes it. */
  fun onSalahWindowBroadcast(context: Context, start: Boolean, endEpoch: Long, prayer: String?) {
    if (start) {
      if (endEpoch <= System.currentTimeMillis()) return
      prefs(context).edit().putLong(KEY_WINDOW_END, endEpoch).putString(KEY_PRAYER, prayer).apply()
      foregroundPackage = null
      eventsQueriedUntil = 0L
      if (isShieldActive(context)) SabeeliGateMonitorService.start(context)
    } else {
      prefs(context).edit().remove(KEY_WINDOW_END).remove(KEY_PRAYER).apply()
      SabeeliGateMonitorService.stop(context)
      dismissOverlay()
    }
  }

  /** Turns the gate on or off; inside an open window the monitor starts or stops with it. */
  fun setEnabled(context: Context, enabled: Boolean) {
    prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
    if (isShieldActive(context)) {
      SabeeliGateMonitorService.start(context)
    } else {
      SabeeliGateMonitorService.stop(context)
      dismissOverlay()
    }
  }

  /** The gate's state for Dart. */
  fun state(context: Context): Map<String, Any?> {
    val prefs = prefs(context)
    return mapOf(
      "enabled" to prefs.getBoolean(KEY_ENABLED, false),
      "active" to isShieldActive(context),
      "prayer" to prefs.getString(KEY_PRAYER, null),
      "endEpoch" to prefs.getLong(KEY_WINDOW_END, 0L),
      "hasUsageStatsPermission" to hasUsageStatsPermission(context),
      "canDrawOverlays" to Settings.canDrawOverlays(context),
      "monitorRunning" to SabeeliGateMonitorService.isRunning,
    )
  }

  /** The package of the last activity that came to the foreground, or the last one known. */
  private fun currentForegroundPackage(context: Context): String? {
    val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
      ?: return null
    val now = System.currentTimeMillis()
    val begin = if (eventsQueriedUntil in (now - FIRST_LOOKBACK_MS)..now) {
      eventsQueriedUntil - OVERLAP_MS
    } else {
      now - FIRST_LOOKBACK_MS
    }
    val events = usm.queryEvents(begin, now) ?: return foregroundPackage
    val event = UsageEvents.Event()
    while (events.getNextEvent(event)) {
      // MOVE_TO_FOREGROUND and ACTIVITY_RESUMED (API 29) are the same event type.
      @Suppress("DEPRECATION")
      if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
        foregroundPackage = event.packageName
      }
    }
    eventsQueriedUntil = now
    return foregroundPackage
  }

  /** The app itself (the way to switch the gate off) and the home screen stay unshielded. */
  private fun isExempt(context: Context, pkg: String): Boolean {
    if (pkg == context.packageName) return true
    val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
    return context.packageManager.resolveActivity(home, 0)?.activityInfo?.packageName == pkg
  }

  private fun showOverlay(context: Context) {
    if (overlayView != null) return
    if (!Settings.canDrawOverlays(context)) return
    val app = context.applicationContext
    val wm = app.getSystemService(Context.WINDOW_SERVICE) as? WindowManager ?: return
    val view = TextView(app).apply {
      text = app.getString(R.string.sabeeli_gate_title)
      gravity = Gravity.CENTER
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
      setTextColor(Color.WHITE)
      setBackgroundColor(Color.rgb(0x0B, 0x3D, 0x2E))
      // Takes every touch so the app underneath cannot be used.
      isClickable = true
    }
    val params = WindowManager.LayoutParams(
      WindowManager.LayoutParams.MATCH_PARENT,
      WindowManager.LayoutParams.MATCH_PARENT,
      overlayWindowType(),
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
      PixelFormat.OPAQUE,
    )
    try {
      wm.addView(view, params)
    } catch (_: Exception) {
      // The overlay permission was withdrawn between the check and the call.
      return
    }
    overlayView = view
    overlayWindowManager = wm
  }
}
