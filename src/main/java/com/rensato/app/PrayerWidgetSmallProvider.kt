/*
 * Renders the small prayer widget: city or localized title, the Hijri day name, the next prayer's
 * name and time with an accent-coloured countdown, and a progress bar whose value windowProgress
 * derives from the same schedule snapshot.
 */
package com.rensato.app

import android.content.Context
import android.content.SharedPreferences
import android.widget.RemoteViews
import com.rensato.app.PrayerWidgetProviderKt.windowProgress

/** Small prayer widget: next prayer countdown and progress through the current prayer window. */
class PrayerWidgetSmallProvider : PrayerScheduleWidgetProvider() {
    override fun render(context: Context, prefs: SharedPreferences, skin: SabeeliWidgetKit.Theme): RemoteViews {
        val views = SabeeliWidgetKit.views(context, R.layout.prayer_widget_small, skin, "tasbih://prayer")

        val dashboard = PrayerWidgetUpdater.getPrayerSchedule(context)
        val locale = PrayerWidgetUpdater.lang(prefs)
        val listTitleKey = "widget_label_prayer_times_$locale"
        
        val fallbackTitle = "Prayer Times"
        // The title only appears when no city_name is stored; it resolves from the language key,
        // then the generic key, then fallbackTitle.
        val listTitle = SabeeliWidgetKit.string(prefs, listTitleKey, SabeeliWidgetKit.string(prefs, "widget_label_prayer_times", fallbackTitle))
        
        views.setTextViewText(R.id.sw_city, SabeeliWidgetKit.string(prefs, "city_name", listTitle))
        // The view with the prev-label id shows the Hijri day name here.
        views.setTextViewText(R.id.sw_prev_label, SabeeliWidgetKit.string(prefs, "hijri_day_name"))
        views.setTextViewText(R.id.sw_next_name, dashboard.nextPrayerName)
        views.setTextViewText(R.id.sw_next_time, dashboard.nextPrayerTime)
        views.setTextColor(R.id.sw_countdown, skin.accent)
        SabeeliWidgetKit.countdown(views, R.id.sw_countdown, dashboard.nextPrayerMillis)

        SabeeliWidgetKit.progress(views, R.id.sw_progress, windowProgress(dashboard), skin)
        return views
    }
}
