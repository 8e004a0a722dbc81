/*
 * Stand-in for the flutter_local_notifications plugin's FlutterLocalNotificationsPlugin (README,
 * "Stand-ins"): only the static rescheduleNotifications(Context) that TimeChangeReceiver reaches by
 * reflection. The stand-in has nothing scheduled, so it does nothing.
 */
package com.dexterous.flutterlocalnotifications;

import android.content.Context;

public class FlutterLocalNotificationsPlugin {
    public static void rescheduleNotifications(Context context) {
    }
}
