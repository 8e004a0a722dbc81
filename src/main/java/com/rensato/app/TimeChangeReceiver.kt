/*
 * Reacts to clock, timezone, boot and package-replace broadcasts, and to the app's own
 * location-refresh action, by re-arming and re-drawing everything that depends on the time. The
 * steps run in a fixed order: the notification plugin's scheduled notifications, then the widgets,
 * the chat head, the lock wallpaper when it is enabled, and then the persistent prayer service.
 * Each step has its own try, so a failure is logged and the later steps still run. Any other
 * action is ignored.
 */
package com.rensato.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.dexterous.flutterlocalnotifications.FlutterLocalNotificationsPlugin

class TimeChangeReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "TimeChangeReceiver"
        private const val RESCHEDULE_METHOD = "rescheduleNotifications"
    }

    private fun rearmScheduledNotifications(context: Context) {
        try {
            // The method is looked up by name with a single Context parameter and invoked with a
            // null receiver, which works only for a static method. setting isAccessible allows a
            // non-public method; a lookup or call failure is only logged.
            val method = FlutterLocalNotificationsPlugin::class.java.getDeclaredMethod(RESCHEDULE_METHOD, Context::class.java)
            method.isAccessible = true
            method.invoke(null, context)
            Log.i(TAG, "Successfully re-armed scheduled notifications via reflection")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to invoke rescheduleNotifications: ${e.message}", e)
        }
    }

    private fun refreshSabeeliAppWidgets(context: Context) {
        try {
            PrayerWidgetUpdater.updateAllWidgets(context)
            Log.i(TAG, "Successfully refreshed Sabeeli widgets and re-armed alarms via PrayerWidgetUpdater")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update widgets after time change: ${e.message}", e)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts that carry no action are dropped before any work is done.
        val action = intent.action ?: return
        Log.d(TAG, "Received broadcast intent: $action")

        val relevantActions = setOf(
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            "com.rensato.app.REFRESH_LOCATION"
        )

        if (relevantActions.contains(action)) {
            // Re-arm notifications and refresh Sabeeli app widgets
            // together on time, timezone, boot or update actions
            rearmScheduledNotifications(context)
            refreshSabeeliAppWidgets(context)

            // Re-arm the chat head for the new clock.
            try {
                SabeeliChatHead.scheduleNext(context)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to re-arm chat head: ${e.message}")
            }

            // Re-render the lock wallpaper and re-arm its next update.
            try {
                // When the wallpaper is disabled, neither the render nor the rescheduling happens.
                if (SabeeliLockWallpaper.isEnabled(context)) {
                    SabeeliLockWallpaper.refresh(context)
                    SabeeliLockWallpaper.scheduleNext(context)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to refresh lock wallpaper: ${e.message}")
            }

            // Restore the persistent prayer notification service if enabled.
            try {
                val prefs = SabeeliWidgetKit.prefs(context)
                // live_banner_enabled decides when it is stored. Otherwise
                // persistent_prayer_notification_enabled decides, and with both missing the
                // service starts.
                if (prefs.getBoolean(
                        "live_banner_enabled",
                        prefs.getBoolean("persistent_prayer_notification_enabled", true)
                    )) {
                    PersistentPrayerService.start(context)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to restore PersistentPrayerService on boot: ${e.message}")
            }
        }
    }
}
