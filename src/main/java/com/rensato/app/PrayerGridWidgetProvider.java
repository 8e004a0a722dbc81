package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.google.android.gms.internal.measurement.f2_2;

import tuples.PrayerTileIds;
import kotlin.collections.MapsKt;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Prayer grid: header plus tiles for the upcoming prayers, each showing a
 * tinted icon, the localized prayer name and its time.
 */
public class PrayerGridWidgetProvider extends PrayerScheduleWidgetProvider {

    private final SabeeliWidgetKit.Theme skin = SabeeliWidgetKit.Skins.INSTANCE.getAthan();

    @Override
    public SabeeliWidgetKit.Theme getSkin() {
        return this.skin;
    }

    @Override
    public RemoteViews render(Context context, SharedPreferences prefs, SabeeliWidgetKit.Theme skin) {
        f2_2.u(context, prefs, skin);
        RemoteViews rv = SabeeliWidgetKit.INSTANCE.skinnedViews(context, R.layout.prayer_grid_large, "tasbih://prayer");
        PrayerScheduleInfo ps = PrayerWidgetUpdater.INSTANCE.getPrayerSchedule(context);
        SabeeliGalleryWidgetsKt.athanHeader(rv, context, prefs, ps, 40.0f);
        int i = 0;
        // Up to 5 prayers are requested, but tiles holds four entries.
        for (Object obj : CollectionsKt.toList((Iterable) SabeeliGalleryWidgetsKt.fromNext(ps, 5))) {
            int i2 = i + 1;
            // This guards the index counter against int overflow before it is used as a list
            // index.
            if (i < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            String prayer = (String) obj;
            PrayerTileIds ids = this.tiles.get(i);
            int iid = ((Number) ids.iconId).intValue();
            int nid = ((Number) ids.nameId).intValue();
            int tid = ((Number) ids.timeId).intValue();
            // The icon comes from PRAYER_ICONS keyed by the prayer string.
            rv.setImageViewResource(iid, ((Number) MapsKt.getValue(SabeeliGalleryWidgetsKt.PRAYER_ICONS, prayer)).intValue());
            // -1 is the ARGB int 0xFFFFFFFF, opaque white.
            SabeeliGalleryWidgetsKt.tintIcon(rv, iid, -1);
            rv.setTextViewText(nid, PrayerWidgetUpdater.INSTANCE.localizedPrayerName(prefs, prayer));
            rv.setTextViewText(tid, SabeeliGalleryWidgetsKt.clock24(prefs, prayer));
            i = i2;
        }
        // Only the first tile gets a click target, which opens the adhan deep link.
        rv.setOnClickPendingIntent(R.id.sw_t0, SabeeliWidgetKit.INSTANCE.launch(context, "tasbih://prayer/adhan"));
        return rv;
    }
    /**
     * The order matters: index i here fills the i-th upcoming prayer.
     */
    private final List<PrayerTileIds> tiles = CollectionsKt.listOf(new PrayerTileIds[]{new PrayerTileIds(R.id.sw_t0_icon, R.id.sw_t0_name, R.id.sw_t0_time), new PrayerTileIds(R.id.sw_t1_icon, R.id.sw_t1_name, R.id.sw_t1_time), new PrayerTileIds(R.id.sw_t2_icon, R.id.sw_t2_name, R.id.sw_t2_time), new PrayerTileIds(R.id.sw_t3_icon, R.id.sw_t3_name, R.id.sw_t3_time)});
}
