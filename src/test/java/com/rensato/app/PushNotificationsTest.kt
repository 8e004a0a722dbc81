/*
 * Tests push handling under Robolectric: an FCM or HMS delivery must post one notification on the
 * push channel whose tap reopens MainActivity with the route, and push tokens must reach Dart over
 * CHANNEL_PUSH and be cached. Each test builds and sets up its own MainActivity in the field
 * initialisers, so the Flutter engine exists before any call, and tearDown destroys it.
 */
package com.rensato.app

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.huawei.hms.push.HmsMessageService
import io.flutter.embedding.engine.dart.DartExecutor
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushNotificationsTest {
    /**
     * JUnit makes a new instance for every test, so each test starts from its own activity and
     * engine.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val dart = activity.flutterEngine.dartExecutor

    @After fun tearDown() {
        controller.destroy()
    }

    /**
     * Polls every 5 ms and idles the main looper between polls so posted replies can run. It stops
     * after 10 seconds and returns the reply even if it is not done.
     */
    private fun call(method: String): DartExecutor.Reply {
        val reply = dart.call(MainActivity.CHANNEL_PUSH, method, null)
        val deadline = System.currentTimeMillis() + 10_000
        while (!reply.done && System.currentTimeMillis() < deadline) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return reply
    }

    /** The one notification posted, on the push channel; gives the intent its tap starts. */
    private fun tapIntent(): Intent {
        val nm = activity.getSystemService(NotificationManager::class.java)
        // single() fails the test when no notification was posted, or when more than one was.
        val notification = shadowOf(nm).allNotifications.single()
        assertEquals("sakinah_spiritual_dua_channel", notification.channelId)
        // The saved intent of the content PendingIntent is what a tap would start.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        return tap
    }

    private fun lastSent() = dart.sent().last().call

    /**
     * Hands an FCM push to the service as firebase-messaging does once the system has bound or started
     * it (action MESSAGING_EVENT): handleIntent gets the received c2dm intent with the push's extras.
     */
    private fun deliverFcm(extras: Bundle) {
        val push = Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(extras)
        // The service is built with the same intent, then handleIntent runs the delivery
        // synchronously on the test thread.
        Robolectric.buildService(SabeeliFcmPushService::class.java, push).create().get().handleIntent(push)
    }

    @Test fun fcmDataPushWithRouteOpensMainActivityWithIt() {
        val data = Bundle().apply {
            putString("title", "Evening adhkar")
            putString("route", "/adhkar/evening")
            putString("google.message_id", "0:1")
        }
        deliverFcm(data)
        // For an FCM data push the route extra is a JSON object holding both the route and the
        // title.
        val route = JSONObject(tapIntent().getStringExtra("notification_route")!!)
        assertEquals("/adhkar/evening", route.getString("route"))
        assertEquals("Evening adhkar", route.getString("title"))
    }

    @Test fun hmsDataPushWithRouteOpensMainActivityWithIt() {
        val push = Intent(HmsMessageService.ACTION_MESSAGING_EVENT)
            .putExtra("data", """{"title":"Qibla","route":"/qibla"}""")
        // Starting the service with the messaging-event intent is the whole delivery, and its data
        // extra is a JSON string.
        Robolectric.buildService(SabeeliHmsPushService::class.java, push).create().startCommand(0, 1)
        // Unlike the FCM case, the HMS tap intent carries the bare route string, not JSON.
        assertEquals("/qibla", tapIntent().getStringExtra("notification_route"))
    }

    @Test fun fcmNotificationPushWithUuidReachesDart() {
        val data = Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.notification.body", "New dua")
            putString("uuid", "p-1")
            putString("google.message_id", "0:2")
        }
        deliverFcm(data)
        // Runs the work queued on the main looper, so the report to Dart has been recorded before
        // lastSent() reads it.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("p-1", JSONObject(tapIntent().getStringExtra("notification_route")!!).getString("uuid"))
        assertEquals("onRemotePushReceived", lastSent().method)
        // The uuid arrives both in the tap route and as its own argument, and the payload is a
        // JSON string carrying the notification body.
        val args = lastSent().arguments as Map<*, *>
        assertEquals("p-1", args["uuid"])
        assertEquals("New dua", JSONObject(args["payload"] as String).getString("body"))
    }

    @Test fun newFcmTokenIsCachedAndReportedWithItsType() {
        Robolectric.setupService(SabeeliFcmPushService::class.java).onNewToken("fcm-token-1")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("onPushTokenUpdated", lastSent().method)
        assertEquals(
            mapOf("token" to "fcm-token-1", "tokenType" to "fcm", "platform" to "android"),
            lastSent().arguments,
        )
        assertEquals("fcm-token-1", (call("getCachedPushToken").value as Map<*, *>)["token"])
    }

    @Test fun registerAnswersTheHmsTokenAndCachesIt() {
        // Registration answers a non-empty token of type hms, and the whole answered map must
        // equal the cached one.
        val registered = call("registerForRemoteNotifications").value as Map<*, *>
        assertTrue((registered["token"] as String).isNotEmpty())
        assertEquals("hms", registered["tokenType"])
        assertEquals(registered, call("getCachedPushToken").value)
    }
}
