/*
 * Base class for prayer widgets. After the inherited update runs, it schedules an alarm at the
 * next prayer's time so the widget is updated again then.
 */
package com.rensato.app;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;

public abstract class PrayerScheduleWidgetProvider extends SabeeliWidgetProvider {

    @Override
    public void onUpdate(Context context,
                         AppWidgetManager appWidgetManager,
                         int[] appWidgetIds,
                         SharedPreferences preferences) {
        // The base update runs first, then the schedule is read fresh to get getNextPrayerMillis
        // for the alarm.
        super.onUpdate(context, appWidgetManager, appWidgetIds, preferences);
        PrayerWidgetUpdater.INSTANCE.scheduleNextPrayerAlarm(
            context,
            PrayerWidgetUpdater.INSTANCE.getPrayerSchedule(context).getNextPrayerMillis()
        );
    }
}
