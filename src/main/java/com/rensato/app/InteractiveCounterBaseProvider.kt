/*
 * Tap-to-count tasbih widget base, shared by a small layout and a larger layout. A tap arrives as
 * a broadcast that only adds one to a pending-tap counter in preferences and then redraws both
 * counter widget classes. Render adds those pending taps to the stored count and grand total, so
 * the display moves on without changing the stored totals. The in-lap count, the lap number and
 * the progress are all derived from the target.
 */
package com.rensato.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.widget.RemoteViews

import com.rensato.app.PrayerWidgetUpdater.lang
import com.rensato.app.PrayerWidgetUpdater.localizedAction
import com.rensato.app.SabeeliWidgetKit.Theme
import com.rensato.app.SabeeliWidgetKit.broadcast
import com.rensato.app.SabeeliWidgetKit.int
import com.rensato.app.SabeeliWidgetKit.prefs
import com.rensato.app.SabeeliWidgetKit.progress
import com.rensato.app.SabeeliWidgetKit.string
import com.rensato.app.SabeeliWidgetKit.views

abstract class InteractiveCounterBaseProvider(
    private val layout: Int,
    private val requestCode: Int,
) : SabeeliWidgetProvider() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_INCREMENT_TASBIH) {
            super.onReceive(context, intent)
            return
        }

        val prefs = prefs(context)
        // Each tap adds one to the pending counter, and render later adds that counter to the
        // stored count and total.
        val pending = int(prefs, "tasbih_pending_taps", 0) + 1
        prefs.edit().putInt("tasbih_pending_taps", pending).apply()
        // Both sizes are redrawn, so they show the same count whichever one was tapped.
        redrawAll(
            context,
            InteractiveCounterSmallWidgetProvider::class.java,
            InteractiveCounterMediumWidgetProvider::class.java,
        )
    }

    override fun render(context: Context, prefs: SharedPreferences, theme: Theme): RemoteViews {
        val views = views(context, layout, theme, "tasbih://tasbih")
        val lang = lang(prefs)
        val unsaved = int(prefs, "tasbih_pending_taps", 0)
        val target = int(prefs, "tasbih_target", 33)
        val rawCount = int(prefs, "tasbih_count", 0) + unsaved
        // With target 33 and 70 counted taps, count is 4 and 2 laps are added to the stored laps;
        // a target of 0 or less disables wrapping and keeps the raw count.
        val count = if (target > 0) rawCount % target else rawCount
        val laps = (if (target > 0) rawCount / target else 0) + int(prefs, "tasbih_laps", 0)
        val total = int(prefs, "tasbih_grand_total", 0) + unsaved
        val title = string(prefs, "tasbih_title", localizedAction(lang, "tasbih_default_title"))

        views.setTextViewText(R.id.sw_title, title)
        views.setTextViewText(R.id.sw_count, count.toString())
        views.setTextColor(R.id.sw_count, theme.accent)
        // Progress is the in-lap fraction, 4/33 in the example above, or 0 when the target is not
        // positive.
        progress(views, R.id.sw_progress, if (target > 0) count.toFloat() / target.toFloat() else 0f, theme)

        // The layout id decides which views are filled: the small layout gets only the target
        // suffix, and any other layout gets labels, the lap number and the total.
        if (layout == R.layout.interactive_counter_small) {
            views.setTextViewText(R.id.sw_target, "/ $target")
        } else {
            views.setTextViewText(R.id.sw_eyebrow, localizedAction(lang, "tasbih_label"))
            views.setTextViewText(R.id.sw_tap_hint, localizedAction(lang, "tap_to_count"))
            views.setTextViewText(
                R.id.sw_target,
                if (target > 0) "$count / $target  ·  #${laps + 1}" else "#${laps + 1}",
            )
            views.setTextViewText(R.id.sw_total, "∑ $total")
        }

        // The broadcast targets this::class, so it comes back to the subclass that rendered it,
        // where onReceive handles the increment action.
        views.setOnClickPendingIntent(
            R.id.sw_tap,
            broadcast(context, this::class.java, ACTION_INCREMENT_TASBIH, requestCode),
        )
        return views
    }

    companion object {
        const val ACTION_INCREMENT_TASBIH = "com.rensato.app.ACTION_INCREMENT_TASBIH"
    }
}
