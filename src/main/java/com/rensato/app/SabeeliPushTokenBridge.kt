/*
 * Connects HMS push tokens to a Flutter MethodChannel. Each new bridge stores its channel in the
 * static activeChannel, so the companion functions always reach the newest instance when they
 * report pushes and token updates. handleMethodCall answers Flutter's requests. Token resolution
 * runs on a worker thread and caches its result in the sabeeli_hms_prefs preferences, which
 * getCachedPushToken reads back. All channel calls are posted to the main thread, as Flutter
 * requires.
 */
package com.rensato.app

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.huawei.agconnect.AGConnectOptionsBuilder
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.api.ConnectionResult
import com.huawei.hms.api.HuaweiApiAvailability
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Bridges Huawei HMS Push tokens to Flutter over a [MethodChannel].
 *
 * Resolves the HMS device token, caches it in shared preferences and notifies the
 * active channel about token updates and received pushes.
 */
class SabeeliPushTokenBridge(
  private val activity: Activity,
  private val channel: MethodChannel,
) {
  companion object {
    private const val TAG = "SabeeliHmsPushBridge"
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Volatile because token callbacks and the worker thread read it from threads other than the
     * one that assigns it.
     */
    @Volatile
    private var activeChannel: MethodChannel? = null

    fun notifyRemotePushReceived(uuid: String, payload: String) {
      val ch = activeChannel ?: return
      mainHandler.post {
        // Any Throwable from invokeMethod is discarded, so a failed delivery leaves the caller
        // unaffected.
        try {
          ch.invokeMethod(
            "onRemotePushReceived",
            mapOf("uuid" to uuid, "payload" to payload),
          )
        } catch (_: Throwable) {
        }
      }
    }

    fun persistAndNotifyToken(context: Context, token: String, tokenType: String) {
      // Blank tokens are neither cached nor sent.
      if (token.isBlank()) return

      // Cache the token in shared preferences
      context.getSharedPreferences(HuaweiHmsBridge.PREFS_HMS, Context.MODE_PRIVATE)
        .edit()
        .putString(HuaweiHmsBridge.KEY_HMS_PUSH_TOKEN, token)
        .apply()

      // The token is cached even when no channel is active, so getCachedPushToken can still return
      // it later.
      val ch = activeChannel ?: return
      mainHandler.post {
        try {
          ch.invokeMethod(
            "onPushTokenUpdated",
            mapOf(
              "token" to token,
              "tokenType" to tokenType,
              "platform" to "android",
            ),
          )
        } catch (_: Throwable) {
        }
      }
    }
  }

  init {
    activeChannel = channel
  }

  fun dispose() {
    // The identity check stops an older bridge's dispose from clearing the channel of a newer
    // bridge.
    if (activeChannel === channel) {
      activeChannel = null
    }
  }

  fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "registerForRemoteNotifications" -> {
        fetchHmsToken(result)
      }
      "getCachedPushToken" -> {
        val pref = activity.getSharedPreferences(HuaweiHmsBridge.PREFS_HMS, Context.MODE_PRIVATE)
        // Returns an empty token when nothing has been cached yet.
        val token = pref.getString(HuaweiHmsBridge.KEY_HMS_PUSH_TOKEN, "") ?: ""
        result.success(
          mapOf(
            "token" to token,
            "tokenType" to "hms",
            "platform" to "android",
          ),
        )
      }
      "clearBadge" -> {
        // Always reports success and takes no other action.
        result.success(true)
      }
      else -> result.notImplemented()
    }
  }

  private fun fetchHmsToken(result: MethodChannel.Result) {
    // getToken blocks, so the lookup runs on its own thread.
    Thread {
      var hmsToken = ""

      try {
        val availability = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(activity)
        if (availability == ConnectionResult.SUCCESS) {
          // Retrieve app appId from AGConnect options builder
          val appId = try {
            // Any failure to read the app ID produces an empty string, which skips the token
            // request.
            AGConnectOptionsBuilder().build(activity.applicationContext).getString("client/app_id").orEmpty()
          } catch (_: Throwable) {
            ""
          }

          if (appId.isNotEmpty()) {
            hmsToken = HmsInstanceId.getInstance(activity.applicationContext).getToken(appId, "HCM") ?: ""
          }
        }

        // Fall back to the cached token when none was resolved; otherwise cache the new one
        if (hmsToken.isEmpty()) {
          hmsToken = activity.getSharedPreferences(HuaweiHmsBridge.PREFS_HMS, Context.MODE_PRIVATE)
            .getString(HuaweiHmsBridge.KEY_HMS_PUSH_TOKEN, "") ?: ""
        } else {
          activity.getSharedPreferences(HuaweiHmsBridge.PREFS_HMS, Context.MODE_PRIVATE)
            .edit().putString(HuaweiHmsBridge.KEY_HMS_PUSH_TOKEN, hmsToken).apply()
        }
      } catch (t: Throwable) {
        // If getToken throws, the cached token is returned as well.
        Log.w(TAG, "HMS Push token notice: ${t.message}")
        hmsToken = activity.getSharedPreferences(HuaweiHmsBridge.PREFS_HMS, Context.MODE_PRIVATE).getString(HuaweiHmsBridge.KEY_HMS_PUSH_TOKEN, "") ?: ""
      }

      mainHandler.post {
        // The call always succeeds, even with an empty token, and never reports an error. A
        // fetched token is returned here only, not sent through onPushTokenUpdated.
        result.success(
          mapOf(
            "token" to hmsToken,
            "tokenType" to "hms",
            "platform" to "android",
          ),
        )
      }
    }.start()
  }
}
