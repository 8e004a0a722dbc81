/*
 * Keeps a plan of timed moments as JSON in SharedPreferences and turns it into a chain of alarms,
 * one at a time, each aimed at the next future moment. savePlan stores the plan and calls
 * scheduleNext. onAlarm picks the moment that is due, shows it once through ChatHeadOverlay, and
 * always reschedules so the chain continues. A list of shown ids stops a moment from being shown
 * twice. A persisted index rotates through the moments offered on tap. isAppInForeground, set by
 * onHostResume, controls whether alarms may show anything and how the always-visible head is
 * shown.
 */
package com.rensato.app

import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import org.json.JSONArray
import org.json.JSONException

/**
 * Schedules planned moments and shows them as an overlay chat head.
 */
object SabeeliChatHead {
    const val PREFS = "SabeeliChatHeadPrefs"
    /**
     * Action on the broadcast intent that pendingIntent builds for each alarm.
     */
    const val ACTION_FIRE = "com.rensato.app.action.CHAT_HEAD_FIRE"

    private const val KEY_ENABLED = "enabled"
    private const val KEY_RTL = "rtl"
    private const val KEY_AUTO_HIDE = "auto_hide_seconds"
    private const val KEY_ALWAYS_VISIBLE = "always_visible"
    private const val KEY_MOMENTS = "moments_json"
    private const val KEY_TAP_MOMENTS = "tap_moments_json"
    private const val KEY_TAP_INDEX = "tap_index"
    private const val KEY_SHOWN = "shown_ids"
    /**
     * A fixed request code and action make each pendingIntent call yield an equal PendingIntent,
     * so cancel in scheduleNext clears the alarm set before.
     */
    private const val REQUEST_CODE = 73110
    private const val TAG = "SabeeliChatHead"
    /**
     * A moment still counts as due if the alarm fires up to 45 s before its time.
     */
    private const val EARLY_TOLERANCE_MS = 45_000L
    /**
     * Moments more than 12 minutes in the past when the alarm fires are skipped, not shown late.
     */
    private const val STALE_WINDOW_MS = 12 * 60_000L
    private const val DEFAULT_AUTO_HIDE_SECONDS = 15
    /**
     * Only the newest 120 ids are kept, so very old ids drop out of the repeat check.
     */
    private const val MAX_SHOWN_IDS = 120

    /**
     * Set true by onHostResume; while true, canPresent refuses alarm-driven display, and savePlan
     * uses it to choose how the always-visible head appears.
     */
    @Volatile
    var isAppInForeground: Boolean = false

    fun autoHideSeconds(context: Context): Int =
        prefs(context).getInt(KEY_AUTO_HIDE, DEFAULT_AUTO_HIDE_SECONDS)

    fun isRtl(context: Context): Boolean =
        prefs(context).getBoolean(KEY_RTL, false)

    fun isAlwaysVisible(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ALWAYS_VISIBLE, false)

    fun hide() {
        ChatHeadOverlay.dismiss(removeBubble = false)
    }

    /**
     * The host coming forward hides the overlay unless always-visible mode and the enabled flag
     * are both on and overlay permission is granted; otherwise only the card is collapsed.
     */
    fun onHostResume(context: Context) {
        isAppInForeground = true
        val app = context.applicationContext
        if (!isAlwaysVisible(app) || !prefs(app).getBoolean(KEY_ENABLED, false)) {
            hide()
            return
        }
        if (!canDrawOverlays(app)) {
            hide()
            return
        }
        ChatHeadOverlay.collapseCardOnly()
    }

    /**
     * Returns false without overlay permission. A null autoHideSeconds falls back to the stored
     * value, and the result is clamped to 5..120, so 200 becomes 120.
     */
    fun showNow(
        context: Context,
        moment: ChatHeadMoment,
        rtl: Boolean,
        autoHideSeconds: Int? = null,
    ): Boolean {
        if (!canDrawOverlays(context)) return false
        val app = context.applicationContext
        val seconds = autoHideSeconds ?: autoHideSeconds(app)
        ChatHeadOverlay.show(
            context = app,
            moment = moment,
            rtl = rtl,
            autoHideSeconds = seconds.coerceIn(5, 120),
            alwaysVisible = isAlwaysVisible(app),
            userTap = false,
        )
        return true
    }

    /**
     * Each scheduled moment is offered only inside a window around its time that depends on route
     * and kind; for example, a pre_adhan_ moment at 12:00 counts from 11:55 to 12:15, and moments
     * matching no branch never count.
     */
    fun nextTapMoment(context: Context): ChatHeadMoment? {
        val now = System.currentTimeMillis()
        val scheduledInWindow = loadMoments(context).filter { m ->
            when {
                m.route.startsWith("pre_adhan_") -> {
                    val start = m.atMs - 5 * 60_000L
                    now <= m.atMs + 15 * 60_000L && start <= now
                }
                m.route.startsWith("athkar_") && (m.kind == "prayer" || m.kind == "dhikr") -> {
                    val start = m.atMs - 20 * 60_000L
                    now <= m.atMs + 75 * 60_000L && start <= now
                }
                m.kind == "suggestion" || m.kind == "quran" || m.kind == "night" -> {
                    val start = m.atMs - 30 * 60_000L
                    now <= m.atMs + 150 * 60_000L && start <= now
                }
                else -> false
            }
        }
        // Tap moments come first, so a scheduled moment with the same route, title and body is
        // dropped as a duplicate.
        val pool = (loadTapMoments(context) + scheduledInWindow).distinctBy { "${it.route}|${it.title}|${it.body}" }
        if (pool.isEmpty()) return null
        val prefs = prefs(context)
        // Round-robin over the pool. Modulo is applied on read and on write because the pool size
        // can change between calls: a stored 4 with 3 entries picks index 1 and stores 2.
        val idx = prefs.getInt(KEY_TAP_INDEX, 0)
        val picked = pool[idx % pool.size]
        prefs.edit().putInt(KEY_TAP_INDEX, (idx + 1) % pool.size).apply()
        return picked
    }

    /**
     * JSONException can come from each moment's toJson.
     */
    @Throws(JSONException::class)
    fun savePlan(
        context: Context,
        enabled: Boolean,
        rtl: Boolean,
        autoHideSeconds: Int,
        alwaysVisible: Boolean = false,
        moments: List<ChatHeadMoment>,
        tapMoments: List<ChatHeadMoment> = emptyList(),
    ) {
        val app = context.applicationContext
        val prefs = prefs(app)
        val wasAlwaysVisible = prefs.getBoolean(KEY_ALWAYS_VISIBLE, false)
        // Moments are stored in time order, and loadMoments sorts again on read.
        val sorted = moments.sortedBy { it.atMs }
        val arr = JSONArray().apply {
            sorted.forEach { put(it.toJson()) }
        }
        val tapArr = JSONArray().apply {
            tapMoments.forEach { put(it.toJson()) }
        }
        // The plan is stored as disabled when nothing can ever be shown. For example, enabled =
        // true with no moments and alwaysVisible = false stores false.
        val effectiveEnabled = enabled && (sorted.isNotEmpty() || (alwaysVisible && tapMoments.isNotEmpty()))
        prefs.edit()
            .putBoolean(KEY_ENABLED, effectiveEnabled)
            .putBoolean(KEY_RTL, rtl)
            .putInt(KEY_AUTO_HIDE, autoHideSeconds.coerceIn(5, 120))
            .putBoolean(KEY_ALWAYS_VISIBLE, alwaysVisible)
            .putString(KEY_MOMENTS, arr.toString())
            .putString(KEY_TAP_MOMENTS, tapArr.toString())
            .apply()
        // apply updates the in-memory preferences at once, so scheduleNext already reads the new
        // enabled flag and moments.
        scheduleNext(app)
        if (!effectiveEnabled) {
            hide()
            return
        }
        if (alwaysVisible && canDrawOverlays(app)) {
            ChatHeadOverlay.setAlwaysVisible(true, autoHideSeconds.coerceIn(5, 120))
            // Falls back to the first moment as passed in, not the sorted list.
            val headMoment = nextTapMoment(app) ?: moments.firstOrNull()
            if (ChatHeadOverlay.isShowing) {
                ChatHeadOverlay.syncLiveConfig(
                    rtl = rtl,
                    autoHideSeconds = autoHideSeconds.coerceIn(5, 120),
                    moment = headMoment,
                    appInForeground = isAppInForeground,
                )
            } else if ((!wasAlwaysVisible || !isAppInForeground) && headMoment != null) {
                // A new head is shown only when always-visible was just switched on or the app is
                // in the background; userTap mirrors the foreground state.
                ChatHeadOverlay.show(
                    context = app,
                    moment = headMoment,
                    rtl = rtl,
                    autoHideSeconds = autoHideSeconds(app),
                    alwaysVisible = true,
                    userTap = isAppInForeground,
                )
            }
        } else if (!alwaysVisible) {
            // Leaving always-visible mode hides the head only while the app is in the foreground.
            ChatHeadOverlay.setAlwaysVisible(false, autoHideSeconds.coerceIn(5, 120))
            if (isAppInForeground) hide()
        }
    }

    /**
     * Cancels any pending alarm first, so at most one is armed. Then it arms the earliest moment
     * more than 1 s ahead; if the plan is disabled or no such moment exists, no alarm remains.
     */
    fun scheduleNext(context: Context) {
        val app = context.applicationContext
        val alarm = app.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pending = pendingIntent(app)
        alarm.cancel(pending)
        if (!prefs(app).getBoolean(KEY_ENABLED, false)) return

        val now = System.currentTimeMillis()
        val next = loadMoments(app)
            .firstOrNull { it.atMs > now + 1_000L }
            ?: return

        try {
            // From Android 12, without exact-alarm permission, an inexact idle-allowed alarm is
            // used. A SecurityException falls back to a plain set. RTC alarms do not wake a
            // sleeping device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarm.canScheduleExactAlarms()) {
                alarm.setAndAllowWhileIdle(AlarmManager.RTC, next.atMs, pending)
            } else {
                alarm.setExactAndAllowWhileIdle(AlarmManager.RTC, next.atMs, pending)
            }
        } catch (_: SecurityException) {
            alarm.set(AlarmManager.RTC, next.atMs, pending)
        }
    }

    /**
     * Picks the latest moment in [now − 12 min, now + 45 s]. With now 12:00 and moments at 11:50
     * and 11:59:30, 11:59:30 wins. The id is marked before show, so a moment is never retried even
     * if show throws. The finally block reschedules even after the early returns.
     */
    fun onAlarm(context: Context) {
        val app = context.applicationContext
        try {
            val now = System.currentTimeMillis()
            val due = loadMoments(app).lastOrNull { moment ->
                moment.atMs <= now + EARLY_TOLERANCE_MS &&
                    now - moment.atMs <= STALE_WINDOW_MS
            } ?: return

            val shown = shownIds(app)
            if (shown.contains(due.id)) return
            if (!canPresent(app)) return

            markShown(app, shown, due.id)
            ChatHeadOverlay.show(
                context = app,
                moment = due,
                rtl = isRtl(app),
                autoHideSeconds = autoHideSeconds(app),
                alwaysVisible = isAlwaysVisible(app),
                userTap = false,
            )
        } catch (e: Exception) {
            Log.e(TAG, "onAlarm: ${e.message}")
        } finally {
            scheduleNext(app)
        }
    }

    /**
     * Alarm display needs all of: enabled plan, overlay permission, app in the background,
     * interactive screen and unlocked keyguard; a missing system service is treated as passing.
     */
    private fun canPresent(context: Context): Boolean {
        if (!prefs(context).getBoolean(KEY_ENABLED, false)) return false
        if (!canDrawOverlays(context)) return false
        if (isAppInForeground) return false
        val power = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        if (power != null && !power.isInteractive) return false
        val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        if (keyguard != null && keyguard.isKeyguardLocked) return false
        return true
    }

    private fun canDrawOverlays(context: Context): Boolean =
        Settings.canDrawOverlays(context)

    private fun loadMoments(context: Context): List<ChatHeadMoment> {
        return try {
            val raw = prefs(context).getString(KEY_MOMENTS, "[]") ?: "[]"
            val arr = JSONArray(raw)
            (0 until arr.length())
                .map { ChatHeadMoment.fromJson(arr.getJSONObject(it)) }
                .sortedBy { it.atMs }
        } catch (e: Exception) {
            // Unparseable stored moments act as an empty plan, so scheduleNext arms nothing.
            Log.e(TAG, "loadMoments: ${e.message}")
            emptyList()
        }
    }

    /**
     * An empty or unparseable tap list falls back to the scheduled moments; nextTapMoment's dedupe
     * then removes the overlap with its windowed entries.
     */
    private fun loadTapMoments(context: Context): List<ChatHeadMoment> {
        return try {
            val raw = prefs(context).getString(KEY_TAP_MOMENTS, "[]") ?: "[]"
            val arr = JSONArray(raw)
            if (arr.length() == 0) {
                loadMoments(context)
            } else {
                (0 until arr.length()).map { ChatHeadMoment.fromJson(arr.getJSONObject(it)) }
            }
        } catch (_: Exception) {
            loadMoments(context)
        }
    }

    private fun shownIds(context: Context): List<String> {
        return try {
            val raw = prefs(context).getString(KEY_SHOWN, "[]") ?: "[]"
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.getString(it) }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun markShown(context: Context, current: List<String>, id: String) {
        // Appends the id and trims from the front to keep the newest 120.
        val next = (current + id).takeLast(MAX_SHOWN_IDS)
        val arr = JSONArray().apply { next.forEach { put(it) } }
        prefs(context).edit().putString(KEY_SHOWN, arr.toString()).apply()
    }

    private fun pendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, SabeeliChatHeadReceiver::class.java).apply {
            action = ACTION_FIRE
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent, flags)
    }

    /**
     * Always uses the application context, so every caller reads the same private preferences
     * file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
