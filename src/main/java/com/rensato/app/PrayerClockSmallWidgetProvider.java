/*
 * Gives the shared prayer clock base provider the small layout; nothing else is overridden.
 */
package com.rensato.app;

public class PrayerClockSmallWidgetProvider extends PrayerClockBaseProvider {

    public PrayerClockSmallWidgetProvider() {
        super(R.layout.prayer_clock_small);
    }
}
