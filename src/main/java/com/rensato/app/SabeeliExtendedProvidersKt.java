/*
 * Holds one fixed registry of 49 widget provider classes, covering many widget designs, behind a
 * static getter. Entries are typed only as AppWidgetProvider subclasses, so the list is not
 * limited to SabeeliWidgetProvider subclasses. The three Royal canvas providers defined in this
 * document are among them.
 */
package com.rensato.app;

import android.appwidget.AppWidgetProvider;

public final class SabeeliExtendedProvidersKt {

    /**
     * Built from a raw Class array, so the element type is not checked when the array is created.
     * Any new widget class meant to be found through this registry has to be added here by hand.
     */
    private static final Class<? extends AppWidgetProvider>[] SABEELI_EXTENDED_PROVIDERS = new Class[] {
        HijriCalendarSmallWidgetProvider.class,
        GoldCombinedSmallWidgetProvider.class,
        GoldCombinedMediumWidgetProvider.class,
        GoldDhikrWidgetProvider.class,
        PrayerHeroLightWidgetProvider.class,
        GoldWeatherWidgetProvider.class,
        AthanLiveBannerWidgetProvider.class,
        AthanDayRowWidgetProvider.class,
        AthanGaugeWidgetProvider.class,
        CharcoalCircleWidgetProvider.class,
        CharcoalScheduleWidgetProvider.class,
        CharcoalRowWidgetProvider.class,
        CharcoalTileWidgetProvider.class,
        ObsidianArchCalendarWidgetProvider.class,
        GoldCalligraphyWidgetProvider.class,
        CrescentQiblaWidgetProvider.class,
        EmeraldAllahClockWidgetProvider.class,
        TombstonePrayerWidgetProvider.class,
        MosqueMedallionWidgetProvider.class,
        RoyalQuranDuaSmallWidgetProvider.class,
        RoyalQuranDuaMediumWidgetProvider.class,
        HopeQuoteWidgetProvider.class,
        RoyalBeadsTasbihWidgetProvider.class,
        ScallopedDaySealWidgetProvider.class,
        ObsidianGregCardWidgetProvider.class,
        ObsidianHijriCardWidgetProvider.class,
        LanternHijriCalendarWidgetProvider.class,
        KaabaHexClockWidgetProvider.class,
        LanternPrayerScheduleWidgetProvider.class,
        MakeWayQuoteWidgetProvider.class,
        SlidingBeadsTasbihWidgetProvider.class,
        GuillocheQiblaWidgetProvider.class,
        ObsidianCountdownWidgetProvider.class,
        FiligreeCrescentClockWidgetProvider.class,
        NeonGreenCalendarMediumWidgetProvider.class,
        NeonGreenCalendarLargeWidgetProvider.class,
        MosqueArchHijriWidgetProvider.class,
        GoldPrayerGridWidgetProvider.class,
        AstrolabeQiblaWidgetProvider.class,
        MintAllahNameWidgetProvider.class,
        MintClockWidgetProvider.class,
        MintHijriWidgetProvider.class,
        MintQiblaWidgetProvider.class,
        MintQuotesWidgetProvider.class,
        MintSalahTimeWidgetProvider.class,
        MintTasbihWidgetProvider.class,
        NoorClockWidgetProvider.class,
        NoorDuaHandsWidgetProvider.class,
        NoorPrayerTimesWidgetProvider.class
    };

    /**
     * Returns the array field itself, so any caller that assigns an element changes the registry
     * for all later readers.
     */
    public static Class<? extends AppWidgetProvider>[] getSABEELI_EXTENDED_PROVIDERS() {
        return SABEELI_EXTENDED_PROVIDERS;
    }
}
