/*
 * Drives the HMS method channel of a started MainActivity and checks each answer: readiness
 * checks, product lookup against Iap.products, a checkout that returns no purchase data, the
 * cached push token, and a location fix or its timeout. Every call goes through call, which idles
 * the main looper so that replies posted there are set before the assertions read them.
 */
package com.rensato.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.entity.ProductInfo
import io.flutter.embedding.engine.dart.DartExecutor
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HuaweiHmsBridgeTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val dart = activity.flutterEngine.dartExecutor

    @After fun tearDown() {
        controller.destroy()
        // Iap.products outlives the test, so products added here would leak into later queries.
        Iap.products.clear()
    }

    /** Calls [method] on the channel; the token lookup answers from a worker thread, so wait for it. */
    private fun call(method: String, args: Any? = null): DartExecutor.Reply {
        val reply = dart.call(MainActivity.CHANNEL_HMS, method, args)
        shadowOf(Looper.getMainLooper()).idle()
        val deadline = System.currentTimeMillis() + 10_000
        // Only the push token is polled, for up to ten seconds in 5 ms steps, idling each time so
        // the worker's answer posted to the main thread gets delivered. Other methods return after
        // one idle and may still be pending.
        while (method == "getHmsPushToken" && !reply.done && System.currentTimeMillis() < deadline) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return reply
    }

    @Test fun hmsCoreAndIapAreReady() {
        assertEquals(true, call("isHmsCoreAvailable").value)
        assertEquals(true, call("isHmsIapReady").value)
    }

    @Test fun queryHmsProductsListsTheStoresProducts() {
        Iap.products.add(ProductInfo("sadaqa_1", "Sadaqa", "One gift", "1,00 €", "EUR", 1_000_000L))
        // The unknown id matches no product, so the reply holds just the one found, as six keyed
        // values.
        val list = call("queryHmsProducts", mapOf("productIds" to listOf("sadaqa_1", "absent"))).value as List<*>
        assertEquals(
            listOf(
                mapOf(
                    "productId" to "sadaqa_1", "productName" to "Sadaqa", "productDesc" to "One gift",
                    "price" to "1,00 €", "currency" to "EUR", "microsPrice" to 1_000_000L,
                ),
            ),
            list,
        )
    }

    @Test fun purchaseStaysUnpaid() {
        val reply = call("purchaseHmsProduct", mapOf("productId" to "sadaqa_1"))
        val checkout = shadowOf(activity).nextStartedActivityForResult
        assertFalse(reply.done)
        // A success code with an empty Intent carries no purchase data, so the bridge answers
        // failed and gives no token.
        shadowOf(activity).receiveResult(checkout.intent, Activity.RESULT_OK, Intent())
        val answer = reply.value as Map<*, *>
        assertEquals("failed", answer["status"])
        assertEquals("sadaqa_1", answer["productId"])
        assertFalse(answer.containsKey("purchaseToken"))
    }

    @Test fun pushTokenIsTheDevicesTokenAndCached() {
        val token = call("getHmsPushToken").value as String
        assertTrue(token.isNotEmpty())
        // A repeat call gives the same token, and the token is also saved under the bridge's
        // preference key.
        assertEquals(token, call("getHmsPushToken").value)
        assertEquals(
            token,
            activity.getSharedPreferences(HuaweiHmsBridge.PREFS_HMS, 0).getString(HuaweiHmsBridge.KEY_HMS_PUSH_TOKEN, null),
        )
    }

    @Test fun locationComesFromLocationManager() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val reply = call("getHmsLocation", mapOf("timeoutMs" to 5000))
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 21.4225; longitude = 39.8262; accuracy = 8f; time = System.currentTimeMillis()
        }
        // The shadow LocationManager hands the fix to registered listeners; the reply still names
        // its provider hms_fused.
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        shadowOf(Looper.getMainLooper()).idle()
        val map = reply.value as Map<*, *>
        assertEquals(21.4225, map["latitude"])
        assertEquals("hms_fused", map["provider"])
    }

    @Test fun locationIsNullAtTheTimeout() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val reply = call("getHmsLocation", mapOf("timeoutMs" to 2000))
        assertFalse(reply.done)
        // Moving the looper clock by the full 2000 ms timeout fires the timeout, which answers
        // null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertTrue(reply.done)
        assertNull(reply.value)
    }
}
