package com.rensato.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Refreshes the lock-screen wallpaper on a background thread and schedules
 * the next refresh.
 */
class LockWallpaperReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive while the thread runs. finish() must run in the
        // finally block, or the pending result is never released.
        val pendingResult = goAsync()
        Thread {
            // Throwable is caught so any failure is only logged and cannot skip rescheduling.
            try {
                SabeeliLockWallpaper.refresh(context)
            } catch (t: Throwable) {
                Log.e("LockWallpaperReceiver", "refresh: ${t.message}")
            } finally {
                // Keep the next refresh scheduled even when this one failed.
                SabeeliLockWallpaper.scheduleNext(context)
                pendingResult.finish()
            }
        }.start()
    }
}
