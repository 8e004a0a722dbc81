/*
 * Provides the Prayer Hero widget family, which is built around the next prayer's name, time and
 * countdown. The layout passed by each subclass decides how much is shown. The small layout shows
 * only the next prayer. Every other layout also shows the time elapsed since the previous prayer.
 * The large layout adds a cell and a status dot for each of the FIVE prayers. The mosque-arch
 * artwork is sized to fit the chosen layout.
 */
package com.rensato.app

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color

/**
 * getSkin is not overridden here, so the theme passed to render comes from the subclass or the
 * parent.
 */
abstract class PrayerHeroBaseProvider(private val layout: Int) : PrayerScheduleWidgetProvider() {
    override fun render(context: Context, preferences: SharedPreferences, theme: SabeeliWidgetKit.Theme) =
        SabeeliWidgetKit.skinnedViews(context, layout, "tasbih://prayer").apply {
            val schedule = PrayerWidgetUpdater.getPrayerSchedule(context)
            val lang = PrayerWidgetUpdater.lang(preferences)
            setTextViewText(R.id.sw_next_label, PrayerWidgetUpdater.localizedAction(lang, "next_prayer_header"))
            setTextViewText(R.id.sw_in_prefix, PrayerWidgetUpdater.localizedAction(lang, "in_prefix"))
            setTextViewText(R.id.sw_city, SabeeliWidgetKit.string(preferences, "city_name"))
            setTextViewText(R.id.sw_date, SabeeliWidgetKit.string(preferences, "gregorian_day_month"))
            setTextViewText(R.id.sw_next_name, schedule.nextPrayerName)
            // Only the medium layout appends a " · " separator after the next prayer's time.
            setTextViewText(R.id.sw_next_time, if (layout == R.layout.prayer_hero_medium) "${schedule.nextPrayerTime} · " else schedule.nextPrayerTime)
            setTextColor(R.id.sw_countdown, theme.accent)
            SabeeliWidgetKit.countdown(this, R.id.sw_countdown, schedule.nextPrayerMillis)

            // Every layout except the small one gets the "since" row, which counts up from
            // previousPrayerMillis.
            if (layout != R.layout.prayer_hero_small) {
                setTextViewText(R.id.sw_since_prefix, PrayerWidgetUpdater.localizedAction(lang, "since_prefix"))
                setTextViewText(R.id.sw_prev_name, schedule.previousPrayerName)
                SabeeliWidgetKit.countUp(this, R.id.sw_elapsed, schedule.previousPrayerMillis)
                tintIcon(this, R.id.sw_check, theme.accent)
            }
            // The artwork size in dp depends on the layout: small is 44×58, large is 92×108, and
            // any other layout is 78×82.
            val (artWidth, artHeight) = if (layout == R.layout.prayer_hero_small) 44f to 58f else if (layout == R.layout.prayer_hero_large) 92f to 108f else 78f to 82f
            setImageViewBitmap(R.id.sw_art, SabeeliWidgetCanvas.mosqueArchArtwork(context, artWidth, artHeight, theme))
            if (layout == R.layout.prayer_hero_large) {
                FIVE.forEach { p ->
                    val active = schedule.activePrayer == p
                    SabeeliWidgetKit.prayerCell(this, p, clock(schedule, p), active, theme, false, PrayerWidgetUpdater.localizedPrayerName(preferences, p))
                    // The active prayer's dot uses the accent colour. Each other dot uses the ink
                    // colour's RGB at alpha 110 of 255, about 43% opacity.
                    tintIcon(this, Ids.INSTANCE.dot.getValue(p), if (active) theme.accent else Color.argb(110, Color.red(theme.ink), Color.green(theme.ink), Color.blue(theme.ink)))
                }
            }
            setOnClickPendingIntent(R.id.sw_act_calendar, SabeeliWidgetKit.launch(context, "tasbih://calendar"))
            setOnClickPendingIntent(R.id.sw_act_tasbih, SabeeliWidgetKit.launch(context, "tasbih://tasbih"))
            setOnClickPendingIntent(R.id.sw_act_qibla, SabeeliWidgetKit.launch(context, "tasbih://qibla"))
            setOnClickPendingIntent(R.id.sw_act_adhan, SabeeliWidgetKit.launch(context, "tasbih://prayer/adhan"))
        }
}
