/*
 * Immutable snapshot of the prayer schedule handed to widgets. It holds the current and next
 * prayer with their epoch-millisecond times and countdown, display and raw strings for each of the
 * six times, and a drawable icon. Previous-prayer fields default to empty or zero when not
 * supplied.
 */
package com.rensato.app

import androidx.annotation.DrawableRes

data class PrayerScheduleInfo(
    val activePrayer: String,
    val nextPrayerName: String,
    val nextPrayerMillis: Long,
    val remainingMillis: Long,
    val previousPrayerName: String = "",
    val previousPrayerMillis: Long = 0L,
    val previousPrayerTime: String = "",
    val elapsedMillis: Long = 0L,
    val fajrTime: String,
    val fajrRaw: String,
    val sunriseTime: String,
    val sunriseRaw: String,
    val dhuhrTime: String,
    val dhuhrRaw: String,
    val asrTime: String,
    val asrRaw: String,
    val maghribTime: String,
    val maghribRaw: String,
    val ishaTime: String,
    val ishaRaw: String,
    val countdownFormatted: String,
    val countdownShort: String,
    val nextPrayerLabel: String,
    @DrawableRes val iconResId: Int
) {
    /**
     * Looks up by the activePrayer code, and any unrecognized code falls back to fajrTime.
     */
    val nextPrayerTime: String
        get() = when (activePrayer) {
            "fajr" -> fajrTime
            "sunrise" -> sunriseTime
            "dhuhr" -> dhuhrTime
            "asr" -> asrTime
            "maghrib" -> maghribTime
            "isha" -> ishaTime
            else -> fajrTime
        }
}
