/*
 * Gives the shared prayer clock base provider the medium layout; nothing else is overridden.
 */
package com.rensato.app;

public class PrayerClockMediumWidgetProvider extends PrayerClockBaseProvider {

    public PrayerClockMediumWidgetProvider() {
        super(R.layout.prayer_clock_medium);
    }
}
