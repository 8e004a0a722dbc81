package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.RemoteViews;

import java.util.List;

import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

/**
 * Prayer grid: header plus tiles for the upcoming prayers, each showing a
 * tinted icon, the localized prayer name and its time.
 */
public class PrayerGridWidgetProvider extends PrayerScheduleWidgetProvider {

    /**
     * Athan skin returned by getSkin. Render uses its own skin argument instead, and only passes
     * that argument to the check.
     */
    private final SabeeliWidgetKit.Theme skin = SabeeliWidgetKit.Skins.INSTANCE.getAthan();

    @Override
    public SabeeliWidgetKit.Theme getSkin() {
        return skin;
    }

    @Override
    public RemoteViews render(Context context, SharedPreferences prefs, SabeeliWidgetKit.Theme skin) {
        requireRenderArgs(context, prefs, skin);
        RemoteViews rv = SabeeliWidgetKit.INSTANCE.skinnedViews(context, R.layout.prayer_grid_large, "tasbih://prayer");
        PrayerScheduleInfo ps = PrayerWidgetUpdater.INSTANCE.getPrayerSchedule(context);
        SabeeliGalleryWidgetsKt.athanHeader(rv, context, prefs, ps, 40.0f);
        // i advances with the loop, so each prayer lands in the tile at the same position.
        // fromNext must yield at most four prayers, since tiles.get throws past index three. If it
        // yields fewer, the later tiles keep whatever the layout holds.
        int i = 0;
        // Four prayers are requested, one per tile.
        for (String prayer : SabeeliGalleryWidgetsKt.fromNext(ps, 4)) {
            // Icon, name and time view ids of the tile.
            Triple<Integer, Integer, Integer> ids = tiles.get(i);
            int iconId = ids.getFirst();
            int nameId = ids.getSecond();
            int timeId = ids.getThird();
            // Kotlin's getValue throws if the prayer has no entry in PRAYER_ICONS, so every name
            // that fromNext returns needs an icon there.
            rv.setImageViewResource(iconId, MapsKt.getValue(SabeeliGalleryWidgetsKt.PRAYER_ICONS, prayer));
            SabeeliGalleryWidgetsKt.tintIcon(rv, iconId, Color.WHITE);
            rv.setTextViewText(nameId, PrayerWidgetUpdater.INSTANCE.localizedPrayerName(prefs, prayer));
            rv.setTextViewText(timeId, SabeeliGalleryWidgetsKt.clock24(prefs, prayer));
            i++;
        }
        rv.setOnClickPendingIntent(R.id.sw_t0, SabeeliWidgetKit.INSTANCE.launch(context, "tasbih://prayer/adhan"));
        return rv;
    }
    /**
     * Initialized when the provider is constructed, so it is ready before render runs even though
     * it is declared below it.
     */
    private final List<Triple<Integer, Integer, Integer>> tiles = CollectionsKt.listOf(
        new Triple<>(R.id.sw_t0_icon, R.id.sw_t0_name, R.id.sw_t0_time),
        new Triple<>(R.id.sw_t1_icon, R.id.sw_t1_name, R.id.sw_t1_time),
        new Triple<>(R.id.sw_t2_icon, R.id.sw_t2_name, R.id.sw_t2_time),
        new Triple<>(R.id.sw_t3_icon, R.id.sw_t3_name, R.id.sw_t3_time)
    );
}
