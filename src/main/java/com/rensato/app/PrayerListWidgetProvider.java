/*
 * Fills a five-row list widget with the upcoming prayers. render inflates the list layout with its
 * tap link and reads the current prayer schedule. It then writes each prayer's localized name and
 * the text clock24 gives for it into the row at the same position. The athan skin is fixed per
 * instance and returned by getSkin, while refresh alarms come from the parent onUpdate.
 */
package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

public class PrayerListWidgetProvider extends PrayerScheduleWidgetProvider {

    private final SabeeliWidgetKit.Theme skin = SabeeliWidgetKit.Skins.INSTANCE.getAthan();

    // Name and time view ids for each of the five rows.
    private final List<Pair<Integer, Integer>> ids = CollectionsKt.listOf(
        new Pair<>(R.id.sw_row0_name, R.id.sw_row0_time),
        new Pair<>(R.id.sw_row1_name, R.id.sw_row1_time),
        new Pair<>(R.id.sw_row2_name, R.id.sw_row2_time),
        new Pair<>(R.id.sw_row3_name, R.id.sw_row3_time),
        new Pair<>(R.id.sw_row4_name, R.id.sw_row4_time)
    );

    @Override
    public SabeeliWidgetKit.Theme getSkin() {
        return skin;
    }

    @Override
    public RemoteViews render(Context context,
                              SharedPreferences preferences,
                              SabeeliWidgetKit.Theme theme) {
        RemoteViews views = SabeeliWidgetKit.INSTANCE.skinnedViews(context, R.layout.prayer_widget_list, "tasbih://prayer");

        PrayerScheduleInfo schedule = PrayerWidgetUpdater.INSTANCE.getPrayerSchedule(context);
        // i walks ids in step with the prayers from fromNext, so the first prayer returned fills
        // row 0. fromNext is asked for ids.size() entries because ids.get(i) has a pair only for
        // positions 0 to 4.
        int i = 0;
        for (String prayer : SabeeliGalleryWidgetsKt.fromNext(schedule, ids.size())) {
            Pair<Integer, Integer> pair = ids.get(i);
            views.setTextViewText(pair.getFirst(), PrayerWidgetUpdater.INSTANCE.localizedPrayerName(preferences, prayer));
            views.setTextViewText(pair.getSecond(), SabeeliGalleryWidgetsKt.clock24(preferences, prayer));
            i++;
        }
        return views;
    }
}
