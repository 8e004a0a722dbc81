/*
 * The Flutter host activity. configureFlutterEngine registers the app's method channels on the
 * engine's messenger: seven through MethodCallRouter, whose kinds call the static handlers below,
 * and the offline Quran recognizer through QuranOrtBridge. Activity results for the system screens
 * the channels open come back through onActivityResult; a tapped push's route reaches Dart on
 * create and on a new intent. README, "Channels", lists each channel's methods.
 */
package com.rensato.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    companion object {
        private const val TAG = "MainActivity"

        const val CHANNEL_CHAT_HEAD = "sabeeli/chat_head"
        const val CHANNEL_BATTERY = "sabeeli/battery_optimization"
        const val CHANNEL_SERVICES = "sabeeli/background_services"
        const val CHANNEL_MEDIA = "sabeeli/media_playback"
        const val CHANNEL_AUDIO_PICKER = "sabeeli/audio_picker"
        const val CHANNEL_WALLPAPER = "sabeeli/lock_wallpaper"
        const val CHANNEL_TELEMETRY = "sabeeli/telemetry"
        const val CHANNEL_PUSH = "sabeeli/push"

        /** The extra a push notification's tap intent carries (SabeeliFcmPushService, SabeeliHmsPushService). */
        const val EXTRA_NOTIFICATION_ROUTE = "notification_route"

        private const val REQ_PICK_AUDIO = 7401
        private const val REQ_BATTERY_OPTIMIZATION = 7402

        /** Kind 0: the chat-head reminders (its own issue). */
        @JvmStatic
        fun handleChatHeadCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            result.notImplemented()
        }

        /** Kind 1: battery optimisation, checked through PowerManager, asked through the system's screen. */
        @JvmStatic
        fun handleBatteryOptimizationCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "isIgnoringBatteryOptimizations" -> result.success(activity.isIgnoringBatteryOptimizations())
                "requestIgnoreBatteryOptimizations" -> activity.requestIgnoreBatteryOptimizations(result)
                else -> result.notImplemented()
            }
        }

        /** Kind 2: background services: the salah gate (the persistent notification is its own issue). */
        @JvmStatic
        fun handleServiceCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "setGateEnabled" -> {
                    SabeeliGateManager.setEnabled(activity, call.argument<Boolean>("enabled") == true)
                    result.success(null)
                }
                "getGateState" -> result.success(SabeeliGateManager.state(activity))
                else -> result.notImplemented()
            }
        }

        /** Kind 3: media playback and the car catalog (its own issue). */
        @JvmStatic
        fun handleMediaPlaybackCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            result.notImplemented()
        }

        /** Kind 4: the system's document picker for an audio file. */
        @JvmStatic
        fun handleAudioPickerCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "pickAudio" -> activity.pickAudio(result)
                else -> result.notImplemented()
            }
        }

        /** Kind 5: the lock-screen wallpaper (its own issue). */
        @JvmStatic
        fun handleWallpaperCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            result.notImplemented()
        }

        /** Any other kind: telemetry, the Play install referrer. */
        @JvmStatic
        fun handleTelemetryCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "fetchPlayInstallReferrer" -> activity.fetchPlayInstallReferrer(result)
                else -> result.notImplemented()
            }
        }
    }

    private var pushChannel: MethodChannel? = null
    private var ortBridge: QuranOrtBridge? = null

    /** The reply waiting for the activity result of the screen a channel opened. */
    private var pendingAudioPick: MethodChannel.Result? = null
    private var pendingBatteryRequest: MethodChannel.Result? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        listOf(
            CHANNEL_CHAT_HEAD,
            CHANNEL_BATTERY,
            CHANNEL_SERVICES,
            CHANNEL_MEDIA,
            CHANNEL_AUDIO_PICKER,
            CHANNEL_WALLPAPER,
            CHANNEL_TELEMETRY,
        ).forEachIndexed { kind, name ->
            MethodChannel(messenger, name).setMethodCallHandler(MethodCallRouter(this, kind))
        }
        pushChannel = MethodChannel(messenger, CHANNEL_PUSH)
        ortBridge = QuranOrtBridge(messenger)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        deliverNotificationRoute(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        deliverNotificationRoute(intent)
    }

    /** Hands a tapped push's route to Dart once; the extra is removed so a re-created activity does not repeat it. */
    private fun deliverNotificationRoute(intent: Intent?) {
        val route = intent?.getStringExtra(EXTRA_NOTIFICATION_ROUTE)
        if (route.isNullOrBlank()) return
        intent.removeExtra(EXTRA_NOTIFICATION_ROUTE)
        pushChannel?.invokeMethod("onNotificationTap", route)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQ_PICK_AUDIO -> {
                val result = pendingAudioPick ?: return
                pendingAudioPick = null
                val uri = if (resultCode == Activity.RESULT_OK) data?.data else null
                if (uri != null) {
                    // The adhan plays the file later, outside this activity: keep read access.
                    try {
                        contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    } catch (e: SecurityException) {
                        Log.w(TAG, "No persistable permission for $uri", e)
                    }
                }
                result.success(uri?.toString())
            }
            REQ_BATTERY_OPTIMIZATION -> {
                val result = pendingBatteryRequest ?: return
                pendingBatteryRequest = null
                result.success(isIgnoringBatteryOptimizations())
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        ortBridge?.shutdown()
        ortBridge = null
        super.onDestroy()
    }

    private fun isIgnoringBatteryOptimizations(): Boolean {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(packageName)
    }

    /** Opens the system's request screen unless already exempt; replies with the state once it closes. */
    private fun requestIgnoreBatteryOptimizations(result: MethodChannel.Result) {
        if (isIgnoringBatteryOptimizations()) {
            result.success(true)
            return
        }
        if (pendingBatteryRequest != null) {
            result.error("BUSY", "A battery optimisation request is already open", null)
            return
        }
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName"))
        try {
            startActivityForResult(intent, REQ_BATTERY_OPTIMIZATION)
            pendingBatteryRequest = result
        } catch (e: ActivityNotFoundException) {
            result.error("UNAVAILABLE", e.message, null)
        }
    }

    private fun pickAudio(result: MethodChannel.Result) {
        if (pendingAudioPick != null) {
            result.error("BUSY", "An audio picker is already open", null)
            return
        }
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "audio/*"
        }
        try {
            startActivityForResult(intent, REQ_PICK_AUDIO)
            pendingAudioPick = result
        } catch (e: ActivityNotFoundException) {
            result.error("UNAVAILABLE", e.message, null)
        }
    }

    /**
     * Reads the Play install referrer and replies with its details as a map, or null when the Play
     * Store cannot give it (not installed, too old, or the connection drops). Replies once.
     */
    private fun fetchPlayInstallReferrer(result: MethodChannel.Result) {
        val client = InstallReferrerClient.newBuilder(this).build()
        client.startConnection(object : InstallReferrerStateListener {
            private var replied = false

            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                if (replied) return
                replied = true
                val details = if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    try {
                        client.installReferrer.let {
                            mapOf(
                                "installReferrer" to it.installReferrer,
                                "referrerClickTimestampSeconds" to it.referrerClickTimestampSeconds,
                                "installBeginTimestampSeconds" to it.installBeginTimestampSeconds,
                                "referrerClickTimestampServerSeconds" to it.referrerClickTimestampServerSeconds,
                                "installBeginTimestampServerSeconds" to it.installBeginTimestampServerSeconds,
                                "installVersion" to it.installVersion,
                                "googlePlayInstantParam" to it.googlePlayInstantParam,
                            )
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "Install referrer read failed", e)
                        null
                    }
                } else {
                    null
                }
                client.endConnection()
                result.success(details)
            }

            override fun onInstallReferrerServiceDisconnected() {
                if (replied) return
                replied = true
                replyInstallReferrerDisconnected(result)
            }

            fun replyInstallReferrerDisconnected(result: MethodChannel.Result) {
                result.success(null)
            }
        })
    }
}
