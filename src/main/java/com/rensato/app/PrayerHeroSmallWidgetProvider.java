/*
 * Supplies the small hero layout to the hero base provider and returns the olive skin from
 * getSkin.
 */
package com.rensato.app;

public class PrayerHeroSmallWidgetProvider extends PrayerHeroBaseProvider {

    private final SabeeliWidgetKit.Theme skin = SabeeliWidgetKit.Skins.INSTANCE.getOlive();

    public PrayerHeroSmallWidgetProvider() {
        super(R.layout.prayer_hero_small);
    }

    @Override
    public SabeeliWidgetKit.Theme getSkin() {
        return skin;
    }
}
