/*
 * Base for home-screen widget providers built on HomeWidgetProvider: each update resolves one
 * theme and asks the subclass's render for a RemoteViews per widget id. A subclass can pin a theme
 * through getSkin; otherwise it is read from the widget preferences. Options changes and redrawAll
 * both end in onUpdate, redrawAll through a fresh instance of each provider class.
 */
package com.rensato.app;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.Objects;

import es.antonborri.home_widget.HomeWidgetProvider;

public abstract class SabeeliWidgetProvider extends HomeWidgetProvider {
    /**
     * The null default makes onUpdate fall back to the theme stored in the widget preferences.
     */
    public SabeeliWidgetKit.Theme getSkin() {
        return null;
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // A resize or options change redraws only the affected widget, with the same preferences
        // redrawAll reads.
        onUpdate(
                context,
                appWidgetManager,
                new int[]{appWidgetId},
                SabeeliWidgetKit.INSTANCE.prefs(context));
    }

    @Override
    public void onUpdate(
            Context context,
            AppWidgetManager appWidgetManager,
            int[] appWidgetIds,
            SharedPreferences widgetData) {
        // Resolved once before the loop, so every id in one call renders with the same theme.
        SabeeliWidgetKit.Theme activeTheme = getSkin();
        if (activeTheme == null) {
            activeTheme = SabeeliWidgetKit.INSTANCE.theme(widgetData);
        }
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, render(context, widgetData, activeTheme));
        }
    }

    public abstract RemoteViews render(
            Context context, SharedPreferences widgetData, SabeeliWidgetKit.Theme skin);

    /** The null checks a render override makes on its arguments first. */
    static void requireRenderArgs(Context context, SharedPreferences prefs, SabeeliWidgetKit.Theme skin) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(prefs, "prefs");
        Objects.requireNonNull(skin, "skin");
    }

    /** Instantiates each provider class that has widgets placed and redraws them. */
    public final void redrawAll(
            Context context,
            Class<? extends SabeeliWidgetProvider>... providerClasses) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        SharedPreferences widgetData = SabeeliWidgetKit.INSTANCE.prefs(context);
        for (Class<? extends SabeeliWidgetProvider> cls : providerClasses) {
            int[] appWidgetIds =
                    appWidgetManager.getAppWidgetIds(
                            new ComponentName(context, cls));
            // Classes with no placed widgets are skipped, so no instance is created for them.
            if (appWidgetIds.length == 0) continue;
            try {
                // Each class needs an accessible no-argument constructor; its onUpdate runs
                // directly here rather than through a broadcast.
                cls.getDeclaredConstructor().newInstance()
                        .onUpdate(context, appWidgetManager, appWidgetIds, widgetData);
            } catch (ReflectiveOperationException e) {
                throw rethrowUnchecked(e);
            }
        }
    }

    /** Rethrows a checked exception without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original checked exception propagates
        // unchanged while the compiler treats it as unchecked.
        throw (T) thrown;
    }
}
