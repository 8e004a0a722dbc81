/*
 * Builds the small elapsed and remaining prayer widget as remote views, fetching the schedule
 * itself rather than taking it as an argument. It fills the active prayer's icon and time, the
 * next prayer's name, and a city line that falls back to a localized title. It then adds a live
 * countdown to the next prayer and a progress bar from windowProgress, both styled by the skin
 * argument.
 */
package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

public class PrayerElapsedRemainingSmallWidgetProvider extends PrayerScheduleWidgetProvider {

    /**
     * Charcoal skin returned by getSkin. Render styles with its own skin parameter, not with this
     * field.
     */
    private final SabeeliWidgetKit.Theme skin = SabeeliWidgetKit.Skins.INSTANCE.getCharcoal();

    @Override
    public SabeeliWidgetKit.Theme getSkin() {
        return skin;
    }

    @Override
    public RemoteViews render(Context context, SharedPreferences prefs, SabeeliWidgetKit.Theme skin) {
        requireRenderArgs(context, prefs, skin);
        SabeeliWidgetKit kit = SabeeliWidgetKit.INSTANCE;
        RemoteViews rv = kit.skinnedViews(context, R.layout.prayer_widget_elapsed_remaining_small, "tasbih://prayer");
        PrayerWidgetUpdater updater = PrayerWidgetUpdater.INSTANCE;
        PrayerScheduleInfo ps = updater.getPrayerSchedule(context);
        String lang = updater.lang(prefs);
        // Tries a language-suffixed key first, then the plain key, then the literal Prayer Times.
        // For example, lang ar reads widget_label_prayer_times_ar.
        String prayerTimesTitle = kit.string(prefs, "widget_label_prayer_times_" + lang, kit.string(prefs, "widget_label_prayer_times", "Prayer Times"));
        rv.setImageViewBitmap(R.id.sw_icon, SabeeliWidgetCanvas.INSTANCE.noorPrayerIcon(context, ps.getActivePrayer(), 32.0f));
        rv.setTextViewText(R.id.sw_next_label, updater.localizedAction(lang, "next_prayer_header"));
        rv.setTextViewText(R.id.sw_next_name, ps.getNextPrayerName());
        rv.setTextViewText(R.id.sw_next_time, PrayerWidgetProviderKt.clockFor(ps, ps.getActivePrayer()));
        rv.setTextViewText(R.id.sw_city, kit.string(prefs, "city_name", prayerTimesTitle));
        rv.setTextColor(R.id.sw_countdown, skin.getAccent());
        kit.countdown(rv, R.id.sw_countdown, ps.getNextPrayerMillis());
        kit.progress(rv, R.id.sw_progress, PrayerWidgetProviderKt.windowProgress(ps), skin);
        return rv;
    }
}
