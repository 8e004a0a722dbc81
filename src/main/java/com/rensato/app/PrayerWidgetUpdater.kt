package com.rensato.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.icu.util.IslamicCalendar
import android.os.Build
import android.util.Log
import androidx.core.content.res.ResourcesCompat
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The prayer schedule, language and refresh helpers shared by the widgets, the receivers, the car
 * catalog and the lock wallpaper. Everything is read from the widget data the Flutter side saves
 * in "HomeWidgetPreferences" (SabeeliWidgetKit.PREFS).
 */
object PrayerWidgetUpdater {

    private const val TAG = "PrayerWidgetUpdater"

    /** The app language code, e.g. "en" or "ar". No other widget key holds it. */
    private const val LANGUAGE_KEY = "app_language"

    private const val ALARM_REQUEST_CODE = 4701

    private val PRAYERS = listOf("fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha")

    /**
     * Provider classes whose placed widgets updateAllWidgets redraws:
     * SABEELI_WIDGET_PROVIDERS (PrayerWidgetProviderKt), SABEELI_GALLERY_PROVIDERS
     * (SabeeliGalleryWidgets.kt) and SABEELI_EXTENDED_PROVIDERS (SabeeliExtendedProvidersKt).
     */
    private fun widgetProviders(): List<Class<*>> = listOf(
        *PrayerWidgetProviderKt.getSABEELI_WIDGET_PROVIDERS(),
        *SABEELI_GALLERY_PROVIDERS,
        *SabeeliExtendedProvidersKt.getSABEELI_EXTENDED_PROVIDERS(),
    )

    // ─── Language ───────────────────────────────────────────────────────────

    private val RTL_LANGS = setOf("ar", "ur", "fa", "ps")

    /** Languages whose script the Cairo font lacks; they get the system font. */
    private val NON_CAIRO_LANGS = setOf("ru", "bn", "zh", "hi")

    /** Lower-case app language code; "en" when none is stored. */
    fun lang(prefs: SharedPreferences): String =
        (prefs.all[LANGUAGE_KEY] as? String)?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() } ?: "en"

    fun isRtl(lang: String): Boolean = lang in RTL_LANGS

    /** Built-in UI text; a key a language lacks gives the English text, an unknown key itself. */
    fun localizedAction(lang: String, key: String): String =
        ACTIONS[lang]?.get(key) ?: ACTIONS.getValue("en")[key] ?: key

    fun localizedPrayerName(prefs: SharedPreferences, key: String): String =
        PRAYER_NAMES[lang(prefs)]?.get(key) ?: PRAYER_NAMES.getValue("en")[key] ?: key

    /** Short prayer names for narrow tiles. */
    fun localizedPrayerShort(prefs: SharedPreferences, key: String): String =
        PRAYER_SHORT[lang(prefs)]?.get(key) ?: PRAYER_SHORT.getValue("en")[key] ?: key

    /** The number in the language's own digits (Arabic-Indic for "ar"). */
    fun localizedDigits(n: Int, lang: String): String = nativeDigits(n.toString(), lang)

    /** North, east, south, west, in that order. */
    fun localizedCardinalLetters(prefs: SharedPreferences): List<String> =
        if (lang(prefs) == "ar") listOf("ش", "ق", "ج", "غ") else listOf("N", "E", "S", "W")

    /** The bearing with its compass point, e.g. "136° SE". */
    fun localizedQiblaSummary(prefs: SharedPreferences, degrees: Int): String {
        val lang = lang(prefs)
        val bearing = ((degrees % 360) + 360) % 360
        val point = ((bearing + 22.5) / 45.0).toInt() % 8
        val points = if (lang == "ar") COMPASS_AR else COMPASS_EN
        return "${localizedDigits(bearing, lang)}° ${points[point]}"
    }

    /** "n of 99" in the user's language and digits. */
    fun localizedAsmaNumberOf99(prefs: SharedPreferences, index: Int): String {
        val lang = lang(prefs)
        val of = if (lang == "ar") "من" else "of"
        return "${localizedDigits(index, lang)} $of ${localizedDigits(99, lang)}"
    }

    /** Seven short weekday names, Sunday first, in the language's locale. */
    fun localizedWeekdaysSunFirst(lang: String): List<String> {
        val names = DateFormatSymbols.getInstance(Locale(lang)).shortWeekdays
        // shortWeekdays is indexed by Calendar.SUNDAY (1) .. Calendar.SATURDAY (7).
        val days = (Calendar.SUNDAY..Calendar.SATURDAY).map { names[it] }
        return if (days.all { it.isNotBlank() }) days
        else (Calendar.SUNDAY..Calendar.SATURDAY).map { DateFormatSymbols.getInstance(Locale.ENGLISH).shortWeekdays[it] }
    }

    /** Cairo (bold or regular) where it covers the script, else the system sans-serif. */
    fun uiTypeface(context: Context, lang: String, bold: Boolean): Typeface {
        if (lang !in NON_CAIRO_LANGS) {
            try {
                ResourcesCompat.getFont(context, if (bold) R.font.cairo_bold else R.font.cairo_regular)?.let { return it }
            } catch (e: Exception) {
                // The font cannot be read: fall through to the system font.
            }
        }
        return Typeface.create(Typeface.SANS_SERIF, if (bold) Typeface.BOLD else Typeface.NORMAL)
    }

    /**
     * The next recommended fast from [calendar]'s day on, as (title, when): Arafah (9 Dhu
     * al-Hijjah), Ashura (10 Muharram), the White Days (13-15) or a Monday or Thursday. Ramadan
     * and the days of Eid are skipped. [hijriAdjustDays] shifts the Umm al-Qura date.
     */
    fun getNextUpcomingSunnah(calendar: Calendar, hijriAdjustDays: Int, lang: String): Pair<String, String> {
        val hijri = IslamicCalendar().apply { calculationType = IslamicCalendar.CalculationType.ISLAMIC_UMALQURA }
        val day = calendar.clone() as Calendar
        for (ahead in 0..60) {
            hijri.timeInMillis = day.timeInMillis
            hijri.add(IslamicCalendar.DAY_OF_MONTH, hijriAdjustDays)
            val month = hijri.get(IslamicCalendar.MONTH)
            val dayOfMonth = hijri.get(IslamicCalendar.DAY_OF_MONTH)
            val weekday = day.get(Calendar.DAY_OF_WEEK)
            val forbidden = month == IslamicCalendar.RAMADAN ||
                (month == IslamicCalendar.SHAWWAL && dayOfMonth == 1) ||
                (month == IslamicCalendar.DHU_AL_HIJJAH && dayOfMonth in 10..13)
            val title = when {
                forbidden -> null
                month == IslamicCalendar.DHU_AL_HIJJAH && dayOfMonth == 9 -> "sunnah_arafah"
                month == IslamicCalendar.MUHARRAM && dayOfMonth == 10 -> "sunnah_ashura"
                dayOfMonth in 13..15 -> "sunnah_white_days"
                weekday == Calendar.MONDAY -> "sunnah_monday"
                weekday == Calendar.THURSDAY -> "sunnah_thursday"
                else -> null
            }
            if (title != null) {
                val whenText = when (ahead) {
                    0 -> localizedAction(lang, "today")
                    1 -> localizedAction(lang, "sunnah_tomorrow")
                    else -> localizedAction(lang, "sunnah_in_days").replace("%d", localizedDigits(ahead, lang))
                }
                return localizedAction(lang, title) to whenText
            }
            day.add(Calendar.DAY_OF_YEAR, 1)
        }
        return localizedAction(lang, "fasting_voluntary") to ""
    }

    // ─── Schedule ───────────────────────────────────────────────────────────

    /** A long stored as an Int, a Long or a String; 0 when missing or unreadable. */
    fun getSafeLong(prefs: SharedPreferences, key: String): Long =
        when (val v = prefs.all[key]) {
            is Number -> v.toLong()
            is String -> v.trim().toLongOrNull() ?: 0L
            else -> 0L
        }

    /**
     * Today's schedule from the saved widget data: each prayer's epoch time (`<p>_millis`), its
     * display time (`<p>_time`) and its 24-hour clock (`<p>_time_24`). The saved times are moved
     * to the current day, so after isha the next prayer is tomorrow's fajr and before fajr the
     * previous one is yesterday's isha. A prayer with no saved time is skipped; with none saved
     * the next time is 0 (unknown).
     */
    fun getPrayerSchedule(context: Context): PrayerScheduleInfo {
        val prefs = SabeeliWidgetKit.prefs(context)
        val lang = lang(prefs)
        val now = System.currentTimeMillis()
        val saved = PRAYERS.associateWith { getSafeLong(prefs, "${it}_millis") }
        val known = PRAYERS.filter { saved.getValue(it) > 0 }

        var next: Pair<String, Long>? = null
        var previous: Pair<String, Long>? = null
        if (known.isNotEmpty()) {
            val shift = daysBetween(saved.getValue(known.first()), now)
            for (d in shift - 1..shift + 1) {
                for (p in known) {
                    val at = plusDays(saved.getValue(p), d)
                    if (at > now && (next == null || at < next.second)) next = p to at
                    if (at <= now && (previous == null || at > previous.second)) previous = p to at
                }
            }
        }

        val raw = PRAYERS.associateWith { p ->
            string(prefs, "${p}_time_24").ifEmpty {
                saved.getValue(p).takeIf { it > 0 }?.let { SimpleDateFormat("HH:mm", Locale.US).format(Date(it)) } ?: "--:--"
            }
        }
        val time = PRAYERS.associateWith { p -> string(prefs, "${p}_time").ifEmpty { raw.getValue(p) } }

        val active = next?.first ?: "fajr"
        val nextMillis = next?.second ?: 0L
        val remaining = if (nextMillis > 0) nextMillis - now else 0L
        val previousMillis = previous?.second ?: 0L
        val name = localizedPrayerName(prefs, active)
        val seconds = remaining / 1000
        return PrayerScheduleInfo(
            activePrayer = active,
            nextPrayerName = name,
            nextPrayerMillis = nextMillis,
            remainingMillis = remaining,
            previousPrayerName = previous?.let { localizedPrayerName(prefs, it.first) } ?: "",
            previousPrayerMillis = previousMillis,
            previousPrayerTime = previous?.let { time.getValue(it.first) } ?: "",
            elapsedMillis = if (previousMillis > 0) now - previousMillis else 0L,
            fajrTime = time.getValue("fajr"),
            fajrRaw = raw.getValue("fajr"),
            sunriseTime = time.getValue("sunrise"),
            sunriseRaw = raw.getValue("sunrise"),
            dhuhrTime = time.getValue("dhuhr"),
            dhuhrRaw = raw.getValue("dhuhr"),
            asrTime = time.getValue("asr"),
            asrRaw = raw.getValue("asr"),
            maghribTime = time.getValue("maghrib"),
            maghribRaw = raw.getValue("maghrib"),
            ishaTime = time.getValue("isha"),
            ishaRaw = raw.getValue("isha"),
            countdownFormatted = nativeDigits(
                String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60), lang),
            countdownShort = nativeDigits(String.format(Locale.US, "%d:%02d", seconds / 3600, seconds / 60 % 60), lang),
            nextPrayerLabel = "$name · ${time.getValue(active)}",
            iconResId = PRAYER_ICONS.getValue(active),
        )
    }

    // ─── Alarm and refresh ──────────────────────────────────────────────────

    /**
     * Arms the exact alarm that PrayerWidgetUpdateReceiver handles, replacing the last one. A time
     * not in the future (0 is unknown) arms nothing: the receiver redraws the widgets, whose update
     * calls this again, so a past time would loop.
     */
    fun scheduleNextPrayerAlarm(context: Context, triggerAtMillis: Long) {
        if (triggerAtMillis <= System.currentTimeMillis()) return
        val app = context.applicationContext ?: context
        val alarm = app.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pending = PendingIntent.getBroadcast(
            app,
            ALARM_REQUEST_CODE,
            Intent(app, PrayerWidgetUpdateReceiver::class.java).setAction(PrayerWidgetUpdateReceiver.ACTION_PRAYER_TIME_REACHED),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        try {
            // Without the exact-alarm permission the alarm may come a little late.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarm.canScheduleExactAlarms()) {
                alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pending)
            } else {
                alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pending)
            }
        } catch (_: SecurityException) {
            alarm.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pending)
        }
    }

    /**
     * Asks every placed widget of the listed providers to redraw, then re-arms the next-prayer
     * alarm. Never throws: a failure is logged and the other steps still run.
     */
    fun updateAllWidgets(context: Context) {
        for (provider in widgetProviders()) {
            try {
                SabeeliWidgetKit.refresh(context, provider)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to refresh ${provider.name}: ${e.message}", e)
            }
        }
        try {
            scheduleNextPrayerAlarm(context, getPrayerSchedule(context).nextPrayerMillis)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to re-arm the prayer alarm: ${e.message}", e)
        }
    }

    // ─── Helpers ────────────────────────────────────────────────────────────

    private fun string(prefs: SharedPreferences, key: String): String =
        (prefs.all[key] as? String)?.takeIf { it.isNotBlank() } ?: ""

    private fun nativeDigits(text: String, lang: String): String {
        val zero = when (lang) {
            "ar" -> '\u0660'
            "fa", "ur", "ps" -> '\u06F0'
            "bn" -> '\u09E6'
            else -> return text
        }
        return text.map { if (it in '0'..'9') zero + (it - '0') else it }.joinToString("")
    }

    private fun startOfDay(millis: Long): Calendar = Calendar.getInstance().apply {
        timeInMillis = millis
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    /** Calendar days from [from]'s day to [to]'s day (rounded, so a DST hour does not count). */
    private fun daysBetween(from: Long, to: Long): Int =
        Math.round((startOfDay(to).timeInMillis - startOfDay(from).timeInMillis) / 86_400_000.0).toInt()

    private fun plusDays(millis: Long, days: Int): Long =
        Calendar.getInstance().apply { timeInMillis = millis; add(Calendar.DAY_OF_YEAR, days) }.timeInMillis

    // ─── Tables ─────────────────────────────────────────────────────────────

    private val COMPASS_EN = listOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
    private val COMPASS_AR = listOf("شمال", "شمال شرق", "شرق", "جنوب شرق", "جنوب", "جنوب غرب", "غرب", "شمال غرب")

    private val PRAYER_NAMES = mapOf(
        "en" to mapOf("fajr" to "Fajr", "sunrise" to "Sunrise", "dhuhr" to "Dhuhr", "asr" to "Asr", "maghrib" to "Maghrib", "isha" to "Isha"),
        "ar" to mapOf("fajr" to "الفجر", "sunrise" to "الشروق", "dhuhr" to "الظهر", "asr" to "العصر", "maghrib" to "المغرب", "isha" to "العشاء"),
    )

    private val PRAYER_SHORT = mapOf(
        "en" to mapOf("fajr" to "Fajr", "sunrise" to "Rise", "dhuhr" to "Dhuhr", "asr" to "Asr", "maghrib" to "Magh.", "isha" to "Isha"),
        "ar" to mapOf("fajr" to "فجر", "sunrise" to "شروق", "dhuhr" to "ظهر", "asr" to "عصر", "maghrib" to "مغرب", "isha" to "عشاء"),
    )

    private val ACTIONS: Map<String, Map<String, String>> = mapOf(
        "en" to mapOf(
            "next_prayer_header" to "Next prayer",
            "remaining_label" to "Remaining",
            "iqama_prefix" to "Iqama in",
            "in_prefix" to "in",
            "since_prefix" to "since",
            "day_path" to "Path of the day",
            "gregorian_suffix" to "AD",
            "fasting_voluntary" to "Voluntary fast",
            "fasting_after_iftar" to "After iftar",
            "fasting_fasting_today" to "Fasting today",
            "fasting_voluntary_badge" to "Sunnah",
            "fasting_remaining_iftar" to "Remaining until iftar",
            "fasting_remaining_suhur" to "Remaining until suhur",
            "fasting_next_label" to "Next fast",
            "fasting_done_blessed" to "May Allah accept your fast",
            "fasting_done_completed" to "Fast completed",
            "sunnah_monday" to "Monday fast",
            "sunnah_thursday" to "Thursday fast",
            "sunnah_white_days" to "White Days fast",
            "sunnah_arafah" to "Day of Arafah fast",
            "sunnah_ashura" to "Ashura fast",
            "sunnah_tomorrow" to "Tomorrow",
            "sunnah_in_days" to "In %d days",
            "hadith_topic" to "Hadith of the day",
            "hadith_source" to "Sahih al-Bukhari",
            "hadith_default_text" to "Actions are judged by intentions.",
            "adhkar_morning" to "Morning adhkar",
            "adhkar_evening" to "Evening adhkar",
            "adhkar_general" to "Remembrance",
            "adhkar_default_text" to "Glory be to Allah and praise be to Him.",
            "adhkar_title" to "Adhkar",
            "ayah_label" to "Ayah of the day",
            "ayah_default_trans" to "Verily, in the remembrance of Allah do hearts find rest.",
            "ayah_default_ref" to "Ar-Ra'd 13:28",
            "ramadan" to "Ramadan",
            "eid_fitr" to "Eid al-Fitr",
            "eid_adha" to "Eid al-Adha",
            "today" to "Today",
            "day_unit" to "days",
            "upcoming_occasions" to "Upcoming occasions",
            "upcoming_occasion" to "Upcoming occasion",
            "days_until" to "days until",
            "from_allah_names" to "Names of Allah",
            "sacred_allah" to "Allah",
            "asma_default_meaning" to "The One God",
            "qibla_title" to "Qibla",
            "qibla_open_app" to "Open the app to find the Qibla",
            "tasbih_default_title" to "Tasbih",
            "tasbih_label" to "Tasbih",
            "tap_to_count" to "Tap to count",
            "tasbih_title" to "Tasbih",
            "duha_prayer" to "Duha prayer",
            "duha_and_times" to "From sunrise until before Dhuhr",
            "salah_time" to "Prayer times",
            "quotes_label" to "Reminders",
            "quote_allah_hope_full" to "Do not despair of the mercy of Allah.",
            "quote_mercy_full" to "My mercy encompasses all things.",
            "previous" to "Previous",
            "rewind_10" to "Back 10 s",
            "play" to "Play",
            "pause" to "Pause",
            "forward_10" to "Forward 10 s",
            "next" to "Next",
        ),
        "ar" to mapOf(
            "next_prayer_header" to "الصلاة القادمة",
            "remaining_label" to "المتبقي",
            "iqama_prefix" to "الإقامة بعد",
            "in_prefix" to "بعد",
            "since_prefix" to "منذ",
            "day_path" to "مسار اليوم",
            "gregorian_suffix" to "م",
            "fasting_voluntary" to "صيام تطوع",
            "fasting_after_iftar" to "بعد الإفطار",
            "fasting_fasting_today" to "صائم اليوم",
            "fasting_voluntary_badge" to "سنة",
            "fasting_remaining_iftar" to "المتبقي على الإفطار",
            "fasting_remaining_suhur" to "المتبقي على السحور",
            "fasting_next_label" to "الصيام القادم",
            "fasting_done_blessed" to "تقبّل الله صيامك",
            "fasting_done_completed" to "اكتمل الصيام",
            "sunnah_monday" to "صيام الإثنين",
            "sunnah_thursday" to "صيام الخميس",
            "sunnah_white_days" to "صيام الأيام البيض",
            "sunnah_arafah" to "صيام يوم عرفة",
            "sunnah_ashura" to "صيام عاشوراء",
            "sunnah_tomorrow" to "غداً",
            "sunnah_in_days" to "بعد %d أيام",
            "hadith_topic" to "حديث اليوم",
            "hadith_source" to "صحيح البخاري",
            "hadith_default_text" to "إنما الأعمال بالنيات",
            "adhkar_morning" to "أذكار الصباح",
            "adhkar_evening" to "أذكار المساء",
            "adhkar_general" to "ذكر",
            "adhkar_default_text" to "سبحان الله وبحمده",
            "adhkar_title" to "الأذكار",
            "ayah_label" to "آية اليوم",
            "ayah_default_ref" to "الرعد: ٢٨",
            "ramadan" to "رمضان",
            "eid_fitr" to "عيد الفطر",
            "eid_adha" to "عيد الأضحى",
            "today" to "اليوم",
            "day_unit" to "يوم",
            "upcoming_occasions" to "المناسبات القادمة",
            "upcoming_occasion" to "المناسبة القادمة",
            "days_until" to "يوماً حتى",
            "from_allah_names" to "من أسماء الله الحسنى",
            "sacred_allah" to "الله",
            "asma_default_meaning" to "اسم الجلالة",
            "qibla_title" to "القبلة",
            "qibla_open_app" to "افتح التطبيق لتحديد القبلة",
            "tasbih_default_title" to "التسبيح",
            "tasbih_label" to "المسبحة",
            "tap_to_count" to "اضغط للعد",
            "tasbih_title" to "التسبيح",
            "duha_prayer" to "صلاة الضحى",
            "duha_and_times" to "من الشروق إلى قبيل الظهر",
            "salah_time" to "مواقيت الصلاة",
            "quotes_label" to "تذكرة",
            "quote_allah_hope_full" to "لا تقنطوا من رحمة الله",
            "quote_mercy_full" to "ورحمتي وسعت كل شيء",
            "previous" to "السابق",
            "rewind_10" to "رجوع ١٠ ث",
            "play" to "تشغيل",
            "pause" to "إيقاف مؤقت",
            "forward_10" to "تقديم ١٠ ث",
            "next" to "التالي",
        ),
    )
}
