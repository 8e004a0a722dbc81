/*
 * Connects Flutter method-channel calls to Huawei Mobile Services for an availability check,
 * consumable in-app purchases, a one-shot location and a push token. handleMethodCall routes each
 * call by name. Known methods reply through result.success, even on failure, using fallback values
 * such as false, an empty list, null, "" or a status map. A purchase spans two steps:
 * startHmsPurchase stores the pending Result and opens a checkout or sign-in screen, and the host
 * activity must pass results to onActivityResult so the stored Result gets answered. Location
 * requests share one cached client and one active callback, and dispose clears that callback and
 * the pending results.
 */
package com.rensato.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.huawei.agconnect.AGConnectOptionsBuilder
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.api.ConnectionResult
import com.huawei.hms.api.HuaweiApiAvailability
import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.IapApiException
import com.huawei.hms.iap.IapClient
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq
import com.huawei.hms.iap.entity.InAppPurchaseData
import com.huawei.hms.iap.entity.IsEnvReadyResult
import com.huawei.hms.iap.entity.ProductInfoReq
import com.huawei.hms.iap.entity.ProductInfoResult
import com.huawei.hms.iap.entity.PurchaseIntentReq
import com.huawei.hms.iap.entity.PurchaseIntentResult
import com.huawei.hms.iap.entity.PurchaseResultInfo
import com.huawei.hms.location.FusedLocationProviderClient
import com.huawei.hms.location.LocationCallback
import com.huawei.hms.location.LocationRequest
import com.huawei.hms.location.LocationResult
import com.huawei.hms.location.LocationServices
import com.huawei.hms.support.api.client.Status
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Uses the activity for permission checks, HMS client creation, starting resolution screens and
 * reading shared preferences.
 */
class HuaweiHmsBridge(
    private val activity: Activity,
) {

    companion object {
        private const val TAG = "HuaweiHmsBridge"

        /**
         * fetchHmsPushToken uses this preference file and key to cache the last token it got and
         * to return it when a new fetch yields nothing.
         */
        const val PREFS_HMS = "sabeeli_hms_prefs"
        const val KEY_HMS_PUSH_TOKEN = "hms_push_token"

        /** Activity request codes for HMS flows. */
        private const val REQ_HMS_IAP_PURCHASE = 9201
        /**
         * onActivityResult claims only these two codes and returns false for any other, so the
         * host can route other results elsewhere.
         */
        private const val REQ_HMS_IAP_SIGNIN = 9202
    }

    /**
     * Replies from the token thread and from location callbacks, plus the location timeout, are
     * all posted through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * A non-null pendingPurchaseResult means a checkout screen is open, and startHmsPurchase uses
     * it as its busy flag.
     */
    private var pendingPurchaseResult: MethodChannel.Result? = null
    private var pendingPurchaseProductId: String? = null
    /**
     * Holds the Result of a purchase that was diverted to Huawei ID sign-in. It is kept apart from
     * pendingPurchaseResult, so the busy check does not see it.
     */
    private var pendingIapEnvResult: MethodChannel.Result? = null

    /**
     * Created on first location request and reused, so clearActiveLocationCallback removes updates
     * on the same client that registered them.
     */
    private var fusedClient: FusedLocationProviderClient? = null
    private var activeLocationCallback: LocationCallback? = null

    /**
     * Unknown method names get notImplemented. Every other branch hands the Result to a helper
     * that answers it exactly once, and for a purchase that answer may come later from
     * onActivityResult.
     */
    fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isHmsCoreAvailable" -> result.success(isHmsCoreAvailable())

            "queryHmsProducts" -> {
                // A missing productIds argument becomes an empty list, and queryHmsProducts then
                // replies with an empty list without calling HMS.
                val ids = call.argument<List<String>>("productIds") ?: emptyList()
                queryHmsProducts(ids, result)
            }

            "purchaseHmsProduct" -> {
                // A missing productId becomes "", which startHmsPurchase reports with the
                // "unavailable" status.
                val productId = call.argument<String>("productId") ?: ""
                val developerPayload = call.argument<String>("developerPayload")
                startHmsPurchase(productId, developerPayload ?: "", result)
            }

            "isHmsIapReady" -> checkHmsIapReady(result)

            "getHmsPushToken" -> fetchHmsPushToken(result)

            "getHmsLocation" -> {
                // Clamps the timeout. A missing value gives 8000, 500 becomes 2000 and 30000
                // becomes 20000.
                val timeoutMs = (call.argument<Int>("timeoutMs") ?: 8000).coerceIn(2000, 20000)
                fetchHmsLocation(timeoutMs.toLong(), result)
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Pending Results are dropped without a reply. A later purchase result then finds no pending
     * Result, and onActivityResult only returns true.
     */
    fun dispose() {
        clearActiveLocationCallback()
        pendingPurchaseResult = null
        pendingIapEnvResult = null
    }

    /* ── Availability ─────────────────────────────────────────────── */

    private fun isHmsCoreAvailable(): Boolean {
        // Any Throwable thrown while checking counts as unavailable, so callers can treat false as
        // the only failure signal.
        return try {
            val status = HuaweiApiAvailability.getInstance()
                .isHuaweiMobileServicesAvailable(activity)
            status == ConnectionResult.SUCCESS
        } catch (e: Throwable) {
            Log.w(TAG, "HMS availability check error: ${e.message}")
            false
        }
    }

    /**
     * Replies true only when isEnvReady succeeds. A failure, including one that could be resolved
     * by signing in, yields false rather than a resolution screen.
     */
    private fun checkHmsIapReady(result: MethodChannel.Result) {
        if (!isHmsCoreAvailable()) {
            result.success(false)
            return
        }
        try {
            val iapClient: IapClient = Iap.getIapClient(activity)
            val task = iapClient.isEnvReady()
            task.addOnSuccessListener { _: IsEnvReadyResult ->
                result.success(true)
            }.addOnFailureListener { e: Exception ->
                Log.w(TAG, "HMS IAP isEnvReady notice: ${e.message}")
                result.success(false)
            }
        } catch (e: Throwable) {
            Log.w(TAG, "HMS IAP exception: ${e.message}")
            result.success(false)
        }
    }

    /* ── IAP ──────────────────────────────────────────────────────── */

    private fun queryHmsProducts(productIds: List<String>, result: MethodChannel.Result) {
        // With HMS missing or no ids requested, the reply is an empty list and no request is made.
        if (!isHmsCoreAvailable() || productIds.isEmpty()) {
            result.success(emptyList<Map<String, Any>>())
            return
        }
        try {
            val iapClient: IapClient = Iap.getIapClient(activity)
            val req = ProductInfoReq().apply {
                // Queries with the consumable price type, the same type startHmsPurchase uses.
                priceType = IapClient.PriceType.IN_APP_CONSUMABLE
                this.productIds = productIds
            }
            iapClient.obtainProductInfo(req)
                .addOnSuccessListener { res: ProductInfoResult ->
                    val list = res.productInfoList?.map { info ->
                        mapOf(
                            "productId" to (info.productId ?: ""),
                            "productName" to (info.productName ?: ""),
                            "productDesc" to (info.productDesc ?: ""),
                            "price" to (info.price ?: ""),
                            "currency" to (info.currency ?: ""),
                            "microsPrice" to info.microsPrice,
                        )
                    } ?: emptyList()
                    result.success(list)
                }
                .addOnFailureListener { e: Exception ->
                    Log.w(TAG, "HMS obtainProductInfo failed: ${e.message}")
                    result.success(emptyList<Map<String, Any>>())
                }
        } catch (e: Throwable) {
            Log.w(TAG, "HMS queryProducts exception: ${e.message}")
            result.success(emptyList<Map<String, Any>>())
        }
    }

    private fun startHmsPurchase(productId: String, developerPayload: String, result: MethodChannel.Result) {
        // An empty product id is also reported as "unavailable", with the same HMS Core message.
        if (!isHmsCoreAvailable() || productId.isEmpty()) {
            result.success(
                mapOf(
                    "status" to "unavailable",
                    "message" to "HMS Core unavailable",
                ),
            )
            return
        }
        // Only one checkout can be pending at a time. A second purchase during it gets "busy" and
        // leaves the first intact.
        if (pendingPurchaseResult != null) {
            result.success(
                mapOf("status" to "busy", "message" to "Purchase already in progress"),
            )
            return
        }
        try {
            val iapClient: IapClient = Iap.getIapClient(activity)
            val req = PurchaseIntentReq().apply {
                this.productId = productId
                priceType = IapClient.PriceType.IN_APP_CONSUMABLE
                // An empty payload leaves the request's developerPayload unset instead of sending
                // "".
                if (developerPayload.isNotEmpty()) {
                    this.developerPayload = developerPayload
                }
            }
            val task = iapClient.createPurchaseIntent(req)
            task.addOnSuccessListener { intentResult: PurchaseIntentResult ->
                val status: Status? = intentResult.status
                // The pending fields are set before the screen starts, so onActivityResult can
                // find them once the checkout returns.
                if (status != null && status.hasResolution()) {
                    try {
                        pendingPurchaseResult = result
                        pendingPurchaseProductId = productId
                        status.startResolutionForResult(activity, REQ_HMS_IAP_PURCHASE)
                    } catch (e: IntentSender.SendIntentException) {
                        // If the screen cannot be launched, the pending fields are cleared so
                        // later purchases are not rejected as busy.
                        pendingPurchaseResult = null
                        pendingPurchaseProductId = null
                        result.success(
                            mapOf(
                                "status" to "failed",
                                "message" to (e.message ?: "Resolution failed"),
                            ),
                        )
                    }
                } else {
                    result.success(
                        mapOf(
                            "status" to "failed",
                            "message" to "No checkout resolution",
                        ),
                    )
                }
            }.addOnFailureListener { e: Exception ->
                // 60050: the user must sign in with a Huawei ID before purchasing.
                if (e is IapApiException && e.statusCode == 60050) {
                    // For the sign-in case, the Result waits in pendingIapEnvResult.
                    // onActivityResult then answers retry_after_login or canceled, and the caller
                    // has to start the purchase again.
                    val status: Status? = e.status
                    if (status != null && status.hasResolution()) {
                        try {
                            pendingIapEnvResult = result
                            status.startResolutionForResult(activity, REQ_HMS_IAP_SIGNIN)
                            // Returns early so the "failed" reply below is not sent while sign-in
                            // is on screen.
                            return@addOnFailureListener
                        } catch (_: Throwable) {
                            // If sign-in cannot be launched, control falls through to the generic
                            // "failed" reply.
                            pendingIapEnvResult = null
                        }
                    }
                }
                result.success(
                    mapOf(
                        "status" to "failed",
                        "message" to (e.message ?: "Purchase intent failed"),
                    ),
                )
            }
        } catch (e: Throwable) {
            // This catches exceptions thrown while building the client or request. Exceptions
            // raised later inside the task listeners are not caught here.
            result.success(
                mapOf(
                    "status" to "failed",
                    "message" to (e.message ?: "Unexpected IAP error"),
                ),
            )
        }
    }

    /* ── Location (Fused Location Provider) ───────────────────────── */

    private fun hasLocationPermission(): Boolean {
        // Either permission is enough, so a coarse-only grant still allows a fix.
        val fine = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        return fine || coarse
    }

    /**
     * Widens the float fields to Double, sends bearing under the key "heading" and time as epoch
     * milliseconds. Every map carries the fixed provider label.
     */
    private fun locationToMap(location: Location): Map<String, Any?> = mapOf(
        "latitude" to location.latitude,
        "longitude" to location.longitude,
        "accuracy" to location.accuracy.toDouble(),
        "altitude" to location.altitude,
        "speed" to location.speed.toDouble(),
        "heading" to location.bearing.toDouble(),
        "timestampMs" to location.time,
        "provider" to "hms_fused",
    )

    /**
     * Replies null without HMS or without location permission. Otherwise it tries the cached last
     * location first and falls back to a live single fix.
     */
    private fun fetchHmsLocation(timeoutMs: Long, result: MethodChannel.Result) {
        if (!isHmsCoreAvailable() || !hasLocationPermission()) {
            result.success(null)
            return
        }
        // Several sources can reply: a fresh last location, the fix callback, the timeout, or a
        // failure listener. The flag lets only the first one through.
        val finished = AtomicBoolean(false)

        fun replyOnce(payload: Map<String, Any?>?) {
            // compareAndSet makes later calls no-ops. The winner also unregisters the live
            // callback so no further updates arrive.
            if (!finished.compareAndSet(false, true)) return
            clearActiveLocationCallback()
            mainHandler.post { result.success(payload) }
        }

        try {
            val client = fusedClient ?: LocationServices.getFusedLocationProviderClient(activity).also {
                fusedClient = it
            }
            client.lastLocation
                .addOnSuccessListener { location: Location? ->
                    val fresh = location != null &&
                        (System.currentTimeMillis() - location.time) < 15 * 60 * 1000L &&
                        location.accuracy <= 250f
                    if (fresh) {
                        replyOnce(locationToMap(location))
                        return@addOnSuccessListener
                    }
                    // A stale or inaccurate last location is passed on as the fallback, so the
                    // timeout can still return it.
                    requestSingleHmsFix(client, location, timeoutMs, ::replyOnce)
                }
                .addOnFailureListener { e: Exception ->
                    Log.w(TAG, "HMS lastLocation notice: ${e.message}")
                    // Without a last location there is no fallback, so a timeout here answers
                    // null.
                    requestSingleHmsFix(client, null, timeoutMs, ::replyOnce)
                }
        } catch (e: Throwable) {
            Log.w(TAG, "HMS location error: ${e.message}")
            // Routed through replyOnce so the null reply is still posted and counted as the single
            // answer.
            replyOnce(null)
        }
    }

    /**
     * Asks for one high-accuracy update. It answers through reply with the fix, or with the
     * fallback if the request fails or the timeout passes first.
     */
    private fun requestSingleHmsFix(
        client: FusedLocationProviderClient,
        fallback: Location?,
        timeoutMs: Long,
        reply: (Map<String, Any?>?) -> Unit,
    ) {
        try {
            val request = LocationRequest.create().apply {
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                interval = 1000L
                fastestInterval = 500L
                numUpdates = 1
            }
            val callback = object : LocationCallback() {
                override fun onLocationResult(result: LocationResult?) {
                    // A result without a usable location is ignored, and the timeout then supplies
                    // the answer.
                    val loc = result?.lastLocation ?: result?.locations?.firstOrNull()
                    if (loc != null) {
                        reply(locationToMap(loc))
                    }
                }
            }
            // Only one callback is tracked across calls. A newer request unregisters an older one,
            // and that older call then ends through its own timeout.
            clearActiveLocationCallback()
            activeLocationCallback = callback
            // Fall back to the last known location if no fix arrives in time.
            mainHandler.postDelayed({
                // The delayed task is never cancelled, so it still runs after an earlier reply.
                // replyOnce's flag turns it into a no-op.
                reply(fallback?.let(::locationToMap))
            }, timeoutMs)
            // Updates are delivered on the main looper, the same thread that runs the timeout
            // task.
            client.requestLocationUpdates(request, callback, Looper.getMainLooper())
                .addOnFailureListener { e: Exception ->
                    Log.w(TAG, "HMS requestLocationUpdates failed: ${e.message}")
                    // A failed registration answers right away with the fallback instead of
                    // waiting for the timeout.
                    reply(fallback?.let(::locationToMap))
                }
        } catch (e: Throwable) {
            Log.w(TAG, "HMS single fix exception: ${e.message}")
            reply(fallback?.let(::locationToMap))
        }
    }

    private fun clearActiveLocationCallback() {
        // The field is read and cleared first, so repeated calls from replyOnce, dispose or a new
        // request do nothing.
        val cb = activeLocationCallback ?: return
        activeLocationCallback = null
        try {
            // Errors from removal are ignored, because the callback is already forgotten either
            // way.
            fusedClient?.removeLocationUpdates(cb)
        } catch (_: Throwable) {
        }
    }

    /* ── Push ─────────────────────────────────────────────────────── */

    private fun fetchHmsPushToken(result: MethodChannel.Result) {
        // Without HMS the reply is an empty token, with no background work and no cache read.
        if (!isHmsCoreAvailable()) {
            result.success("")
            return
        }
        // getToken blocks, so the lookup runs on a separate thread and the reply is posted back to
        // the main thread.
        Thread {
            var token = ""
            try {
                // If the app id cannot be read from the AGConnect configuration, it stays "" and
                // getToken is skipped.
                val appId = try {
                    AGConnectOptionsBuilder().build(activity.applicationContext)
                        .getString("client/app_id") ?: ""
                } catch (_: Throwable) {
                    ""
                }
                if (appId.isNotEmpty()) {
                    token = HmsInstanceId.getInstance(activity.applicationContext).getToken(appId, "HCM") ?: ""
                }
                // An empty result falls back to the cached token, so a previously fetched token is
                // still returned.
                if (token.isEmpty()) {
                    token = activity.getSharedPreferences(PREFS_HMS, Context.MODE_PRIVATE)
                        .getString(KEY_HMS_PUSH_TOKEN, "") ?: ""
                } else {
                    // Only a non-empty token overwrites the cache, so a failed fetch never erases
                    // the stored value.
                    activity.getSharedPreferences(PREFS_HMS, Context.MODE_PRIVATE)
                        .edit()
                        .putString(KEY_HMS_PUSH_TOKEN, token)
                        .apply()
                }
            } catch (e: Throwable) {
                Log.w(TAG, "HMS Push token notice (configure agconnect-services.json when ready): ${e.message}")
                // Any exception still ends with a reply: the cached token, or "" if none was
                // stored.
                token = activity.getSharedPreferences(PREFS_HMS, Context.MODE_PRIVATE).getString(KEY_HMS_PUSH_TOKEN, "") ?: ""
            }
            mainHandler.post { result.success(token) }
        }.start()
    }

    /* ── Activity result ──────────────────────────────────────────── */

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returns true whenever the request code belongs to this bridge, even when nothing was
        // pending, so the host knows the result was consumed.
        if (requestCode == REQ_HMS_IAP_SIGNIN) {
            val envResult = pendingIapEnvResult
            pendingIapEnvResult = null
            if (envResult != null) {
                envResult.success(
                    mapOf(
                        "status" to if (resultCode == Activity.RESULT_OK) "retry_after_login" else "canceled",
                        "message" to "Huawei ID sign-in step completed",
                    ),
                )
            }
            // The sign-in code is claimed even without a pending Result.
            return true
        }

        if (requestCode != REQ_HMS_IAP_PURCHASE) {
            return false
        }

        // The pending state is captured and cleared before parsing, so a new purchase is not
        // reported as busy even if handling this one throws.
        val pending = pendingPurchaseResult
        val productId = pendingPurchaseProductId ?: ""
        pendingPurchaseResult = null
        pendingPurchaseProductId = null
        if (pending == null) {
            return true
        }
        // Returning without data is treated as a cancel.
        if (data == null) {
            pending.success(mapOf("status" to "canceled", "productId" to productId))
            return true
        }
        try {
            val iapClient: IapClient = Iap.getIapClient(activity)
            val purchaseResultInfo: PurchaseResultInfo = iapClient.parsePurchaseResultInfoFromIntent(data)
            when (purchaseResultInfo.returnCode) {
                // A returnCode of 0 counts as success. The token is taken from the purchase JSON
                // and the purchase is consumed so the consumable can be bought again.
                0 -> {
                    val inAppPurchaseData = purchaseResultInfo.inAppPurchaseData ?: ""
                    var purchaseToken = ""
                    try {
                        val purchaseData = InAppPurchaseData(inAppPurchaseData)
                        purchaseToken = purchaseData.purchaseToken ?: ""
                        if (purchaseToken.isNotEmpty()) {
                            val req = ConsumeOwnedPurchaseReq().apply {
                                this.purchaseToken = purchaseToken
                            }
                            // The consume task is not awaited, so "success" is reported whether or
                            // not consumption later succeeds.
                            iapClient.consumeOwnedPurchase(req)
                        }
                    } catch (e: Throwable) {
                        Log.w(TAG, "HMS consume purchase notice: ${e.message}")
                    }
                    // If the purchase data cannot be parsed or holds no token, "success" is still
                    // sent with an empty purchaseToken and the raw data string.
                    pending.success(
                        mapOf(
                            "status" to "success",
                            "productId" to productId,
                            "purchaseToken" to purchaseToken,
                            "inAppPurchaseData" to inAppPurchaseData,
                        ),
                    )
                }
                // A returnCode of 60000 is mapped to "canceled", the same status as a missing
                // result Intent.
                60000 -> pending.success(
                    mapOf("status" to "canceled", "productId" to productId),
                )
                else -> pending.success(
                    mapOf(
                        "status" to "failed",
                        "productId" to productId,
                        "returnCode" to purchaseResultInfo.returnCode,
                        "message" to (purchaseResultInfo.errMsg ?: "HMS IAP error ${purchaseResultInfo.returnCode}"),
                    ),
                )
            }
        } catch (e: Throwable) {
            // A parse failure still answers the pending Result, so the Dart side never waits
            // forever after a checkout has returned.
            pending.success(
                mapOf(
                    "status" to "failed",
                    "productId" to productId,
                    "message" to (e.message ?: "Parse error"),
                ),
            )
        }
        return true
    }
}
