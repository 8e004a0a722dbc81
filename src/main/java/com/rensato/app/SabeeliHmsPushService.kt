/*
 * Shows HMS push messages as tapped-to-open notifications and caches the push token.
 * onMessageReceived reads the title and body from the notification part first and falls back to
 * the data map. It then builds a route string for MainActivity, makes sure the notification
 * channel exists, and posts the notification. Any failure on that path is caught and logged, so a
 * bad message never propagates out of the service. onNewToken stores each non-blank token in the
 * shared preferences that HuaweiHmsBridge names.
 */
package com.rensato.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage
import org.json.JSONObject

class SabeeliHmsPushService : HmsMessageService() {
    companion object {
        private const val TAG = "SabeeliHmsPushService"
        private const val CHANNEL_ID = "sakinah_spiritual_dua_channel"
    }

    override fun onMessageReceived(message: RemoteMessage?) {
        super.onMessageReceived(message)
        // A null message is ignored after the superclass call.
        message ?: return

        try {
            val data = message.dataOfMap ?: emptyMap<String, String>()
            // The notification payload wins over the data map, and both default to an empty
            // string, so title and body are never null below.
            val title = message.notification?.title ?: data["title"] ?: ""
            val body = message.notification?.body ?: data["body"] ?: ""

            // Messages with neither a title nor a body post nothing.
            if (title.isBlank() && body.isBlank()) {
                return
            }

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Create channel on API 26+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel is created only once; later messages find it and skip creation.
                if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                    notificationManager.createNotificationChannel(
                        NotificationChannel(
                            CHANNEL_ID,
                            getString(R.string.app_name),
                            NotificationManager.IMPORTANCE_HIGH
                        )
                    )
                }
            }

            // Serialize deep link parameters inside Intent extra
            val routeJsonBuilder = StringBuilder()
            // An explicit route key is passed through unchanged except for trimming, and the JSON
            // branch is skipped. The keys are tried in the order route, action_target, deep_link.
            val actionRoute = data["route"] ?: data["action_target"] ?: data["deep_link"]
            if (!actionRoute.isNullOrBlank()) {
                routeJsonBuilder.append(actionRoute.trim().toString())
            } else {
                val jsonObj = JSONObject()
                // For example, data {type:"", body:"x", foo:"bar"} with no notification payload
                // yields {"type":"announcement","body":"x","foo":"bar"}.
                jsonObj.put("type", data["type"].orEmpty().let { if (it.isBlank()) "announcement" else it })
                if (title.isNotBlank()) jsonObj.put("title", title)
                if (body.isNotBlank()) jsonObj.put("body", body)
                
                val uuid = data["uuid"]
                if (!uuid.isNullOrBlank()) jsonObj.put("uuid", uuid)
                
                // Allow custom keys inside deep link
                for ((key, value) in data) {
                    // Keys already set above (type, title, body, uuid) are not overwritten by raw
                    // data entries, and blank values are dropped.
                    if (!jsonObj.has(key) && value.isNotBlank()) {
                        jsonObj.put(key, value)
                    }
                }
                routeJsonBuilder.append(jsonObj.toString())
            }
            val finalRoute = routeJsonBuilder.toString()

            // Action Pending Intent
            val intent = Intent(this, MainActivity::class.java).apply {
                // CLEAR_TOP with SINGLE_TOP lets an existing MainActivity receive the route
                // instead of a new instance being stacked.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                if (finalRoute.isNotBlank()) {
                    putExtra(MainActivity.EXTRA_NOTIFICATION_ROUTE, finalRoute)
                }
            }

            // A time-based request code gives each notification its own PendingIntent, so
            // FLAG_UPDATE_CURRENT does not rewrite the route extra of an earlier notification.
            val pendingIntent = PendingIntent.getActivity(
                this,
                (System.currentTimeMillis() and 0x7fffffffL).toInt(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val builder = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_sabeeli)
                .setContentTitle(title.ifBlank { getString(R.string.app_name) })
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)

            // The masked time keeps the id non-negative. Because the id changes per message, each
            // push adds a new notification instead of replacing the last one.
            notificationManager.notify((System.currentTimeMillis() and 0x7fffffffL).toInt(), builder.build())
        } catch (e: Throwable) {
            // Only the exception message is logged; the stack trace is not.
            Log.e(TAG, "Error handling HMS Push message: ${e.message}")
        }
    }

    override fun onNewToken(token: String?) {
        super.onNewToken(token)
        // Null or blank tokens are not stored, so a previously cached token stays in place.
        if (!token.isNullOrBlank()) {
            val prefs = getSharedPreferences(HuaweiHmsBridge.PREFS_HMS, Context.MODE_PRIVATE)
            prefs.edit().putString(HuaweiHmsBridge.KEY_HMS_PUSH_TOKEN, token).apply()
            // Only the token length is logged, not the token itself.
            Log.i(TAG, "Received and cached Huawei HMS Push token (len=${token.length})")
        }
    }
}
