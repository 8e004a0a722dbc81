/*
 * The live banner: an ongoing foreground notification of the next prayer, its time and a
 * countdown, drawn with SabeeliLiveBannerCanvas from the schedule PrayerWidgetUpdater reads. It
 * redraws when the next prayer comes and every few minutes between (the progress pieces move).
 * Started by TimeChangeReceiver, PrayerWidgetUpdateReceiver and the background-services channel.
 */
package com.rensato.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * A foreground service that keeps one ongoing notification under NOTIFICATION_ID. onStartCommand
 * posts it through startForeground, and every later redraw goes through showBanner, which calls
 * notify with the same id so the banner is replaced rather than duplicated. One Runnable on the
 * main looper re-posts itself through scheduleRefresh until onDestroy cancels it.
 */
class PersistentPrayerService : Service() {

    companion object {
        const val CHANNEL_ID = "persistent_prayer"
        /**
         * Also serves as the request code of the content PendingIntent in buildNotification.
         */
        const val NOTIFICATION_ID = 4702

        /** The live-banner style, a SabeeliLiveBannerCanvas.StyleId id; unknown or unset is sanctuaryGlass. */
        const val STYLE_KEY = "live_banner_style"

        /** The longest wait between two redraws, so the progress track and ring keep moving. */
        private const val MAX_REFRESH_MS = 5 * 60_000L

        /**
         * Volatile because isRunning may be read off the main thread. It only reports that an
         * instance exists between onCreate and onDestroy, not that startForeground has already
         * run.
         */
        @Volatile
        private var running = false

        /**
         * startForegroundService obliges the service to call startForeground soon after.
         * onStartCommand does this on every start, so repeated start calls are allowed.
         */
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, PersistentPrayerService::class.java))
        }

        /**
         * Stopping runs onDestroy, which cancels the pending redraw; the foreground notification
         * goes away with the service.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, PersistentPrayerService::class.java))
        }

        fun isRunning(): Boolean = running
    }

    /**
     * Lifecycle callbacks and the posted redraw all run on the main thread, so scheduleRefresh and
     * onDestroy never race over the pending callback.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single instance, so removeCallbacks(refresh) cancels exactly the redraw this service
     * posted.
     */
    private val refresh = Runnable { showBanner() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
    }

    /**
     * START_STICKY lets the system restart the service with a null intent. The intent is never
     * read, so a restart rebuilds the banner from the saved schedule.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        running = true
        // Re-creating an existing channel id only updates its name, so a later start relabels the
        // channel after a language change.
        createChannel()
        // The special-use type exists only from API 34. Earlier versions pass 0.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        } else {
            0
        }
        val info = PrayerWidgetUpdater.getPrayerSchedule(this)
        // Must come before any other work returns, so the foreground requirement from start is met
        // on every call.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(info), type)
        scheduleRefresh(info)
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(refresh)
        running = false
        super.onDestroy()
    }

    /** Redraws the notification and waits for the next redraw. */
    private fun showBanner() {
        val info = PrayerWidgetUpdater.getPrayerSchedule(this)
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, buildNotification(info))
        scheduleRefresh(info)
    }

    /** Just after the next prayer comes, or sooner (MAX_REFRESH_MS); with no known time, after MAX_REFRESH_MS. */
    private fun scheduleRefresh(info: PrayerScheduleInfo) {
        handler.removeCallbacks(refresh)
        val remaining = info.remainingMillis
        // The extra second makes the redraw land just after the prayer time, when
        // getPrayerSchedule already treats that prayer as past. With 90 s left the delay is 91 s;
        // with 20 min left it is 300 s; an unknown time (remainingMillis 0) also gives 300 s.
        val delay = if (remaining > 0) minOf(remaining + 1_000L, MAX_REFRESH_MS) else MAX_REFRESH_MS
        handler.postDelayed(refresh, delay)
    }

    private fun createChannel() {
        // Notification channels exist only from API 26; older versions rely on setPriority in
        // buildNotification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java) ?: return
        val lang = PrayerWidgetUpdater.lang(SabeeliWidgetKit.prefs(this))
        // The channel is named in the app language, not the system language.
        val channel = NotificationChannel(
            CHANNEL_ID,
            PrayerWidgetUpdater.localizedAction(lang, "next_prayer_header"),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            setShowBadge(false)
            // Together with IMPORTANCE_LOW and no vibration, the banner never makes a sound on its
            // own channel.
            setSound(null, null)
            enableVibration(false)
        }
        manager.createNotificationChannel(channel)
    }

    private fun buildNotification(info: PrayerScheduleInfo): Notification {
        val prefs = SabeeliWidgetKit.prefs(this)
        val lang = PrayerWidgetUpdater.lang(prefs)
        val rtl = PrayerWidgetUpdater.isRtl(lang)
        val palette = SabeeliLiveBannerCanvas.palette(SabeeliLiveBannerCanvas.StyleId.from(prefs.getString(STYLE_KEY, null)))

        // The mirrored layout is chosen from the app language rather than the system layout
        // direction.
        val collapsed = RemoteViews(
            packageName,
            if (rtl) R.layout.notification_persistent_prayer_collapsed_rtl else R.layout.notification_persistent_prayer_collapsed,
        )
        val expanded = RemoteViews(
            packageName,
            if (rtl) R.layout.notification_persistent_prayer_rtl else R.layout.notification_persistent_prayer,
        )
        // Computed once, so the ring and the progress track in fillDetails show the same fraction.
        val progress = progressFraction(info)
        val ring = SabeeliLiveBannerCanvas.jewelryRing(this, palette, progress)
        // The card background is drawn for each layout's height in dp: 64 for collapsed, 132 for
        // expanded.
        fillHeadline(collapsed, info, palette, lang, 64f, ring)
        fillHeadline(expanded, info, palette, lang, 132f, ring)
        fillDetails(expanded, info, palette, prefs, lang, rtl, progress)

        val open = PendingIntent.getActivity(
            this,
            NOTIFICATION_ID,
            Intent(Intent.ACTION_VIEW, Uri.parse("tasbih://prayer"), this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // OnlyAlertOnce and Silent keep the periodic notify calls from alerting again. The plain
        // title and text are what surfaces that drop custom views show.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_mosque)
            .setContentTitle(info.nextPrayerName)
            .setContentText(info.nextPrayerTime)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setCustomContentView(collapsed)
            .setCustomBigContentView(expanded)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .build()
    }

    /** What both layouts show: the card, the next prayer's name and time, the countdown and the ring. */
    private fun fillHeadline(
        views: RemoteViews,
        info: PrayerScheduleInfo,
        palette: SabeeliLiveBannerCanvas.Palette,
        lang: String,
        cardHeightDp: Float,
        ring: Bitmap,
    ) {
        views.setImageViewBitmap(R.id.notif_style_bg, SabeeliLiveBannerCanvas.cardBackground(this, palette, cardHeightDp))
        views.setTextViewText(R.id.notif_prayer_name, info.nextPrayerName)
        views.setTextColor(R.id.notif_prayer_name, palette.primaryInk)
        views.setTextViewText(R.id.notif_prayer_time, info.nextPrayerTime)
        views.setTextColor(R.id.notif_prayer_time, palette.secondaryInk)
        views.setTextViewText(R.id.notif_countdown_label, PrayerWidgetUpdater.localizedAction(lang, "remaining_label"))
        views.setTextColor(R.id.notif_countdown_label, palette.secondaryInk)
        // Counts down to the next prayer; with no known time it stands still at zero.
        val counting = info.remainingMillis > 0
        // The base is on the elapsedRealtime clock, so the countdown ends at the prayer time.
        // Example: 90 s remaining gives base = now + 90 000 ms. With 0 remaining the base is now
        // and the timer is stopped, so it shows zero.
        views.setChronometer(
            R.id.notif_countdown_chronometer,
            SystemClock.elapsedRealtime() + info.remainingMillis,
            null,
            counting,
        )
        views.setChronometerCountDown(R.id.notif_countdown_chronometer, true)
        views.setTextColor(R.id.notif_countdown_chronometer, palette.accent)
        views.setImageViewBitmap(R.id.notif_ring_img, ring)
    }

    /** What only the expanded layout shows: header, progress track, previous prayer in the pill, city and Hijri date. */
    private fun fillDetails(
        views: RemoteViews,
        info: PrayerScheduleInfo,
        palette: SabeeliLiveBannerCanvas.Palette,
        prefs: android.content.SharedPreferences,
        lang: String,
        rtl: Boolean,
        progress: Float,
    ) {
        views.setTextViewText(R.id.notif_header_badge, PrayerWidgetUpdater.localizedAction(lang, "next_prayer_header"))
        views.setTextColor(R.id.notif_header_badge, palette.accent)
        views.setImageViewBitmap(R.id.notif_progress_img, SabeeliLiveBannerCanvas.progressTrack(this, palette, progress, rtl))
        views.setImageViewBitmap(R.id.notif_context_bg, SabeeliLiveBannerCanvas.pillBackground(this, palette.pillFill, palette.border))
        views.setTextViewText(R.id.notif_context_primary, info.previousPrayerName)
        views.setTextColor(R.id.notif_context_primary, palette.primaryInk)
        views.setTextViewText(R.id.notif_context_secondary, info.previousPrayerTime)
        views.setTextColor(R.id.notif_context_secondary, palette.secondaryInk)
        // A missing city shows empty rather than "null".
        views.setTextViewText(R.id.notif_city_name, prefs.getString("city_name", "") ?: "")
        views.setTextColor(R.id.notif_city_name, palette.secondaryInk)
        views.setTextColor(R.id.notif_dot_sep, palette.secondaryAccent)
        // The date saved for the current language wins, e.g. "hijri_date_ar" for Arabic; otherwise
        // the generic key is used, then empty.
        views.setTextViewText(
            R.id.notif_hijri_date,
            prefs.getString("hijri_date_$lang", null) ?: prefs.getString("hijri_date", "") ?: "",
        )
        views.setTextColor(R.id.notif_hijri_date, palette.secondaryInk)
    }
}
