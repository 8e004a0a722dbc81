/*
 * Provides the Prayer Clock widgets, all on the olive skin. Each subclass passes its own layout,
 * and render uses that layout both to inflate the views and to choose which parts to fill. Every
 * variant gets a dial bitmap built from today's FIVE prayer times, the active prayer's index, the
 * city, the date, the next prayer and a short countdown. Every variant also gets four action
 * buttons.
 */
package com.rensato.app

import android.content.Context
import android.content.SharedPreferences

/** Shared skin and wiring for the Prayer Clock widget variants. */
abstract class PrayerClockBaseProvider(private val layout: Int) : PrayerScheduleWidgetProvider() {
    override fun getSkin(): SabeeliWidgetKit.Theme = SabeeliWidgetKit.Skins.olive
    override fun render(context: Context, preferences: SharedPreferences, theme: SabeeliWidgetKit.Theme) =
        SabeeliWidgetKit.skinnedViews(context, layout, "tasbih://prayer").apply {
            val schedule = PrayerWidgetUpdater.getPrayerSchedule(context)
            // List.indexOf returns -1 when activePrayer is not one of FIVE, and that -1 is passed
            // to prayerDial as the active index.
            val active = FIVE.indexOf(schedule.activePrayer)
            setImageViewBitmap(
                R.id.sw_dial,
                SabeeliWidgetCanvas.prayerDial(
                    context,
                    todayMillis(preferences, FIVE),
                    active,
                    schedule.nextPrayerMillis,
                    theme,
                    SabeeliWidgetKit.string(preferences, "city_name"),
                    SabeeliWidgetKit.string(preferences, "gregorian_day_month"),
                    "${schedule.nextPrayerName} ${clock24(preferences, schedule.activePrayer)}",
                    schedule.countdownShort,
                ),
            )
            // Only the medium layout gets per-prayer cells; the other layouts show just the dial
            // and the buttons.
            if (layout == R.layout.prayer_clock_medium) {
                FIVE.forEach { p ->
                    SabeeliWidgetKit.prayerCell(this, p, clock(schedule, p), schedule.activePrayer == p, theme, false, PrayerWidgetUpdater.localizedPrayerName(preferences, p))
                }
            }
            setOnClickPendingIntent(R.id.sw_act_calendar, SabeeliWidgetKit.launch(context, "tasbih://calendar"))
            setOnClickPendingIntent(R.id.sw_act_tasbih, SabeeliWidgetKit.launch(context, "tasbih://tasbih"))
            setOnClickPendingIntent(R.id.sw_act_qibla, SabeeliWidgetKit.launch(context, "tasbih://qibla"))
            setOnClickPendingIntent(R.id.sw_act_adhan, SabeeliWidgetKit.launch(context, "tasbih://prayer/adhan"))
        }
}
