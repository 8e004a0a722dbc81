/*
 * Base for fasting widgets whose subclasses differ only by the layout passed to the constructor.
 * render compares the stored iftar time with today's midnight to pick a countdown target. It then
 * picks the title, state, badge and labels, reading each text from a language-specific key, then a
 * generic key, then a built-in localized string. The countdown and the completion message are
 * toggled by one flag, so at most one of them is shown. The layout is expected to contain every
 * sw_ view id set here.
 */
package com.rensato.app

import android.content.Context
import android.content.SharedPreferences
import android.widget.RemoteViews
import java.util.Calendar

abstract class FastingBaseProvider(private val layout: Int) : SabeeliWidgetProvider() {
    override fun render(
        context: Context,
        preferences: SharedPreferences,
        theme: SabeeliWidgetKit.Theme,
    ): RemoteViews {
        val views = SabeeliWidgetKit.views(context, layout, theme, "tasbih://fasting")
        // Local midnight at the start of today, so any stored iftar at or after it counts as
        // today's.
        val cal = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        val todayMs = cal.timeInMillis
        val lang = PrayerWidgetUpdater.lang(preferences)

        val iftar = PrayerWidgetUpdater.getSafeLong(preferences, "fasting_iftar_millis")
        // This is true whenever the stored iftar falls at or after today's midnight, whether or
        // not that time has passed yet. An iftar stored for yesterday evening is below todayMs, so
        // the maghrib time becomes the target.
        val afterIftar = iftar >= todayMs
        // Without a stored iftar time for today, fall back to the maghrib time
        val targetMs = if (afterIftar) iftar else PrayerWidgetUpdater.getSafeLong(preferences, "maghrib_millis")

        // The next sunnah fast as a (title, state) pair. It is used as is when no iftar is stored
        // for today, and as the fallback for the "next" keys.
        val upcoming = PrayerWidgetUpdater.getNextUpcomingSunnah(Calendar.getInstance(), 0, lang)
        val isFastingToday = afterIftar && preferences.getBoolean("fasting_is_fasting_day", false)
        // A target at or before the current time turns the countdown off.
        val hasTime = targetMs > System.currentTimeMillis()

        // There are three cases. If today's iftar is still ahead, the current fasting title and
        // state are shown. If today's iftar has passed, the stored next-fast texts are shown. If
        // no iftar is stored for today, the computed upcoming sunnah is shown.
        val (title, state) = if (afterIftar && hasTime) {
            SabeeliWidgetKit.string(preferences, "fasting_title_$lang", SabeeliWidgetKit.string(preferences, "fasting_title", PrayerWidgetUpdater.localizedAction(lang, "fasting_voluntary"))) to SabeeliWidgetKit.string(preferences, "fasting_state_$lang", SabeeliWidgetKit.string(preferences, "fasting_state"))
        } else if (afterIftar) {
            SabeeliWidgetKit.string(preferences, "fasting_next_title_$lang", SabeeliWidgetKit.string(preferences, "fasting_next_title", upcoming.first)) to SabeeliWidgetKit.string(preferences, "fasting_next_state_$lang", SabeeliWidgetKit.string(preferences, "fasting_next_state", upcoming.second))
        } else { upcoming }

        // hasTime is checked first, so a target that has passed reads as after-iftar even on a
        // fasting day.
        val badge = if (!hasTime) PrayerWidgetUpdater.localizedAction(lang, "fasting_after_iftar") else if (isFastingToday) PrayerWidgetUpdater.localizedAction(lang, "fasting_fasting_today") else PrayerWidgetUpdater.localizedAction(lang, "fasting_voluntary_badge")

        // countdown is only called when hasTime is true. Its Boolean result decides below whether
        // the countdown or the done text is visible.
        val counting = hasTime && SabeeliWidgetKit.countdown(views, R.id.sw_countdown, targetMs)
        // On a fasting day the target is labelled as time left to iftar. Otherwise the same target
        // is labelled as time left to suhur.
        val label = if (counting) { if (isFastingToday) PrayerWidgetUpdater.localizedAction(lang, "fasting_remaining_iftar") else PrayerWidgetUpdater.localizedAction(lang, "fasting_remaining_suhur") } else PrayerWidgetUpdater.localizedAction(lang, "fasting_next_label")
        val done = if (isFastingToday) PrayerWidgetUpdater.localizedAction(lang, "fasting_done_blessed") else PrayerWidgetUpdater.localizedAction(lang, "fasting_done_completed")

        views.setTextViewText(R.id.sw_title, title)
        views.setTextViewText(R.id.sw_state, state)
        views.setTextViewText(R.id.sw_badge, badge)
        views.setTextColor(R.id.sw_badge, theme.accent)
        views.setTextViewText(R.id.sw_maghrib_label, PrayerWidgetUpdater.localizedPrayerName(preferences, "maghrib"))
        // The iftar time text falls back from the language key to the plain key, then to the
        // stored maghrib time.
        views.setTextViewText(R.id.sw_iftar_time, SabeeliWidgetKit.string(preferences, "fasting_iftar_time_$lang", SabeeliWidgetKit.string(preferences, "fasting_iftar_time", SabeeliWidgetKit.string(preferences, "maghrib_time"))))
        views.setTextColor(R.id.sw_countdown, theme.accent)
        views.setTextViewText(R.id.sw_label, label)
        SabeeliWidgetKit.show(views, R.id.sw_countdown, counting)
        SabeeliWidgetKit.show(views, R.id.sw_done, !counting)
        views.setTextViewText(R.id.sw_done, done)
        return views
    }
}
