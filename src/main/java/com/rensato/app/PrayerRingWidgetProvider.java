/*
 * Renders the smallest prayer ring widget: the ring layout with only the athan header filled from
 * the current schedule, and no upcoming-prayer rows. The athan skin comes from getSkin.
 */
package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

public class PrayerRingWidgetProvider extends PrayerScheduleWidgetProvider {

    private final SabeeliWidgetKit.Theme skin = SabeeliWidgetKit.Skins.INSTANCE.getAthan();

    @Override
    public SabeeliWidgetKit.Theme getSkin() {
        return skin;
    }

    @Override
    public RemoteViews render(Context context,
                              SharedPreferences preferences,
                              SabeeliWidgetKit.Theme theme) {
        RemoteViews views = SabeeliWidgetKit.INSTANCE.skinnedViews(context, R.layout.prayer_widget_ring, "tasbih://prayer");

        // The header is the whole content here, so the schedule is fetched inline. The medium ring
        // passes 44.0f instead of 48.0f.
        SabeeliGalleryWidgetsKt.athanHeader(views, context, preferences,
            PrayerWidgetUpdater.INSTANCE.getPrayerSchedule(context), 48.0f);

        return views;
    }
}
