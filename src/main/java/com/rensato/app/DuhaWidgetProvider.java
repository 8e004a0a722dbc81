package com.rensato.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

/**
 * Built on PrayerScheduleWidgetProvider rather than the canvas base, so it builds its own
 * RemoteViews with the mint skin.
 */
public class DuhaWidgetProvider extends PrayerScheduleWidgetProvider {
    private final SabeeliWidgetKit.Theme skin = SabeeliWidgetKit.Skins.INSTANCE.getMint();

    @Override
    public SabeeliWidgetKit.Theme getSkin() {
        return skin;
    }

    @Override
    public RemoteViews render(Context context, SharedPreferences prefs, SabeeliWidgetKit.Theme s) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.sabeeli_canvas_small);
        // The schedule is fetched on every render rather than passed in.
        PrayerScheduleInfo schedule = PrayerWidgetUpdater.INSTANCE.getPrayerSchedule(context);
        Bitmap bmp = SabeeliMintNoorCanvas.INSTANCE.mintRehalDuha(context, prefs, schedule);
        views.setImageViewBitmap(R.id.widget_canvas, bmp);
        
        // One PendingIntent serves the root and both tap areas, all opening the Duha deep link.
        PendingIntent pi = SabeeliWidgetKit.INSTANCE.launch(context, "tasbih://prayer/duha");
        views.setOnClickPendingIntent(R.id.widget_root, pi);
        views.setOnClickPendingIntent(R.id.widget_tap_primary, pi);
        views.setOnClickPendingIntent(R.id.widget_tap_secondary, pi);
        return views;
    }
}
