/*
 * Handles Firebase Cloud Messaging pushes and token refreshes. onMessageReceived takes the title
 * and body from the notification block or the data map and builds a navigation JSON from the data
 * keys. It passes that JSON to SabeeliPushTokenBridge when the push has a uuid. It then posts a
 * high-priority notification whose tap opens MainActivity with the JSON in the
 * "notification_route" extra. onNewToken hands non-blank tokens to the same bridge.
 */
package com.rensato.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

class SabeeliFcmPushService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        try {
            val data    = message.data
            val title   = (message.notification?.title ?: data["title"] ?: "").trim()
            val body    = (message.notification?.body  ?: data["body"]  ?: "").trim()
            // The notification block wins over the data keys. A push with neither a title nor a
            // body is dropped before any bridge call or notification.
            if (title.isEmpty() && body.isEmpty()) return

            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // On Android O and later the channel is created once and then reused. This code never
            // changes the importance of an existing channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                nm.getNotificationChannel(CHANNEL_ID) == null
            ) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_HIGH)
                )
            }

            // Build nav JSON from FCM data payload
            val navJson = JSONObject().also { j ->
                j.put("type", data["type"]?.takeIf { it.isNotBlank() } ?: "announcement")
                if (title.isNotEmpty()) j.put("title", title)
                if (body.isNotEmpty()) j.put("body", body)
                // The uuid is copied only when non-blank. For the route, the first key present
                // among route, action_target and deep_link is taken. If that one is blank, it is
                // skipped rather than falling back to the next key.
                data["uuid"]?.takeIf { it.isNotBlank() }?.let { j.put("uuid", it) }
                (data["route"] ?: data["action_target"] ?: data["deep_link"])
                    ?.takeIf { it.isNotBlank() }?.let { j.put("route", it.trim()) }
                data["action_type"]?.takeIf { it.isNotBlank() }?.let { j.put("action_type", it) }
                data["action_label"]?.takeIf { it.isNotBlank() }?.let { j.put("action_label", it) }
                data["external_url"]?.takeIf { it.isNotBlank() }?.let { j.put("external_url", it) }
            }

            // Forward to the push token bridge when the push carries an id
            val pushId = data["uuid"]?.trim() ?: ""
            if (pushId.isNotEmpty()) {
                SabeeliPushTokenBridge.notifyRemotePushReceived(pushId, navJson.toString())
            }

            // Always show a system notification with content-intent wired to nav JSON.
            val intent = Intent(this, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra(MainActivity.EXTRA_NOTIFICATION_ROUTE, navJson.toString())
            }
            // With a uuid, the hash is masked non-negative and reduced mod 100000, so a hash of -5
            // gives 2147483643, then 83643. The same uuid keeps the same id, so a repeat push
            // replaces its notification, and FLAG_UPDATE_CURRENT refreshes the extras. Without a
            // uuid, the masked clock time gives each push its own id.
            val reqCode = if (pushId.isNotEmpty()) (pushId.hashCode() and 0x7fffffff) % 100000
                          else (System.currentTimeMillis() and 0x7fffffffL).toInt()
            val pi = PendingIntent.getActivity(this, reqCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            nm.notify(reqCode, NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_sabeeli)
                .setContentTitle(title.ifEmpty { getString(R.string.app_name) })
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build())
        } catch (t: Throwable) {
            // Any failure is only logged, and the push is not shown.
            Log.e(TAG, "Error handling FCM message: ${t.message}")
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Blank tokens are ignored. The log records only the token length.
        if (token.isNotBlank()) {
            SabeeliPushTokenBridge.persistAndNotifyToken(applicationContext, token, "fcm")
            Log.i(TAG, "Cached refreshed FCM token (len=${token.length})")
        }
    }

    companion object {
        private const val TAG        = "SabeeliFcmPushService"
        private const val CHANNEL_ID = "sakinah_spiritual_dua_channel"
    }
}
