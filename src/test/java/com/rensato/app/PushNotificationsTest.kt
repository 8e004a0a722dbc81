package com.rensato.app

import android.app.Activity
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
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
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val dart = FlutterEngine().dartExecutor
    private val bridge = MethodChannel(dart, CHANNEL).let { channel ->
        SabeeliPushTokenBridge(activity, channel).also { b ->
            channel.setMethodCallHandler { call, result -> b.handleMethodCall(call, result) }
        }
    }

    @After fun tearDown() = bridge.dispose()

    private fun call(method: String): DartExecutor.Reply {
        val reply = dart.call(CHANNEL, method, null)
        val deadline = System.currentTimeMillis() + 10_000
        while (!reply.done && System.currentTimeMillis() < deadline) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return reply
    }

    @Test fun registerAnswersTheHmsTokenAndCachesIt() {
        val registered = call("registerForRemoteNotifications").value as Map<*, *>
        assertTrue((registered["token"] as String).isNotEmpty())
        assertEquals("hms", registered["tokenType"])
        assertEquals(registered, call("getCachedPushToken").value)
    }

    @Test fun clearBadgeAnswersTrue() = assertEquals(true, call("clearBadge").value)

    private companion object {
        const val CHANNEL = "push"
    }
}
