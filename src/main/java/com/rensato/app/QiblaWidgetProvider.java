/*
 * Renders a Qibla compass widget from a bearing stored in preferences. The title comes from a
 * stored string with a localized fallback. With no stored bearing it shows a prompt and returns
 * early. Otherwise it draws a rose bitmap with the render theme and adds a localized bearing
 * summary.
 */
package com.rensato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

public class QiblaWidgetProvider extends SabeeliWidgetProvider {

    private final SabeeliWidgetKit.Theme skin = SabeeliWidgetKit.Skins.INSTANCE.getRoyal();

    @Override
    public SabeeliWidgetKit.Theme getSkin() {
        return skin;
    }

    @Override
    public RemoteViews render(Context context,
                              SharedPreferences preferences,
                              SabeeliWidgetKit.Theme theme) {
        RemoteViews views = SabeeliWidgetKit.INSTANCE.skinnedViews(context, R.layout.qibla_widget, "tasbih://qibla");
        SabeeliWidgetKit kit = SabeeliWidgetKit.INSTANCE;

        String lang = PrayerWidgetUpdater.INSTANCE.lang(preferences);
        // A stored "qibla_title" string wins, and the localized text for lang is used only when it
        // is missing.
        views.setTextViewText(R.id.sw_title,
            kit.string(preferences, "qibla_title", PrayerWidgetUpdater.INSTANCE.localizedAction(lang, "qibla_title")));
        // The fallback -1 is what marks "no bearing", so a valid stored bearing must be 0 or more.
        // A bearing of 0 still draws the rose.
        int degrees = kit.int_(preferences, "qibla_degrees", -1);
        // No stored bearing yet: ask the user to open the app.
        if (degrees < 0) {
            views.setTextViewText(R.id.sw_bearing,
                kit.string(preferences, "qibla_open_app", PrayerWidgetUpdater.INSTANCE.localizedAction(lang, "qibla_open_app")));
            return views;
        }

        // The rose is drawn with the theme passed to render rather than the skin field.
        views.setImageViewBitmap(R.id.sw_rose, SabeeliWidgetCanvas.INSTANCE.qiblaRose(context, degrees, theme));
        views.setTextViewText(R.id.sw_bearing, PrayerWidgetUpdater.INSTANCE.localizedQiblaSummary(preferences, degrees));
        return views;
    }
}
