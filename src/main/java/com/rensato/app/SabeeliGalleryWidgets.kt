/*
 * Shared helpers for the gallery widgets. They map prayer keys to icons and to times taken from
 * PrayerScheduleInfo or from preferences, fill the next-prayer header with a countdown and a
 * progress ring, and list the five obligatory prayers in order from the active one.
 * SABEELI_GALLERY_PROVIDERS lists the widget provider classes.
 */
package com.rensato.app

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.widget.RemoteViews
import java.util.Calendar

// Gallery widget design helpers — captions & full-colour prayer icons
@JvmField internal val PRAYER_ICONS = mapOf(
    "fajr" to R.drawable.ic_prayer_fajr,
    "sunrise" to R.drawable.ic_prayer_sunrise,
    "dhuhr" to R.drawable.ic_prayer_dhuhr,
    "asr" to R.drawable.ic_prayer_asr,
    "maghrib" to R.drawable.ic_prayer_maghrib,
    "isha" to R.drawable.ic_prayer_isha,
)

/**
 * Unknown keys, such as "duha", yield an empty string, as in timeWithPeriod.
 */
internal fun clock(info: PrayerScheduleInfo, key: String): String = when (key) {
    "fajr" -> info.fajrRaw
    "sunrise" -> info.sunriseRaw
    "dhuhr" -> info.dhuhrRaw
    "asr" -> info.asrRaw
    "maghrib" -> info.maghribRaw
    "isha" -> info.ishaRaw
    else -> ""
}

internal fun timeWithPeriod(info: PrayerScheduleInfo, key: String): String = when (key) {
    "fajr" -> info.fajrTime
    "sunrise" -> info.sunriseTime
    "dhuhr" -> info.dhuhrTime
    "asr" -> info.asrTime
    "maghrib" -> info.maghribTime
    "isha" -> info.ishaTime
    else -> ""
}

/**
 * Reads "<key>_time_24", for example "fajr_time_24", and shows "--:--" when it is absent.
 */
internal fun clock24(prefs: SharedPreferences, key: String): String =
    SabeeliWidgetKit.string(prefs, "${key}_time_24", "--:--")

internal val FIVE = listOf("fajr", "dhuhr", "asr", "maghrib", "isha") // obligatory prayers
internal val SIX = listOf("fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha") // with sunrise

/**
 * Result order matches keys; each entry comes from "<key>_millis" through getSafeLong.
 */
internal fun todayMillis(prefs: SharedPreferences, keys: List<String>): List<Long> =
    keys.map { PrayerWidgetUpdater.getSafeLong(prefs, "${it}_millis") }

/**
 * RemoteViews invokes setColorFilter on the target view by method name.
 */
internal fun tintIcon(views: RemoteViews, id: Int, color: Int) =
    views.setInt(id, "setColorFilter", color)

/**
 * The ring's fill comes from progressFraction and is drawn as a bitmap with a translucent white
 * track and white progress and icon.
 */
internal fun athanHeader(
    views: RemoteViews,
    context: Context,
    prefs: SharedPreferences,
    info: PrayerScheduleInfo,
    ringDp: Float = 48f
) {
    val lang = PrayerWidgetUpdater.lang(prefs)
    views.setTextViewText(R.id.sw_next_label, PrayerWidgetUpdater.localizedAction(lang, "next_prayer_header"))
    views.setTextViewText(R.id.sw_next_name, info.nextPrayerName)
    // The time comes from the 24-hour preference of activePrayer, not from info's formatted times.
    views.setTextViewText(R.id.sw_next_time, clock24(prefs, info.activePrayer))
    SabeeliWidgetKit.countdown(views, R.id.sw_countdown, info.nextPrayerMillis)
    views.setImageViewBitmap(
        R.id.sw_ring_img,
        SabeeliWidgetCanvas.ringBitmap(
            context, ringDp, progressFraction(info), info.iconResId,
            Color.argb(90, 255, 255, 255), Color.WHITE, Color.WHITE
        )
    )
}

/**
 * Fraction of the gap between the previous and next prayer that has passed. With a 3 h gap and 1.5
 * h elapsed, it gives 0.5. A zero or negative gap gives 0, and the result is not clamped.
 */
internal fun progressFraction(info: PrayerScheduleInfo): Float {
    val span = info.nextPrayerMillis - info.previousPrayerMillis
    return if (span > 0) info.elapsedMillis / span.toFloat() else 0f
}

// Widget providers listed in the widget gallery.
val SABEELI_GALLERY_PROVIDERS: Array<Class<out SabeeliWidgetProvider>> = arrayOf(
    PrayerStripSmallWidgetProvider::class.java,
    PrayerStripWidgetProvider::class.java,
    PrayerStripLargeWidgetProvider::class.java,
    PrayerRingWidgetProvider::class.java,
    PrayerRingMediumWidgetProvider::class.java,
    PrayerListWidgetProvider::class.java,
    PrayerArcWidgetProvider::class.java,
    PrayerGridWidgetProvider::class.java,
    PrayerHeroSmallWidgetProvider::class.java,
    PrayerHeroMediumWidgetProvider::class.java,
    PrayerHeroLargeWidgetProvider::class.java,
    PrayerClockSmallWidgetProvider::class.java,
    PrayerClockMediumWidgetProvider::class.java,
    DuhaWidgetProvider::class.java,
    HijriCalendarWidgetProvider::class.java,
    DualDateWidgetProvider::class.java,
    BigDateWidgetProvider::class.java,
    AsmaAllahSmallWidgetProvider::class.java,
    AsmaAllahMediumWidgetProvider::class.java,
    QiblaWidgetProvider::class.java,
)

/**
 * Whole local days from epoch to today's midnight; a non-positive epoch gives 0. With epoch at
 * midnight three days ago, (3 d + 1 h) / 1 d = 3.
 */
private fun daysSince(epoch: Long): Int {
    if (epoch <= 0L) return 0
    val day = 24L * 60L * 60L * 1000L
    // The extra hour absorbs a short day at a daylight-saving change.
    return ((startOfDay(System.currentTimeMillis()) - epoch + 60L * 60L * 1000L) / day).toInt()
}

/**
 * Midnight of the given instant in the device's default time zone.
 */
private fun startOfDay(millis: Long): Long =
    Calendar.getInstance().apply {
        timeInMillis = millis
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

/**
 * Prayers from the active one onward, wrapping around FIVE. Active "maghrib" with count 3 gives
 * maghrib, isha, fajr. A key not in FIVE, such as "sunrise", starts at fajr.
 */
internal fun fromNext(info: PrayerScheduleInfo, count: Int): List<String> {
    val start = FIVE.indexOf(info.activePrayer).let { if (it >= 0) it else 0 }
    return (0 until count).map { FIVE[(start + it) % FIVE.size] }
}
