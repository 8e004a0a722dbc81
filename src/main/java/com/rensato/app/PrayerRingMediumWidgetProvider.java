/*
 * Renders a medium ring widget for the prayer schedule. render inflates the medium ring layout and
 * fills its header from the schedule through athanHeader. It then writes the next four prayers'
 * localized names and times into four name/time rows. The athan skin is held per instance and
 * returned by getSkin, and alarm scheduling comes from the parent class.
 */
package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

public class PrayerRingMediumWidgetProvider extends PrayerScheduleWidgetProvider {

    private final SabeeliWidgetKit.Theme skin = SabeeliWidgetKit.Skins.INSTANCE.getAthan();

    // Name and time view ids for each upcoming-prayer row.
    private final List<Pair<Integer, Integer>> ids = CollectionsKt.listOf(
        new Pair<>(R.id.sw_up0_name, R.id.sw_up0_time),
        new Pair<>(R.id.sw_up1_name, R.id.sw_up1_time),
        new Pair<>(R.id.sw_up2_name, R.id.sw_up2_time),
        new Pair<>(R.id.sw_up3_name, R.id.sw_up3_time)
    );

    @Override
    public SabeeliWidgetKit.Theme getSkin() {
        return skin;
    }

    @Override
    public RemoteViews render(Context context,
                              SharedPreferences preferences,
                              SabeeliWidgetKit.Theme theme) {
        RemoteViews views = SabeeliWidgetKit.INSTANCE.skinnedViews(context, R.layout.prayer_widget_ring_medium, "tasbih://prayer");

        PrayerScheduleInfo schedule = PrayerWidgetUpdater.INSTANCE.getPrayerSchedule(context);
        // The header and the rows below read the same schedule object, so both show one snapshot.
        // The header gets 44.0f here, where the single-ring widget passes 48.0f.
        SabeeliGalleryWidgetsKt.athanHeader(views, context, preferences, schedule, 44.0f);

        int i = 0;
        // The literal 4 must match the four pairs in ids. A larger count runs past ids.get(i), and
        // a smaller one leaves the last rows with whatever the layout holds.
        for (String prayer : SabeeliGalleryWidgetsKt.fromNext(schedule, 4)) {
            Pair<Integer, Integer> pair = ids.get(i);
            views.setTextViewText(pair.getFirst(), PrayerWidgetUpdater.INSTANCE.localizedPrayerName(preferences, prayer));
            views.setTextViewText(pair.getSecond(), SabeeliGalleryWidgetsKt.clock24(preferences, prayer));
            i++;
        }
        return views;
    }
}
