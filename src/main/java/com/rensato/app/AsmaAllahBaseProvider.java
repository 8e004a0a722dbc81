package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.RemoteViews;

/**
 * Shared layout-renderer for the Asma-Allah widget sizes. Values stored in
 * the preferences override the localized default texts.
 */
public abstract class AsmaAllahBaseProvider extends SabeeliWidgetProvider {

    private final int layoutRes;
    /**
     * Every widget size shares this royal skin, because getSkin always returns it.
     */
    private final SabeeliWidgetKit.Theme skin = SabeeliWidgetKit.Skins.INSTANCE.getRoyal();

    public AsmaAllahBaseProvider(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    @Override
    public SabeeliWidgetKit.Theme getSkin() {
        return skin;
    }

    @Override
    public RemoteViews render(Context context,
                              SharedPreferences prefs,
                              SabeeliWidgetKit.Theme theme) {
        requireRenderArgs(context, prefs, theme);
        SabeeliWidgetKit kit = SabeeliWidgetKit.INSTANCE;

        RemoteViews views = kit.skinnedViews(context, layoutRes, "tasbih://allah_names");
        PrayerWidgetUpdater updater = PrayerWidgetUpdater.INSTANCE;
        // The language read from prefs decides which localized default strings are used when no
        // override is stored.
        String lang = updater.lang(prefs);

        views.setTextViewText(R.id.sw_eyebrow, kit.string(prefs, "asma_eyebrow",
                updater.localizedAction(lang, "from_allah_names")));
        views.setTextViewText(R.id.sw_name, kit.string(prefs, "asma_name",
                updater.localizedAction(lang, "sacred_allah")));
        // The name is highlighted in emerald green.
        views.setTextColor(R.id.sw_name, Color.parseColor("#4ADE80"));
        views.setTextViewText(R.id.sw_meaning, kit.string(prefs, "asma_meaning",
                updater.localizedAction(lang, "asma_default_meaning")));

        // The index defaults to 1 when no asma_number is stored. The shown number text comes from
        // localizedAsmaNumberOf99, which is given the same prefs.
        int asmaIndex = kit.int_(prefs, "asma_number", 1);
        views.setTextViewText(R.id.sw_number, updater.localizedAsmaNumberOf99(prefs, asmaIndex));
        return views;
    }
}
