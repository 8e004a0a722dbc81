/*
 * Shows the nearest upcoming occasion among Ramadan, Eid al-Fitr and Eid al-Adha. render reads the
 * three occasions with their stored day counts and picks the smallest count that is not negative.
 * It then writes an eyebrow label, the day count in the theme's accent color, a "days until"
 * caption and the occasion's name.
 */
package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import java.util.List;

public class RamadanEidSmallWidgetProvider extends SabeeliWidgetProvider {

    @Override
    public RemoteViews render(Context context,
                              SharedPreferences preferences,
                              SabeeliWidgetKit.Theme theme) {
        RemoteViews views = SabeeliWidgetKit.INSTANCE.views(context, R.layout.ramadan_eid_small, theme, "tasbih://ramadan");

        String lang = PrayerWidgetUpdater.INSTANCE.lang(preferences);
        List<Occasion> occasions = PrayerWidgetProviderKt.occasions(preferences, lang);

        // Nearest occasion that has not passed yet; the first one wins a tie.
        Occasion next = null;
        for (Occasion candidate : occasions) {
            // Negative counts are skipped. With counts [-1, 12, 12], Eid al-Fitr is chosen because
            // the strict < keeps the earlier of equal counts.
            if (candidate.getDays() >= 0 && (next == null || candidate.getDays() < next.getDays())) {
                next = candidate;
            }
        }

        // If every count is negative, Ramadan is shown. Its negative count then goes through
        // daysText as "-".
        if (next == null) {
            next = occasions.get(0);
        }

        views.setTextViewText(R.id.sw_eyebrow, PrayerWidgetUpdater.INSTANCE.localizedAction(lang, "upcoming_occasion"));
        views.setTextViewText(R.id.sw_next_days, PrayerWidgetProviderKt.daysText(next.getDays(), lang));
        views.setTextColor(R.id.sw_next_days, theme.getAccent());
        views.setTextViewText(R.id.sw_days_until, PrayerWidgetUpdater.INSTANCE.localizedAction(lang, "days_until"));
        views.setTextViewText(R.id.sw_next_label, next.getLabel());
        return views;
    }
}
