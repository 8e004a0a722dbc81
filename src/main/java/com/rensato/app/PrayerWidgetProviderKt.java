/*
 * Static helpers shared by prayer widgets, plus one registry. The helpers turn a
 * PrayerScheduleInfo into progress fractions and per-prayer text, build the Ramadan and Eid
 * occasion list from stored day counts, and format a day count for display. The widget-class array
 * is exposed through a getter.
 */
package com.rensato.app;

import android.content.SharedPreferences;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class PrayerWidgetProviderKt {

    /**
     * The result is the fraction of the gap between the previous and next prayer that has passed.
     * For example, a 3-hour gap of 10,800,000 ms with 3,600,000 ms elapsed gives about 0.333. A
     * zero or negative gap returns 0 rather than dividing by it.
     */
    static float windowProgress(PrayerScheduleInfo info) {
        long span = info.getNextPrayerMillis() - info.getPreviousPrayerMillis();
        return span > 0 ? (float) info.getElapsedMillis() / span : 0.0f;
    }

    /**
     * Maps a prayer key to the schedule's raw value for it. Keys must be lowercase and exact, and
     * any other key, including a mistyped one, gives an empty string.
     */
    static String clockFor(PrayerScheduleInfo info, String prayer) {
        switch (prayer) {
            case "fajr":    return info.getFajrRaw();
            case "sunrise": return info.getSunriseRaw();
            case "dhuhr":   return info.getDhuhrRaw();
            case "asr":     return info.getAsrRaw();
            case "maghrib": return info.getMaghribRaw();
            case "isha":    return info.getIshaRaw();
            default:        return "";
        }
    }

    /**
     * Same key mapping as clockFor but returns the time getters, with an empty string for unknown
     * keys.
     */
    static String timeFor(PrayerScheduleInfo info, String prayer) {
        switch (prayer) {
            case "fajr":    return info.getFajrTime();
            case "sunrise": return info.getSunriseTime();
            case "dhuhr":   return info.getDhuhrTime();
            case "asr":     return info.getAsrTime();
            case "maghrib": return info.getMaghribTime();
            case "isha":    return info.getIshaTime();
            default:        return "";
        }
    }

    /**
     * Always builds three entries in a fixed order (Ramadan, Eid al-Fitr, Eid al-Adha). Each label
     * is localized for lang, and the day count is read from preferences with -1 passed as the
     * fallback. Callers rely on the Ramadan entry being first.
     */
    static List<Occasion> occasions(SharedPreferences p, String lang) {
        return CollectionsKt.listOf(
            new Occasion(PrayerWidgetUpdater.INSTANCE.localizedAction(lang, "ramadan"), SabeeliWidgetKit.INSTANCE.int_(p, "ramadan_days_left", -1)),
            new Occasion(PrayerWidgetUpdater.INSTANCE.localizedAction(lang, "eid_fitr"), SabeeliWidgetKit.INSTANCE.int_(p, "eid_fitr_days_left", -1)),
            new Occasion(PrayerWidgetUpdater.INSTANCE.localizedAction(lang, "eid_adha"), SabeeliWidgetKit.INSTANCE.int_(p, "eid_adha_days_left", -1))
        );
    }

    /**
     * A negative count shows "-", zero shows the localized "today" text, and anything else shows
     * the plain number, so 12 becomes "12".
     */
    static String daysText(int days, String lang) {
        if (days < 0) return "-";
        if (days == 0) return PrayerWidgetUpdater.INSTANCE.localizedAction(lang, "today");
        return String.valueOf(days);
    }

    /**
     * Nineteen widget classes typed as SabeeliWidgetProvider subclasses, built from a raw Class
     * array.
     */
    private static final Class<? extends SabeeliWidgetProvider>[] SABEELI_WIDGET_PROVIDERS = new Class[] {
        PrayerWidgetGreenProvider.class,
        PrayerElapsedRemainingSmallWidgetProvider.class,
        PrayerElapsedRemainingWidgetProvider.class,
        PrayerWidgetSmallProvider.class,
        PrayerWidgetProvider.class,
        PrayerWidgetLargeProvider.class,
        HijriDateWidgetSmallProvider.class,
        HijriDateWidgetMediumProvider.class,
        FastingSmallWidgetProvider.class,
        FastingMediumWidgetProvider.class,
        VariedAthkarWidgetProvider.class,
        HadithWidgetProvider.class,
        RamadanEidSmallWidgetProvider.class,
        RamadanEidMediumWidgetProvider.class,
        InteractiveCounterSmallWidgetProvider.class,
        InteractiveCounterMediumWidgetProvider.class,
        QuranAyahSmallWidgetProvider.class,
        QuranAyahMediumWidgetProvider.class,
        WuduWidgetProvider.class
    };

    /**
     * Returns the array field itself, so changing an element through this result changes it for
     * every later caller.
     */
    public static Class<? extends SabeeliWidgetProvider>[] getSABEELI_WIDGET_PROVIDERS() {
        return SABEELI_WIDGET_PROVIDERS;
    }
}
