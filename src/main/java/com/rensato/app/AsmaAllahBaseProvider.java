package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.RemoteViews;

import java.util.Objects;

/**
 * Shared layout-renderer for the Asma-Allah widget sizes. Values stored in
 * the preferences override the localized default texts.
 */
public abstract class AsmaAllahBaseProvider extends SabeeliWidgetProvider {

    private final int layoutRes;
    /**
     * The royal skin is fixed for every Asma-Allah size.
     */
    private final SabeeliWidgetKit.Theme skin = SabeeliWidgetKit.Skins.INSTANCE.getRoyal();

    public AsmaAllahBaseProvider(final int layoutRes) {
        this.layoutRes = layoutRes;
    }

    @Override
    public SabeeliWidgetKit.Theme getSkin() {
        return skin;
    }

    @Override
    public RemoteViews render(final Context ctx,
                              final SharedPreferences sp,
                              final SabeeliWidgetKit.Theme theme) {
        Objects.requireNonNull(ctx, "ctx");
        Objects.requireNonNull(sp, "sp");
        Objects.requireNonNull(theme, "theme");
        final SabeeliWidgetKit k = SabeeliWidgetKit.INSTANCE;
        final String deepLink = "tasbih://allah_names";

        // Tapping the widget opens the Allah-names screen.
        final RemoteViews v = k.skinnedViews(ctx, layoutRes, deepLink);
        final PrayerWidgetUpdater u = PrayerWidgetUpdater.INSTANCE;
        final String lang = u.lang(sp);

        // Each text reads its preference key first and falls back to the localized default in the
        // current language.
        v.setTextViewText(R.id.sw_eyebrow, k.string(sp, "asma_eyebrow",
                u.localizedAction(lang, "from_allah_names")));
        v.setTextViewText(R.id.sw_name, k.string(sp, "asma_name",
                u.localizedAction(lang, "sacred_allah")));
        // The name is highlighted in emerald green.
        v.setTextColor(R.id.sw_name, Color.parseColor("#4ADE80"));
        v.setTextViewText(R.id.sw_meaning, k.string(sp, "asma_meaning",
                u.localizedAction(lang, "asma_default_meaning")));

        // With no stored value, the index defaults to 1, so the widget shows the first of the 99
        // names.
        final int asmaIndex = k.int_(sp, "asma_number", 1);
        // Formats the index in the user's language as a position out of 99.
        v.setTextViewText(R.id.sw_number, u.localizedAsmaNumberOf99(sp, asmaIndex));
        return v;
    }
}
