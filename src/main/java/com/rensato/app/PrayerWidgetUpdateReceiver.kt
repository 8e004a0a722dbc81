/*
 * Refreshes every widget on each broadcast it receives, then starts the persistent prayer service
 * when the user setting allows it and the service is not already running.
 */
package com.rensato.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class PrayerWidgetUpdateReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION_PRAYER_TIME_REACHED = "com.rensato.app.ACTION_PRAYER_TIME_REACHED"
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.i("PrayerWidgetReceiver", "Triggered by: ${intent.action}")
        PrayerWidgetUpdater.updateAllWidgets(context)

        // Also ensure the service is running if enabled
        try {
            val flutterPrefs = SabeeliWidgetKit.prefs(context)
            // live_banner_enabled wins when it is stored; otherwise
            // persistent_prayer_notification_enabled decides, and the value is true when neither
            // key exists.
            val isPersistent = flutterPrefs.getBoolean("live_banner_enabled", 
                flutterPrefs.getBoolean("persistent_prayer_notification_enabled", true))
            
            if (isPersistent && !PersistentPrayerService.isRunning()) {
                PersistentPrayerService.start(context)
            }
        } catch (ex: Exception) {
            Log.e("PrayerWidgetReceiver", "Failed to start PersistentPrayerService: ${ex.message}")
        }
    }
}
