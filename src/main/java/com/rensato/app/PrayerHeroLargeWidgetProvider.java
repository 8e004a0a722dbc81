/*
 * Supplies the large hero layout to the hero base provider and returns the olive skin from
 * getSkin.
 */
package com.rensato.app;

public class PrayerHeroLargeWidgetProvider extends PrayerHeroBaseProvider {

    private final SabeeliWidgetKit.Theme skin = SabeeliWidgetKit.Skins.INSTANCE.getOlive();

    public PrayerHeroLargeWidgetProvider() {
        super(R.layout.prayer_hero_large);
    }

    @Override
    public SabeeliWidgetKit.Theme getSkin() {
        return skin;
    }
}
