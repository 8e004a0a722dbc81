/*
 * Stand-in for the home_widget plugin's HomeWidgetProvider (README, "Stand-ins"): an AppWidgetProvider
 * whose onUpdate hands the widget-data preferences (the file the plugin and the app share,
 * "HomeWidgetPreferences") to the four-argument onUpdate that subclasses implement.
 */
package es.antonborri.home_widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;

public abstract class HomeWidgetProvider extends AppWidgetProvider {
    static final String PREFERENCES = "HomeWidgetPreferences";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        onUpdate(context, appWidgetManager, appWidgetIds,
                context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE));
    }

    public abstract void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds, SharedPreferences widgetData);
}
