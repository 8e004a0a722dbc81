/*
 * Stand-in for the home_widget plugin's HomeWidgetLaunchIntent (README, "Stand-ins"): getActivity makes
 * the PendingIntent that opens the activity with the widget's deep link as its data (ACTION_VIEW).
 */
package es.antonborri.home_widget;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class HomeWidgetLaunchIntent {
    private HomeWidgetLaunchIntent() {}

    public static <T extends Activity> PendingIntent getActivity(
            Context context, Class<T> activityClass, Uri uri) {
        Intent intent = new Intent(context, activityClass).setAction(Intent.ACTION_VIEW).setData(uri);
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
