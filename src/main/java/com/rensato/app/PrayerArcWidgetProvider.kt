/*
 * Draws the athan arc widget: it reads the current prayer schedule and, for each entry of SIX,
 * pairs that prayer's stored "_millis" time with its icon so SabeeliWidgetCanvas.athanArc can
 * place them along an arc. It also shows a localized "day_path" title, the next prayer's name and
 * time, and a live countdown to nextPrayerMillis.
 */
package com.rensato.app

import android.content.Context
import android.content.SharedPreferences

/** Athan arc widget: the day's prayer times and icons drawn along an arc. */
open class PrayerArcWidgetProvider : PrayerScheduleWidgetProvider() {
    override fun getSkin() = SabeeliWidgetKit.Skins.athan
    override fun render(context: Context, preferences: SharedPreferences, theme: SabeeliWidgetKit.Theme) =
        SabeeliWidgetKit.skinnedViews(context, R.layout.prayer_widget_arc, "tasbih://prayer").apply {
            val schedule = PrayerWidgetUpdater.getPrayerSchedule(context)
            setTextViewText(R.id.sw_title, PrayerWidgetUpdater.localizedAction(PrayerWidgetUpdater.lang(preferences), "day_path"))
            setImageViewBitmap(
                R.id.sw_arc,
                SabeeliWidgetCanvas.athanArc(context, SIX.map { PrayerWidgetUpdater.getSafeLong(preferences, "${it}_millis") to PRAYER_ICONS.getValue(it) }),
            )
            setTextViewText(R.id.sw_next_name, "${schedule.nextPrayerName} • ${clock24(preferences, schedule.activePrayer)}")
            SabeeliWidgetKit.countdown(this, R.id.sw_countdown, schedule.nextPrayerMillis)
        }
}
