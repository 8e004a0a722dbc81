/*
 * The Flutter host activity. configureFlutterEngine registers the app's method channels on the
 * engine's messenger: seven through MethodCallRouter, whose kinds call the static handlers below,
 * push and HMS through their bridges, and the offline Quran recognizer through QuranOrtBridge.
 * Activity results for the system screens the channels open come back through onActivityResult; a
 * tapped push's route reaches Dart on create and on a new intent. README, "Channels", lists each
 * channel's methods.
 */
package com.rensato.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONException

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
        const val CHANNEL_HMS = "sabeeli/hms"

        /** The extra a push notification's tap intent carries (SabeeliFcmPushService, SabeeliHmsPushService). */
        const val EXTRA_NOTIFICATION_ROUTE = "notification_route"

        private const val REQ_PICK_AUDIO = 7401
        private const val REQ_BATTERY_OPTIMIZATION = 7402
        private const val REQ_OVERLAY_PERMISSION = 7403

        /** Kind 0: the chat-head reminders (SabeeliChatHead), and the overlay permission they need. */
        @JvmStatic
        fun handleChatHeadCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "savePlan" -> try {
                    SabeeliChatHead.savePlan(
                        context = activity,
                        enabled = call.argument<Boolean>("enabled") == true,
                        rtl = call.argument<Boolean>("rtl") == true,
                        autoHideSeconds = call.argument<Number>("autoHideSeconds")?.toInt()
                            ?: SabeeliChatHead.autoHideSeconds(activity),
                        alwaysVisible = call.argument<Boolean>("alwaysVisible") == true,
                        moments = moments(call.argument<List<*>>("moments")),
                        tapMoments = moments(call.argument<List<*>>("tapMoments")),
                    )
                    result.success(true)
                } catch (e: JSONException) {
                    result.error("PLAN_ERROR", e.message, null)
                }
                "showNow" -> {
                    val moment = call.argument<Map<*, *>>("moment")
                    if (moment == null) {
                        result.error("INVALID_ARGS", "moment is required", null)
                        return
                    }
                    result.success(
                        SabeeliChatHead.showNow(
                            context = activity,
                            moment = ChatHeadMoment.fromMap(moment),
                            rtl = call.argument<Boolean>("rtl") ?: SabeeliChatHead.isRtl(activity),
                            autoHideSeconds = call.argument<Number>("autoHideSeconds")?.toInt(),
                        )
                    )
                }
                "hide" -> {
                    SabeeliChatHead.hide()
                    result.success(null)
                }
                "canDrawOverlays" -> result.success(Settings.canDrawOverlays(activity))
                "requestOverlayPermission" -> activity.requestOverlayPermission(result)
                else -> result.notImplemented()
            }
        }

        /** Flutter's moment maps (ChatHeadMoment.fromMap); anything else in the list is skipped. */
        private fun moments(list: List<*>?): List<ChatHeadMoment> =
            list.orEmpty().filterIsInstance<Map<*, *>>().map { ChatHeadMoment.fromMap(it) }

        /** The install-referrer service dropped before it answered (PendingCallbackRunnable, posted). */
        @JvmStatic
        fun replyInstallReferrerDisconnected(result: MethodChannel.Result) {
            result.success(null)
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

        /** Kind 2: background services: the salah gate, the live banner (PersistentPrayerService) and the widgets. */
        @JvmStatic
        fun handleServiceCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "setGateEnabled" -> {
                    SabeeliGateManager.setEnabled(activity, call.argument<Boolean>("enabled") == true)
                    result.success(null)
                }
                "getGateState" -> result.success(SabeeliGateManager.state(activity))
                "startPersistentNotification" -> {
                    try {
                        PersistentPrayerService.start(activity)
                        result.success(null)
                    } catch (e: RuntimeException) {
                        result.error("UNAVAILABLE", e.message, null)
                    }
                }
                "stopPersistentNotification" -> {
                    PersistentPrayerService.stop(activity)
                    result.success(null)
                }
                "isPersistentNotificationRunning" -> result.success(PersistentPrayerService.isRunning())
                "refreshWidgets" -> {
                    PrayerWidgetUpdater.updateAllWidgets(activity)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }

        /**
         * Kind 3: the car catalog that the media browser service shows (SabeeliCarCatalogStore), and
         * the favourite and reciter choices; the service is told to refresh what the car shows.
         */
        @JvmStatic
        fun handleMediaPlaybackCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "updateCarCatalog" -> {
                    val json = call.argument<String>("json")
                        ?: return result.error("INVALID_ARGS", "json is required", null)
                    SabeeliCarCatalogStore.save(activity, json)
                    SabeeliMediaPlaybackService.catalogChanged()
                    result.success(null)
                }
                "toggleFavorite" -> {
                    val mediaId = call.argument<String>("mediaId")
                        ?: return result.error("INVALID_ARGS", "mediaId is required", null)
                    result.success(SabeeliCarCatalogStore.toggleFavoriteLocally(activity, mediaId))
                    SabeeliMediaPlaybackService.catalogChanged()
                }
                "isFavorite" ->
                    result.success(SabeeliCarCatalogStore.isFavorite(activity, call.argument<String>("mediaId") ?: ""))
                "getFavoriteIds" -> result.success(SabeeliCarCatalogStore.loadFavoriteIds(activity))
                "selectReciter" -> {
                    val reciterId = call.argument<Int>("reciterId")
                        ?: return result.error("INVALID_ARGS", "reciterId is required", null)
                    val catalog = SabeeliCarCatalogStore.selectReciterLocally(activity, reciterId)
                    SabeeliMediaPlaybackService.catalogChanged()
                    result.success(catalog.selectedReciter.id == reciterId)
                }
                else -> result.notImplemented()
            }
        }

        /** Kind 4: the system's document picker for an audio file. */
        @JvmStatic
        fun handleAudioPickerCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "pickAudio" -> activity.pickAudio(result)
                else -> result.notImplemented()
            }
        }

        /** Kind 5: the lock-screen wallpaper (SabeeliLockWallpaper); every job runs off the main thread. */
        @JvmStatic
        fun handleWallpaperCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            val job: () -> Any? = when (call.method) {
                "status" -> MainActivitySupplier(activity, 0)
                "refresh" -> MainActivitySupplier(activity, 1)
                "clearBackground" -> MainActivitySupplier(activity, 2)
                "setEnabled" -> { -> SabeeliLockWallpaper.setEnabled(activity, call.argument<Boolean>("enabled") == true) }
                "setOptions" -> { ->
                    SabeeliLockWallpaper.setOptions(activity, call.argument("position"), call.argument("showMeaning"))
                }
                "preview" -> { -> SabeeliLockWallpaper.preview(activity, call.argument<Int>("maxWidth")!!) }
                "importBackground" -> { ->
                    SabeeliLockWallpaper.importBackground(activity, Uri.parse(call.argument<String>("uri")!!))
                }
                else -> return result.notImplemented()
            }
            runInBackground(result, job)
        }

        /** Runs a channel job on its own thread and replies on the main thread; a throw replies error `FAILED`. */
        private fun runInBackground(result: MethodChannel.Result, job: () -> Any?) {
            val main = Handler(Looper.getMainLooper())
            Thread {
                val outcome = runCatching(job)
                main.post { outcome.fold({ result.success(it) }, { result.error("FAILED", it.toString(), null) }) }
            }.start()
        }

        /** MainActivitySupplier kind 0: the wallpaper's state (SabeeliLockWallpaper.status). */
        @JvmStatic
        fun lockWallpaperStatus(activity: MainActivity): Any = SabeeliLockWallpaper.status(activity)

        /** MainActivitySupplier kind 1: renders and sets today's wallpaper now, even when nothing changed. */
        @JvmStatic
        fun refreshLockWallpaper(activity: MainActivity): Any = SabeeliLockWallpaper.refresh(activity, force = true)

        /** MainActivitySupplier kind 2: drops the user's photo; an enabled wallpaper is redrawn on the theme's gradient. */
        @JvmStatic
        fun clearWallpaperBackground(activity: MainActivity): Any {
            SabeeliLockWallpaper.clearBackground(activity)
            return if (SabeeliLockWallpaper.isEnabled(activity)) SabeeliLockWallpaper.refresh(activity) else true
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
    private var pushBridge: SabeeliPushTokenBridge? = null
    private var hmsBridge: HuaweiHmsBridge? = null

    /** The replies waiting for the activity result of the system screen a channel opened, by request code. */
    private val pendingReplies = mutableMapOf<Int, MethodChannel.Result>()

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
        val push = MethodChannel(messenger, CHANNEL_PUSH).also { pushChannel = it }
        // Push tokens and the Huawei services answer on their own channels.
        val pushTokens = SabeeliPushTokenBridge(this, push).also { pushBridge = it }
        push.setMethodCallHandler { call, result -> pushTokens.handleMethodCall(call, result) }
        val hms = HuaweiHmsBridge(this).also { hmsBridge = it }
        MethodChannel(messenger, CHANNEL_HMS).setMethodCallHandler { call, result -> hms.handleMethodCall(call, result) }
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

    override fun onResume() {
        super.onResume()
        // Sets the chat head's foreground flag; the head hides or closes its card while the app is in front.
        SabeeliChatHead.onHostResume(this)
    }

    override fun onPause() {
        SabeeliChatHead.isAppInForeground = false
        super.onPause()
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
        // The Huawei checkout and Huawei ID sign-in answer here (request codes 9201, 9202).
        if (hmsBridge?.onActivityResult(requestCode, resultCode, data) == true) return
        when (requestCode) {
            REQ_PICK_AUDIO -> {
                val result = pendingReplies.remove(requestCode) ?: return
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
                val result = pendingReplies.remove(requestCode) ?: return
                result.success(isIgnoringBatteryOptimizations())
            }
            REQ_OVERLAY_PERMISSION -> {
                val result = pendingReplies.remove(requestCode) ?: return
                result.success(Settings.canDrawOverlays(this))
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        hmsBridge?.dispose()
        pushBridge?.dispose()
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
        startForReply(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")),
            REQ_BATTERY_OPTIMIZATION, result, "A battery optimisation request is already open",
        )
    }

    /** Opens the system's overlay screen for this app unless already allowed; replies with the state once it closes. */
    private fun requestOverlayPermission(result: MethodChannel.Result) {
        if (Settings.canDrawOverlays(this)) {
            result.success(true)
            return
        }
        startForReply(
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")),
            REQ_OVERLAY_PERMISSION, result, "An overlay permission request is already open",
        )
    }

    private fun pickAudio(result: MethodChannel.Result) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "audio/*"
        }
        startForReply(intent, REQ_PICK_AUDIO, result, "An audio picker is already open")
    }

    /**
     * Opens a system screen for its result; the reply waits in [pendingReplies] until
     * onActivityResult. One screen of a kind at a time: a second request is answered BUSY.
     */
    private fun startForReply(intent: Intent, requestCode: Int, result: MethodChannel.Result, busy: String) {
        if (requestCode in pendingReplies) {
            result.error("BUSY", busy, null)
            return
        }
        try {
            startActivityForResult(intent, requestCode)
            pendingReplies[requestCode] = result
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
                runOnUiThread(PendingCallbackRunnable(result, 1))
            }
        })
    }
}
