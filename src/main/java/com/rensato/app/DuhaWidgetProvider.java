/*
 * Small prayer-schedule widget that draws its whole face as one bitmap from
 * SabeeliMintNoorCanvas.mintRehalDuha. It keeps the mint theme as its skin.
 */
package com.rensato.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

public class DuhaWidgetProvider extends PrayerScheduleWidgetProvider {
    /**
     * Theme fetched once per provider instance and returned by getSkin.
     */
    private final SabeeliWidgetKit.Theme skin = SabeeliWidgetKit.Skins.INSTANCE.getMint();

    @Override
    public SabeeliWidgetKit.Theme getSkin() {
        return skin;
    }

    @Override
    public RemoteViews render(Context context, SharedPreferences prefs, SabeeliWidgetKit.Theme skin) {
        // The schedule is read inside render, not passed in, so each render uses the current
        // schedule.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.sabeeli_canvas_small);
        PrayerScheduleInfo schedule = PrayerWidgetUpdater.INSTANCE.getPrayerSchedule(context);
        views.setImageViewBitmap(R.id.widget_canvas, SabeeliMintNoorCanvas.INSTANCE.mintRehalDuha(context, prefs, schedule));
        
        // A single launch intent for the duha deep link serves root, primary and secondary, so
        // every tap area opens the same screen.
        PendingIntent launch = SabeeliWidgetKit.INSTANCE.launch(context, "tasbih://prayer/duha");
        views.setOnClickPendingIntent(R.id.widget_root, launch);
        views.setOnClickPendingIntent(R.id.widget_tap_primary, launch);
        views.setOnClickPendingIntent(R.id.widget_tap_secondary, launch);
        return views;
    }
}
