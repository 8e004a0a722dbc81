/*
 * Supplies the medium hero layout to the hero base provider and returns the ivory skin from
 * getSkin.
 */
package com.rensato.app;

public class PrayerHeroMediumWidgetProvider extends PrayerHeroBaseProvider {

    private final SabeeliWidgetKit.Theme skin = SabeeliWidgetKit.Skins.INSTANCE.getIvory();

    public PrayerHeroMediumWidgetProvider() {
        super(R.layout.prayer_hero_medium);
    }

    @Override
    public SabeeliWidgetKit.Theme getSkin() {
        return skin;
    }
}
