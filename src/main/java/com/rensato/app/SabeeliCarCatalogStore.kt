/*
 * Serves the in-car audio catalog from a single in-memory copy that is read once from a JSON file
 * in app-private storage, or built from a small bilingual bootstrap set when that file is missing,
 * tiny or unreadable. The parse helpers turn the JSON into the catalog data classes, filling every
 * absent field with a default, so partial JSON still produces a usable catalog. Every public
 * lookup (findTrack, searchTracks, queueForTrack, selectReciterLocally) goes through load(), so
 * the first call fixes the cache and later calls reuse it until save() or selectReciterLocally()
 * replaces it. Favorites live apart from the catalog, as a JSON array in their own
 * SharedPreferences file, and the catalog's favoriteIds are read only while that preference is
 * empty. The file on disk changes only through save(); a reciter change alters the cache alone.
 */
package com.rensato.app

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Locale

/**
 * Process-wide singleton, so every caller shares cachedCatalog and the same preference files.
 */
object SabeeliCarCatalogStore {

    /**
     * Tag for Log.w when loading or saving fails; neither failure is rethrown.
     */
    private const val TAG = "SabeeliCarCatalog"
    /**
     * Name of the catalog file inside Context.filesDir; save() also writes a sibling file with
     * ".tmp" appended to this name.
     */
    private const val FILE_NAME = "car_catalog_v1.json"
    private const val PREFS_NAME = "SabeeliCarPrefs"
    private const val KEY_FAVORITES = "car_favorite_ids_v1"
    /**
     * Upper bound on stored favorite ids; toggleFavoriteLocally puts new ids at the front, so the
     * oldest ids are the ones cut off.
     */
    private const val MAX_FAVORITES = 40

    /**
     * Volatile makes a catalog written on one thread visible to readers on others. There is no
     * lock, so two threads that both find it null may each build a catalog, and the later write is
     * the one kept.
     */
    @Volatile
    private var cachedCatalog: SabeeliCarCatalog? = null

    /**
     * Resolves to the same path on every call, so load() and the rename target in save() always
     * refer to one file.
     */
    private fun catalogFile(context: Context): File = File(context.filesDir, FILE_NAME)

    /**
     * Builds the catalog used when no valid file exists. Language comes from the
     * "HomeWidgetPreferences" file through PrayerWidgetUpdater.lang, and only the exact value "ar"
     * selects the Arabic strings; every other language gets English text. Catalog and label fields
     * not passed here take the defaults declared on their data classes, because Kotlin's
     * named-argument call allows leaving them out only when defaults exist.
     */
    private fun buildBootstrapFallback(context: Context): SabeeliCarCatalog {
        val prefs = SabeeliWidgetKit.prefs(context)
        val lang = PrayerWidgetUpdater.lang(prefs)
        // isAr drives both the label choice and the catalog's isRtl flag at the end.
        val isAr = lang == "ar"

        // Most labels pick between two literals by isAr, but the six action labels are asked of
        // PrayerWidgetUpdater.localizedAction with the full language code. They can therefore
        // follow languages other than Arabic and English while the rest stays English.
        val labels = CarLabels(
            tabHome = if (isAr) "لك" else "For You",
            tabQuran = if (isAr) "القرآن" else "Quran",
            tabAdhkar = if (isAr) "الأذكار" else "Adhkar",
            tabLibrary = if (isAr) "المكتبة" else "Library",
            sectionContinue = if (isAr) "متابعة الاستماع" else "Continue Listening",
            sectionSmartDrive = if (isAr) "رفيق الطريق" else "Spiritual Drive",
            sectionPrayerTimes = if (isAr) "مواقيت الصلاة اليوم" else "Today's Prayer Times",
            sectionOffline = if (isAr) "التحميلات دون إنترنت" else "Offline Downloads",
            sectionReciter = if (isAr) "القارئ المختار" else "Active Reciter",
            sectionFeaturedSurahs = if (isAr) "سور مختارة" else "Featured Surahs",
            sectionAllSurahs = if (isAr) "جميع السور (114)" else "All 114 Surahs",
            sectionAdhkarAudio = if (isAr) "أذكار الصباح والمساء" else "Morning & Evening Adhkar",
            sectionRuqyah = if (isAr) "الرقية الشرعية" else "Ruqyah Shariah",
            sectionLiveRadio = if (isAr) "بث الحرمين والإذاعات" else "Live Haramain & Radio",
            catPodcasts = if (isAr) "البودكاست والمحاضرات" else "Podcasts & Lectures",
            catTafsir = if (isAr) "التفسير الصوتي" else "Audio Tafsir",
            catAudiobooks = if (isAr) "الكتب الصوتية" else "Islamic Audiobooks",
            catMutun = if (isAr) "المتون العلمية" else "Classical Mutun",
            chooseReciter = if (isAr) "تغيير القارئ" else "Change Reciter",
            recitersTitle = if (isAr) "قرّاء القرآن الكريم" else "Quran Reciters",
            offlineBadge = if (isAr) "متاح دون إنترنت" else "Offline Ready",
            emptyDownloads = if (isAr) "لا توجد تحميلات بعد." else "No offline audio yet.",
            emptyContinue = if (isAr) "ابدأ الاستماع للقرآن أو الأذكار" else "Start listening",
            upNext = if (isAr) "التالي في القائمة" else "Up Next",
            nowPlaying = if (isAr) "يعمل الآن" else "Now Playing",
            repeatOff = if (isAr) "إيقاف التكرار" else "Repeat Off",
            repeatOne = if (isAr) "تكرار المقطع" else "Repeat Current",
            repeatAll = if (isAr) "تشغيل متواصل" else "Continuous Play",
            liveBadge = if (isAr) "بث مباشر 24/7" else "Live 24/7",
            brandFooter = if (isAr) "تطبيق سبيلي" else "Sabeeli",
            albumQuran = if (isAr) "القرآن الكريم" else "The Holy Quran",
            albumAdhkar = if (isAr) "أذكار المسلم" else "Muslim Adhkar",
            albumRuqyah = if (isAr) "الرقية الشرعية" else "Prophetic Ruqyah",
            albumTafsir = if (isAr) "التفسير الصوتي" else "Audio Tafsir",
            albumMutun = if (isAr) "المتون العلمية" else "Classical Mutun",
            albumPodcast = if (isAr) "البودكاست والمحاضرات" else "Podcasts & Lectures",
            albumLive = if (isAr) "البث المباشر" else "Live Stream",
            actionPrev = PrayerWidgetUpdater.localizedAction(lang, "previous"),
            actionRewind10 = PrayerWidgetUpdater.localizedAction(lang, "rewind_10"),
            actionPlay = PrayerWidgetUpdater.localizedAction(lang, "play"),
            actionPause = PrayerWidgetUpdater.localizedAction(lang, "pause"),
            actionForward10 = PrayerWidgetUpdater.localizedAction(lang, "forward_10"),
            actionNext = PrayerWidgetUpdater.localizedAction(lang, "next"),
            surahsRanges = if (isAr) listOf(
                "السور 1–20",
                "السور 21–40",
                "السور 41–60",
                "السور 61–80",
                "السور 81–100",
                "السور 101–114"
            ) else listOf(
                "Surahs 1–20",
                "Surahs 21–40",
                "Surahs 41–60",
                "Surahs 61–80",
                "Surahs 81–100",
                "Surahs 101–114"
            )
        )
        // The one bootstrap reciter, marked selected. Its serverUrl is the same base the surah
        // stream URLs below are built from, so reciter and tracks agree until selectReciterLocally
        // rebuilds them.
        val reciter = CarReciter(
            id = 118,
            mediaId = "quran:select_reciter:118",
            name = if (isAr) "مشاري راشد العفاسي" else "Mishary Rashid Alafasy",
            moshafId = 1,
            moshafName = if (isAr) "حفص عن عاصم" else "Hafs 'an 'Asim",
            serverUrl = "https://server8.mp3quran.net/afs/",
            isSelected = true
        )
        // Each Triple is (surah number, Arabic name, English name) and becomes a CarTrackItem with
        // mediaId "quran:surah:<n>". The stream file name pads the number to three digits, so 1
        // becomes "001.mp3" and 114 stays "114.mp3". Locale.US keeps those digits ASCII on devices
        // whose default locale formats numbers with other digits.
        val surahs = listOf(
            Triple(1, "الفاتحة", "Al-Fatihah"),
            Triple(2, "البقرة", "Al-Baqarah"),
            Triple(18, "الكهف", "Al-Kahf"),
            Triple(19, "مريم", "Maryam"),
            Triple(36, "يس", "Ya-Sin"),
            Triple(55, "الرحمن", "Ar-Rahman"),
            Triple(56, "الواقعة", "Al-Waqi'ah"),
            Triple(67, "الملك", "Al-Mulk"),
            Triple(112, "الإخلاص", "Al-Ikhlas"),
            Triple(113, "الفلق", "Al-Falaq"),
            Triple(114, "الناس", "An-Nas")
        ).map { (number, arabicName, englishName) ->
            CarTrackItem(
                mediaId = "quran:surah:$number",
                number = number,
                arabicName = arabicName,
                englishName = englishName,
                subtitle = reciter.name,
                album = labels.albumQuran,
                streamUrl = String.format(Locale.US, "https://server8.mp3quran.net/afs/%03d.mp3", number),
                fallbackUrl = "",
                artworkUrl = "",
                localPath = "",
                isOffline = false,
                isLive = false,
                durationMs = 0L,
                positionMs = 0L,
                progress = 0.0,
                category = "quran",
                title = if (isAr) "$number. سورة $arabicName" else "$number. Surah $englishName"
            )
        }
        // Two fixed adhkar tracks with known lengths: 19 min 8 s gives 1,148,000 ms and 21 min 39
        // s gives 1,299,000 ms. Both go into the catalog's adhkar list below. Their mediaIds
        // contain ":morning:" and ":evening:", which searchTracks filters on.
        val adhkar = listOf(
            CarTrackItem(
                mediaId = "adhkar:morning:alafasy",
                number = null,
                arabicName = "أذكار الصباح",
                englishName = "Morning Adhkar",
                title = if (isAr) "أذكار الصباح المسموعة" else "Morning Adhkar",
                subtitle = reciter.name,
                album = labels.albumAdhkar,
                streamUrl = "https://sabeeliapp.com/audio/adhkar/alafasy_morning.mp3",
                fallbackUrl = "",
                artworkUrl = "",
                localPath = "",
                isOffline = false,
                isLive = false,
                positionMs = 0L,
                progress = 0.0,
                category = "adhkar",
                durationMs = 19 * 60 * 1000L + 8L * 1000L
            ),
            CarTrackItem(
                mediaId = "adhkar:evening:alafasy",
                number = null,
                arabicName = "أذكار المساء",
                englishName = "Evening Adhkar",
                title = if (isAr) "أذكار المساء المسموعة" else "Evening Adhkar",
                subtitle = reciter.name,
                album = labels.albumAdhkar,
                streamUrl = "https://sabeeliapp.com/audio/adhkar/alafasy_evening.mp3",
                fallbackUrl = "",
                artworkUrl = "",
                localPath = "",
                isOffline = false,
                isLive = false,
                positionMs = 0L,
                progress = 0.0,
                category = "adhkar",
                durationMs = 21 * 60 * 1000L + 39L * 1000L
            )
        )
        // Two live streams, flagged isLive with zero duration and position. Their subtitle is the
        // localized live badge, not a reciter name.
        val radio = listOf(
            CarTrackItem(
                mediaId = "radio:makkah",
                number = null,
                arabicName = "قناة القرآن الكريم",
                englishName = "Makkah Live",
                title = if (isAr) "قناة القرآن الكريم (مكة)" else "Holy Quran Channel (Makkah)",
                subtitle = labels.liveBadge,
                album = labels.albumLive,
                streamUrl = "https://cdn-globecast.akamaized.net/live/eds/saudi_quran/hls_roku/index.m3u8",
                fallbackUrl = "",
                artworkUrl = "",
                localPath = "",
                isOffline = false,
                durationMs = 0L,
                positionMs = 0L,
                progress = 0.0,
                category = "radio",
                isLive = true
            ),
            CarTrackItem(
                mediaId = "radio:saudi_quran_radio",
                number = null,
                arabicName = "إذاعة القرآن الكريم",
                englishName = "Saudi Quran Radio",
                title = if (isAr) "إذاعة القرآن الكريم" else "Saudi Holy Quran Radio",
                subtitle = labels.liveBadge,
                album = labels.albumLive,
                streamUrl = "https://live.kwikmotion.com/sbrksaquranradiolive/srpksaquranradio/playlist.m3u8",
                fallbackUrl = "",
                artworkUrl = "",
                localPath = "",
                isOffline = false,
                durationMs = 0L,
                positionMs = 0L,
                progress = 0.0,
                category = "radio",
                isLive = true
            )
        )
        // The reciters list holds only the selected reciter, so selectReciterLocally can only
        // switch to this same id while the bootstrap catalog is cached.
        val reciters = listOf(reciter)
        // Every featured number has a matching entry in the surahs list above, so lookups by
        // number from this list always find a track.
        val featuredSurahs = listOf(1, 2, 18, 19, 36, 55, 56, 67, 112, 113, 114)
        // resume and smartDrive reuse the same item objects: index 0 of adhkar is the
        // morning track, surahs[0] is surah 1, surahs[2] is surah 18 and radio[0] is the first
        // live stream. Ruqyah, tafsir, podcasts, audiobooks, mutun and downloads start empty, so
        // searches and queues over them return nothing until a real catalog is saved.
        return SabeeliCarCatalog(
            lang = lang,
            isRtl = isAr,
            labels = labels,
            selectedReciter = reciter,
            reciters = reciters,
            featuredSurahs = featuredSurahs,
            surahs = surahs,
            adhkar = adhkar,
            ruqyah = emptyList(),
            radio = radio,
            tafsirScholars = emptyList(),
            podcasts = emptyList(),
            audiobooks = emptyList(),
            mutun = emptyList(),
            resume = listOf(adhkar[0], surahs[0]),
            smartDrive = listOf(adhkar[0], surahs[2], radio[0]),
            downloads = emptyList()
        )
    }

    /**
     * Returns the cached catalog if one exists. Otherwise it parses the file, and if that fails it
     * builds and caches the bootstrap catalog. The fallback is cached too, so a file that appears
     * later is not read until save() replaces the cache or the process restarts.
     */
    fun load(context: Context): SabeeliCarCatalog {
        cachedCatalog?.let { return it }
        try {
            val file = catalogFile(context)
            // Files of 16 bytes or fewer are treated as absent and never parsed; they go straight
            // to the fallback.
            if (file.exists() && file.length() > 16L) {
                // JSONObject throws on malformed text. The cache is set only after parsing
                // succeeds, so a bad file never leaves a half-built catalog behind.
                val parsed = parseCatalog(JSONObject(file.readText(Charsets.UTF_8)))
                cachedCatalog = parsed
                return parsed
            }
        } catch (e: Exception) {
            // Covers I/O errors, JSON syntax errors and any failure inside parseCatalog; all of
            // them end in the bootstrap catalog below.
            Log.w(TAG, "Failed loading car catalog, using bootstrap fallback: ${e.message}")
        }
        val fallback = buildBootstrapFallback(context)
        cachedCatalog = fallback
        return fallback
    }

    /**
     * Validates and caches the new JSON before writing it: text that fails parsing throws before
     * anything is touched, so both the cache and the file keep their old contents. Blank input is
     * ignored. If the write fails after parsing succeeds, the cache already holds the new catalog
     * while the disk keeps the old one.
     */
    fun save(context: Context, json: String) {
        if (json.isBlank()) return
        try {
            cachedCatalog = parseCatalog(JSONObject(json))
            val target = catalogFile(context)
            // The full text is written to a temporary file first and then renamed over the target,
            // so the target is replaced in one step when the rename succeeds.
            val temp = File(context.filesDir, "$FILE_NAME.tmp")
            temp.writeText(json, Charsets.UTF_8)
            // File.renameTo reports failure by returning false, not by throwing. In that case the
            // target is written directly and the temporary copy is removed.
            if (!temp.renameTo(target)) {
                target.writeText(json, Charsets.UTF_8)
                temp.delete()
            }
        } catch (e: Exception) {
            // Errors are only logged, so the caller gets no signal that the save failed.
            Log.w(TAG, "Failed saving car catalog: ${e.message}")
        }
    }

    // ── Parsing ─────────────────────────────────────────────────────

    private fun parseCatalog(root: JSONObject): SabeeliCarCatalog {
        // A missing "lang" becomes "en", and "isRtl" defaults to true only when lang is "ar".
        val lang = root.optString("lang", "en")
        val isRtl = root.optBoolean("isRtl", lang == "ar")
        val labelsJson = root.optJSONObject("labels") ?: JSONObject()
        // Missing surah ranges give an empty list with no default, unlike juzRanges below.
        val surahRanges = labelsJson.optJSONArray("surahsRanges")?.let { arr ->
            (0 until arr.length()).map { i -> arr.optString(i, "") }
        } ?: emptyList()
        // ifEmpty covers both a missing array and an empty one, and in either case supplies the
        // three English juz ranges.
        val juzRanges = (labelsJson.optJSONArray("juzRanges")?.let { arr ->
            (0 until arr.length()).map { i -> arr.optString(i, "") }
        } ?: emptyList()).ifEmpty { listOf("Juz 1–10", "Juz 11–20", "Juz 21–30") }
        // Each label falls back to its own English default. A labels object that carries only some
        // keys therefore yields a mix of its own language and English.
        val labels = CarLabels(
            tabHome = labelsJson.optString("tabHome", "For You"),
            tabQuran = labelsJson.optString("tabQuran", "Quran"),
            tabAdhkar = labelsJson.optString("tabAdhkar", "Adhkar"),
            tabLibrary = labelsJson.optString("tabLibrary", "Library"),
            sectionContinue = labelsJson.optString("sectionContinue", "Continue Listening"),
            sectionSmartDrive = labelsJson.optString("sectionSmartDrive", "Spiritual Drive"),
            sectionPrayerTimes = labelsJson.optString("sectionPrayerTimes", "Today's Prayer Times"),
            sectionOffline = labelsJson.optString("sectionOffline", "Offline Downloads"),
            sectionReciter = labelsJson.optString("sectionReciter", "Active Reciter"),
            sectionFeaturedSurahs = labelsJson.optString("sectionFeaturedSurahs", "Featured Surahs"),
            sectionAllSurahs = labelsJson.optString("sectionAllSurahs", "All 114 Surahs"),
            sectionAdhkarAudio = labelsJson.optString("sectionAdhkarAudio", "Morning & Evening Adhkar"),
            sectionRuqyah = labelsJson.optString("sectionRuqyah", "Ruqyah Shariah"),
            sectionLiveRadio = labelsJson.optString("sectionLiveRadio", "Live Haramain & Radio"),
            catPodcasts = labelsJson.optString("catPodcasts", "Podcasts & Lectures"),
            catTafsir = labelsJson.optString("catTafsir", "Audio Tafsir"),
            catAudiobooks = labelsJson.optString("catAudiobooks", "Islamic Audiobooks"),
            catMutun = labelsJson.optString("catMutun", "Classical Mutun"),
            chooseReciter = labelsJson.optString("chooseReciter", "Change Reciter"),
            recitersTitle = labelsJson.optString("recitersTitle", "Quran Reciters"),
            offlineBadge = labelsJson.optString("offlineBadge", "Offline Ready"),
            emptyDownloads = labelsJson.optString("emptyDownloads", "No offline audio yet."),
            emptyContinue = labelsJson.optString("emptyContinue", "Start listening"),
            upNext = labelsJson.optString("upNext", "Up Next"),
            nowPlaying = labelsJson.optString("nowPlaying", "Now Playing"),
            repeatOff = labelsJson.optString("repeatOff", "Repeat Off"),
            repeatOne = labelsJson.optString("repeatOne", "Repeat Current"),
            repeatAll = labelsJson.optString("repeatAll", "Continuous Play"),
            liveBadge = labelsJson.optString("liveBadge", "Live 24/7"),
            brandFooter = labelsJson.optString("brandFooter", "Sabeeli"),
            albumQuran = labelsJson.optString("albumQuran", "The Holy Quran"),
            albumAdhkar = labelsJson.optString("albumAdhkar", "Muslim Adhkar"),
            albumRuqyah = labelsJson.optString("albumRuqyah", "Prophetic Ruqyah"),
            albumTafsir = labelsJson.optString("albumTafsir", "Audio Tafsir"),
            albumMutun = labelsJson.optString("albumMutun", "Classical Mutun"),
            albumPodcast = labelsJson.optString("albumPodcast", "Podcasts & Lectures"),
            albumLive = labelsJson.optString("albumLive", "Live Stream"),
            actionPrev = labelsJson.optString("actionPrev", "Previous"),
            actionRewind10 = labelsJson.optString("actionRewind10", "Rewind 10s"),
            actionPlay = labelsJson.optString("actionPlay", "Play"),
            actionPause = labelsJson.optString("actionPause", "Pause"),
            actionForward10 = labelsJson.optString("actionForward10", "Forward 10s"),
            actionNext = labelsJson.optString("actionNext", "Next"),
            surahsRanges = surahRanges,
            juzRanges = juzRanges,
            quickLaunch = labelsJson.optString("quickLaunch", "Quick Launch"),
            quickTravelDua = labelsJson.optString("quickTravelDua", "Travel Dua"),
            quickAdhkar = labelsJson.optString("quickAdhkar", "Daily Adhkar"),
            quickQuran = labelsJson.optString("quickQuran", "Drive Quran"),
            quickMakkah = labelsJson.optString("quickMakkah", "Makkah Live"),
            sectionFavorites = labelsJson.optString("sectionFavorites", "My Favorites"),
            emptyFavorites = labelsJson.optString("emptyFavorites", "Tap the heart in Now Playing to save favorites"),
            sectionDrives = labelsJson.optString("sectionDrives", "Spiritual Road Trips"),
            sectionJuz = labelsJson.optString("sectionJuz", "Browse by 30 Juz"),
            sectionTravelDuas = labelsJson.optString("sectionTravelDuas", "Travel & Driving Duas"),
            sectionDhikrLoops = labelsJson.optString("sectionDhikrLoops", "Hands-Free Dhikr Loops"),
            sectionAfterPrayer = labelsJson.optString("sectionAfterPrayer", "After-Prayer Adhkar"),
            sectionTrafficCalm = labelsJson.optString("sectionTrafficCalm", "Traffic Calm & Anxiety Relief"),
            sectionNightAdhkar = labelsJson.optString("sectionNightAdhkar", "Night & Sleep Adhkar"),
            sectionRainDuas = labelsJson.optString("sectionRainDuas", "Rain & Weather Duas"),
            sleepTimer = labelsJson.optString("sleepTimer", "Sleep / Arrival Timer"),
            timerOff = labelsJson.optString("timerOff", "Timer Off"),
            timer15 = labelsJson.optString("timer15", "15 Minutes"),
            timer30 = labelsJson.optString("timer30", "30 Minutes"),
            timer45 = labelsJson.optString("timer45", "45 Minutes"),
            timer60 = labelsJson.optString("timer60", "60 Minutes"),
            timerEndTrack = labelsJson.optString("timerEndTrack", "End of Current Track"),
            timerActive15 = labelsJson.optString("timerActive15", "Stops in 15 min"),
            timerActive30 = labelsJson.optString("timerActive30", "Stops in 30 min"),
            timerActive45 = labelsJson.optString("timerActive45", "Stops in 45 min"),
            timerActive60 = labelsJson.optString("timerActive60", "Stops in 60 min"),
            timerActiveEnd = labelsJson.optString("timerActiveEnd", "Stops after track"),
            travelQasrTitle = labelsJson.optString("travelQasrTitle", "Traveler Prayer Guide (Qasr & Jam\')"),
            travelQasrSummary = labelsJson.optString("travelQasrSummary", "Beyond 81 km: shorten Dhuhr, Asr & Isha to 2 rak\'ahs; combine Dhuhr+Asr or Maghrib+Isha."),
            actionPlayTravelDua = labelsJson.optString("actionPlayTravelDua", "Play Travel Dua"),
            actionPlayAdhkar = labelsJson.optString("actionPlayAdhkar", "Play Adhkar")
        )
        // A missing selectedReciter is parsed from an empty object, which gives the defaults in
        // parseReciter, with isSelected false.
        val selectedReciter = parseReciter(root.optJSONObject("selectedReciter") ?: JSONObject())
        // Every list field is optional: a missing or non-array key yields an empty list.
        // favoriteIds drops blank entries. featuredSurahs keeps every position, and
        // JSONArray.optInt turns non-numeric entries into 0. The second argument of parseTracks is
        // only the category used when a track carries none of its own.
        return SabeeliCarCatalog(
            lang = lang,
            isRtl = isRtl,
            sleepTimerMinutes = root.optInt("sleepTimerMinutes", 0),
            favoriteIds = root.optJSONArray("favoriteIds")?.let { arr ->
                (0 until arr.length()).map { i -> arr.optString(i, "") }.filter { it.isNotBlank() }
            } ?: emptyList(),
            labels = labels,
            selectedReciter = selectedReciter,
            reciters = parseReciters(root.optJSONArray("reciters")),
            featuredSurahs = root.optJSONArray("featuredSurahs")?.let { arr ->
                (0 until arr.length()).map { i -> arr.optInt(i) }
            } ?: emptyList(),
            surahs = parseTracks(root.optJSONArray("surahs"), "quran"),
            juzList = parseJuz(root.optJSONArray("juzList")),
            adhkar = parseTracks(root.optJSONArray("adhkar"), "adhkar"),
            travelDuas = parseTracks(root.optJSONArray("travelDuas"), "travel_dua"),
            dhikrLoops = parseTracks(root.optJSONArray("dhikrLoops"), "dhikr_loop"),
            trafficCalmDuas = parseTracks(root.optJSONArray("trafficCalmDuas"), "traffic_calm"),
            rainDuas = parseTracks(root.optJSONArray("rainDuas"), "rain_dua"),
            afterPrayerAdhkar = parseTracks(root.optJSONArray("afterPrayerAdhkar"), "after_prayer"),
            nightAdhkar = parseTracks(root.optJSONArray("nightAdhkar"), "night_adhkar"),
            ruqyah = parseTracks(root.optJSONArray("ruqyah"), "ruqyah"),
            radio = parseTracks(root.optJSONArray("radio"), "radio"),
            tafsirScholars = parseTafsirScholars(root.optJSONArray("tafsirScholars")),
            podcasts = parseTracks(root.optJSONArray("podcasts"), "podcast"),
            audiobooks = parseAudiobooks(root.optJSONArray("audiobooks")),
            mutun = parseTracks(root.optJSONArray("mutun"), "mutun"),
            drives = parseDrives(root.optJSONArray("drives")),
            favorites = parseTracks(root.optJSONArray("favorites"), "favorite"),
            resume = parseTracks(root.optJSONArray("resume"), "resume"),
            smartDrive = parseTracks(root.optJSONArray("smartDrive"), "drive"),
            downloads = parseTracks(root.optJSONArray("downloads"), "offline")
        )
    }

    /**
     * Every field has a default. The mediaId default is built from the id, so {"id":7} gets
     * "quran:select_reciter:7", and an object with no id at all gets id 118 and the matching
     * mediaId.
     */
    private fun parseReciter(obj: JSONObject): CarReciter {
        val id = obj.optInt("id", 118)
        return CarReciter(
            id = id,
            mediaId = obj.optString("mediaId", "quran:select_reciter:$id"),
            name = obj.optString("name", "Mishary Rashid Alafasy"),
            moshafId = obj.optInt("moshafId", 1),
            moshafName = obj.optString("moshafName", "Hafs 'an 'Asim"),
            serverUrl = obj.optString("serverUrl", "https://server8.mp3quran.net/afs/"),
            isSelected = obj.optBoolean("isSelected", false)
        )
    }

    /**
     * Array entries that are not JSON objects are skipped, so the result may be shorter than the
     * array.
     */
    private fun parseReciters(arr: JSONArray?): List<CarReciter> {
        if (arr == null) return emptyList()
        val list = ArrayList<CarReciter>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            list.add(parseReciter(obj))
        }
        return list
    }

    /**
     * Tracks with a missing or empty mediaId are dropped. mediaId is the key that findTrack, the
     * search de-duplication, favorites and queueForTrack all match on. A track's own "category"
     * overrides the category argument.
     */
    private fun parseTracks(arr: JSONArray?, category: String): List<CarTrackItem> {
        if (arr == null) return emptyList()
        val list = ArrayList<CarTrackItem>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val mediaId = obj.optString("mediaId", "")
            if (mediaId.isEmpty()) continue
            list.add(
                CarTrackItem(
                    mediaId = mediaId,
                    number = if (obj.has("number") && !obj.isNull("number")) obj.optInt("number") else null,
                    title = obj.optString("title", ""),
                    arabicName = obj.optString("arabicName", ""),
                    englishName = obj.optString("englishName", ""),
                    subtitle = obj.optString("subtitle", ""),
                    album = obj.optString("album", "Sabeeli"),
                    streamUrl = obj.optString("streamUrl", ""),
                    fallbackUrl = obj.optString("fallbackUrl", ""),
                    artworkUrl = obj.optString("artworkUrl", ""),
                    localPath = obj.optString("localPath", ""),
                    isOffline = obj.optBoolean("isOffline", false),
                    isLive = obj.optBoolean("isLive", false),
                    durationMs = obj.optLong("durationMs", 0L),
                    positionMs = obj.optLong("positionMs", 0L),
                    progress = obj.optDouble("progress", 0.0),
                    category = obj.optString("category", category)
                )
            )
        }
        return list
    }

    /**
     * Defaults use the entry's 1-based position: a third entry without juzNumber becomes juz 3
     * with mediaId "juz:3" and title "Juz 3". startSurahNumber defaults to 1, and findTrack and
     * searchTracks resolve a juz to that surah.
     */
    private fun parseJuz(arr: JSONArray?): List<CarJuzEntry> {
        if (arr == null) return emptyList()
        val list = ArrayList<CarJuzEntry>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            list.add(
                CarJuzEntry(
                    juzNumber = obj.optInt("juzNumber", i + 1),
                    mediaId = obj.optString("mediaId", "juz:${i + 1}"),
                    title = obj.optString("title", "Juz ${i + 1}"),
                    subtitle = obj.optString("subtitle", ""),
                    startSurahNumber = obj.optInt("startSurahNumber", 1),
                    // Non-numeric items in surahNumbers become 0 through optInt.
                    surahNumbers = obj.optJSONArray("surahNumbers")?.let { numbers ->
                        (0 until numbers.length()).map { numbers.optInt(it) }
                    } ?: emptyList()
                )
            )
        }
        return list
    }

    /**
     * Drives are kept even when id or mediaId is empty. Their tracks go through parseTracks, so
     * tracks without a mediaId are still dropped.
     */
    private fun parseDrives(arr: JSONArray?): List<CarDriveItem> {
        if (arr == null) return emptyList()
        val list = ArrayList<CarDriveItem>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            list.add(
                CarDriveItem(
                    id = obj.optString("id", ""),
                    mediaId = obj.optString("mediaId", ""),
                    title = obj.optString("title", ""),
                    subtitle = obj.optString("subtitle", ""),
                    tracksCountLabel = obj.optString("tracksCountLabel", ""),
                    autoRepeatAll = obj.optBoolean("autoRepeatAll", false),
                    tracks = parseTracks(obj.optJSONArray("tracks"), "drive")
                )
            )
        }
        return list
    }

    /**
     * Each scholar's surahs are parsed as tracks with "tafsir" as the fallback category.
     * queueForTrack later plays this list as one queue.
     */
    private fun parseTafsirScholars(arr: JSONArray?): List<CarTafsirScholar> {
        if (arr == null) return emptyList()
        val list = ArrayList<CarTafsirScholar>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            list.add(
                CarTafsirScholar(
                    id = obj.optString("id", ""),
                    name = obj.optString("name", ""),
                    description = obj.optString("description", ""),
                    surahs = parseTracks(obj.optJSONArray("surahs"), "tafsir")
                )
            )
        }
        return list
    }

    /**
     * Chapters are parsed as tracks with "audiobook" as the fallback category. searchTracks offers
     * the first chapter when a book's title or subtitle matches.
     */
    private fun parseAudiobooks(arr: JSONArray?): List<CarAudiobook> {
        if (arr == null) return emptyList()
        val list = ArrayList<CarAudiobook>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            list.add(
                CarAudiobook(
                    id = obj.optString("id", ""),
                    title = obj.optString("title", ""),
                    subtitle = obj.optString("subtitle", ""),
                    artworkUrl = obj.optString("artworkUrl", ""),
                    chaptersCountLabel = obj.optString("chaptersCountLabel", ""),
                    chapters = parseTracks(obj.optJSONArray("chapters"), "audiobook")
                )
            )
        }
        return list
    }

    // ── Favorites (local SharedPreferences) ──────────────────────────

    fun loadFavoriteIds(context: Context): List<String> {
        // Reads favorites from the dedicated preference as a JSON array of non-blank ids. Only a
        // missing or blank preference falls back to the catalog's favoriteIds, which calls load().
        // A stored "[]" or unparseable text both return an empty list, because emptyList() from
        // the catch is non-null and the elvis fallback is not reached.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_FAVORITES, null)
            ?.takeIf { it.isNotBlank() }
            ?.let { raw ->
                try {
                    // JSONArray throws on text that is not an array; the catch below turns that
                    // into an empty list.
                    val arr = JSONArray(raw)
                    (0 until arr.length())
                        .map { i -> arr.optString(i, "") }
                        .filter { it.isNotBlank() }
                } catch (_: Exception) {
                    emptyList()
                }
            }
            ?: load(context).favoriteIds
    }

    /**
     * Returns true when mediaId was added and false when it was removed or is blank. On the first
     * toggle the list may come from the catalog's favoriteIds, and the result is then written to
     * the preference, which takes over from then on. New ids go to index 0. With 40 ids stored,
     * adding one makes 41, and subList(40, 41).clear() drops the oldest. The cached catalog's
     * favoriteIds and favorites are not changed.
     */
    fun toggleFavoriteLocally(context: Context, mediaId: String): Boolean {
        if (mediaId.isBlank()) return false
        val ids = loadFavoriteIds(context).toMutableList()
        val added: Boolean
        // Membership and removal use string equality; remove deletes only the first matching
        // entry.
        if (ids.contains(mediaId)) {
            ids.remove(mediaId)
            added = false
        } else {
            ids.add(0, mediaId)
            if (ids.size > MAX_FAVORITES) {
                ids.subList(MAX_FAVORITES, ids.size).clear()
            }
            added = true
        }
        val arr = JSONArray()
        ids.forEach { arr.put(it) }
        // apply() writes to disk in the background, but SharedPreferences updates its in-memory
        // values at once, so an immediate loadFavoriteIds or isFavorite already sees the change.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_FAVORITES, arr.toString())
            .apply()
        return added
    }

    /**
     * Blank ids are never favorites. Otherwise the answer follows the same preference-then-catalog
     * rule as loadFavoriteIds.
     */
    fun isFavorite(context: Context, mediaId: String): Boolean {
        if (mediaId.isBlank()) return false
        return loadFavoriteIds(context).contains(mediaId)
    }

    // ── Selection + lookup ──────────────────────────────────────────

    fun selectReciterLocally(context: Context, reciterId: Int): SabeeliCarCatalog {
        // Switches the selected reciter in memory only; the file is not rewritten, so the change
        // lasts until the next save() or process restart. An id that is not in reciters returns
        // the current catalog unchanged.
        val catalog = load(context)
        val selected = catalog.reciters.find { it.id == reciterId } ?: return catalog
        val base = if (selected.serverUrl.endsWith("/")) selected.serverUrl else selected.serverUrl + "/"
        // Only the surahs list is rebuilt. Copies of surahs held in resume, smartDrive, favorites
        // or downloads keep the old subtitle and URL. A surah without a number is pointed at file
        // 001.
        val updatedSurahs = catalog.surahs.map { track ->
            val num = track.number ?: 1
            // Offline state and localPath are cleared, so the surah plays from the new stream URL
            // and not from a stored file.
            track.copy(
                subtitle = selected.name,
                streamUrl = "$base${String.format(Locale.US, "%03d", num)}.mp3",
                isOffline = false,
                localPath = ""
            )
        }
        // Every reciter is copied with isSelected set by id match, so the flag moves to the new
        // choice and is cleared on the rest.
        val updatedReciters = catalog.reciters.map { reciter ->
            reciter.copy(isSelected = reciter.id == selected.id)
        }
        val updated = catalog.copy(
            selectedReciter = selected.copy(isSelected = true),
            reciters = updatedReciters,
            surahs = updatedSurahs
        )
        cachedCatalog = updated
        return updated
    }

    /**
     * Searches the cached catalog's lists in a fixed order and returns the first match, so when
     * one mediaId appears in several lists, the copy in the earlier list wins. For example, a
     * surah that also sits in resume comes back from surahs. If nothing matches exactly, three id
     * shapes are resolved by pattern and anything else yields null.
     */
    fun findTrack(context: Context, mediaId: String): CarTrackItem? {
        val catalog = load(context)
        catalog.surahs.find { it.mediaId == mediaId }?.let { return it }
        catalog.adhkar.find { it.mediaId == mediaId }?.let { return it }
        catalog.travelDuas.find { it.mediaId == mediaId }?.let { return it }
        catalog.dhikrLoops.find { it.mediaId == mediaId }?.let { return it }
        catalog.trafficCalmDuas.find { it.mediaId == mediaId }?.let { return it }
        catalog.rainDuas.find { it.mediaId == mediaId }?.let { return it }
        catalog.afterPrayerAdhkar.find { it.mediaId == mediaId }?.let { return it }
        catalog.nightAdhkar.find { it.mediaId == mediaId }?.let { return it }
        catalog.ruqyah.find { it.mediaId == mediaId }?.let { return it }
        catalog.radio.find { it.mediaId == mediaId }?.let { return it }
        catalog.podcasts.find { it.mediaId == mediaId }?.let { return it }
        catalog.mutun.find { it.mediaId == mediaId }?.let { return it }
        catalog.tafsirScholars.forEach { s ->
            s.surahs.find { it.mediaId == mediaId }?.let { return it }
        }
        catalog.audiobooks.forEach { b ->
            b.chapters.find { it.mediaId == mediaId }?.let { return it }
        }
        catalog.drives.forEach { d ->
            d.tracks.find { it.mediaId == mediaId }?.let { return it }
        }
        catalog.favorites.find { it.mediaId == mediaId }?.let { return it }
        catalog.resume.find { it.mediaId == mediaId }?.let { return it }
        catalog.smartDrive.find { it.mediaId == mediaId }?.let { return it }
        catalog.downloads.find { it.mediaId == mediaId }?.let { return it }
        // "quran:36" resolves to the surah numbered 36. A remainder that is not a plain integer,
        // such as "surah:999", is skipped and falls through to the checks below.
        if (mediaId.startsWith("quran:")) {
            val num = mediaId.removePrefix("quran:").toIntOrNull()
            if (num != null) return catalog.surahs.find { it.number == num }
        }
        // "juz:<n>" resolves to the surah at that juz's startSurahNumber, for example "juz:2"
        // gives the surah starting juz 2. An unknown juz falls through.
        if (mediaId.startsWith("juz:")) {
            val juzNum = mediaId.removePrefix("juz:").toIntOrNull()
            val entry = catalog.juzList.find { it.juzNumber == juzNum }
            if (entry != null) return catalog.surahs.find { it.number == entry.startSurahNumber }
        }
        // "drive:<id>" returns that drive's first track, or null if the drive is unknown or has no
        // tracks.
        if (mediaId.startsWith("drive:")) {
            val driveId = mediaId.removePrefix("drive:")
            return catalog.drives.find { it.id == driveId }?.tracks?.firstOrNull()
        }
        return null
    }

    /**
     * Builds a ranked result list: theme keywords first, then a juz reference, then adhkar
     * filters, then plain text matches, and finally a Quran fallback. addIfNew keeps only the
     * first item per mediaId, so earlier steps decide the order. At most 25 results are returned.
     * An empty normalized query returns up to 15 items from resume followed by smartDrive,
     * de-duplicated by mediaId.
     */
    fun searchTracks(context: Context, query: String): List<CarTrackItem> {
        val catalog = load(context)
        // The query is normalized the same way as track fields in matchesQuery, so the Arabic
        // keywords below are written in normalized form: plain alef, ha in place of ta marbuta.
        val q = normalizeQuery(query)
        if (q.isEmpty()) return (catalog.resume + catalog.smartDrive).distinctBy { it.mediaId }.take(15)

        val results = ArrayList<CarTrackItem>()
        val seen = LinkedHashSet<String>()
        // seen is the set of mediaIds already added; LinkedHashSet.add returns false for a repeat,
        // so duplicates across steps are skipped.
        fun addIfNew(item: CarTrackItem) {
            if (seen.add(item.mediaId)) results.add(item)
        }

        // Intent mapping: themes → relevant tracks
        if (q.contains("سفر") || q.contains("ركوب") || q.contains("travel") || q.contains("journey") ||
            q.contains("voyage") || q.contains("yolculuk") || q.contains("safar")) {
            catalog.travelDuas.forEach { addIfNew(it) }
        }
        if (q.contains("مطر") || q.contains("رعد") || q.contains("rain") || q.contains("thunder") ||
            q.contains("pluie") || q.contains("hujan")) {
            catalog.rainDuas.forEach { addIfNew(it) }
        }
        if (" $q ".contains(" هم ") || q.contains("كرب") || q.contains("زحام") ||
            q.contains("traffic") || q.contains("calm") || q.contains("anxiety")) {
            catalog.trafficCalmDuas.forEach { addIfNew(it) }
        }
        if (q.contains("استغفار") || q.contains("istighfar") || q.contains("صلوات") ||
            q.contains("salawat") || q.contains("تسبيح") || q.contains("tasbih") ||
            q.contains("كرسي") || q.contains("kursi")) {
            catalog.dhikrLoops.forEach { addIfNew(it) }
        }
        // Written as "بعد الصلاه" with final ha because normalizeQuery has already rewritten ta
        // marbuta in the query.
        if (q.contains("بعد الصلاه") || q.contains("after prayer")) {
            catalog.afterPrayerAdhkar.forEach { addIfNew(it) }
        }
        if (q.contains("نوم") || q.contains("sleep") || q.contains("night")) {
            catalog.nightAdhkar.forEach { addIfNew(it) }
        }

        // Juz (e.g. "juz 1", "جزء 30", "para 5")
        val juzRegex = Regex("(?:juz|جزء|para|پاره|cuz|cüz)\\s*(\\d{1,2})")
        // The regex takes a juz keyword, optional spaces and one or two digits, so "juz 5", "juz5"
        // and "para 30" all give their number. The number is looked up in juzList, and that juz's
        // starting surah is added.
        val juzNumber = juzRegex.find(q)?.groupValues?.get(1)?.toIntOrNull()
        if (juzNumber != null) {
            val juzEntry = catalog.juzList.find { it.juzNumber == juzNumber }
            if (juzEntry != null) {
                catalog.surahs.find { it.number == juzEntry.startSurahNumber }?.let { addIfNew(it) }
            }
        }

        // Picks adhkar whose mediaId contains ":morning:". This depends on the
        // "adhkar:morning:..." form of the ids, not on titles.
        if (q.contains("صباح") || q.contains("morning") || q.contains("matin") || q.contains("pagi") || q.contains("sabah")) {
            catalog.adhkar.filter { it.mediaId.contains(":morning:") }.forEach { addIfNew(it) }
        }
        if (q.contains("مساء") || q.contains("evening") || q.contains("soir") || q.contains("petang")) {
            catalog.adhkar.filter { it.mediaId.contains(":evening:") }.forEach { addIfNew(it) }
        }
        // A general adhkar keyword adds the whole adhkar list, after any morning or evening
        // matches already placed ahead.
        if (q.contains("اذكار") || q.contains("adhkar") || q.contains("azkar") || q.contains("dhikr") || q.contains("zikir")) {
            catalog.adhkar.forEach { addIfNew(it) }
        }
        if (q.contains("رقيه") || q.contains("ruqyah") || q.contains("roqya") || q.contains("rukye")) {
            catalog.ruqyah.forEach { addIfNew(it) }
        }
        if (q.contains("مكه") || q.contains("الحرم") || q.contains("makkah") || q.contains("mecca") || q.contains("راديو") || q.contains("radio")) {
            catalog.radio.forEach { addIfNew(it) }
        }
        // Tafsir queries first add scholar tracks whose text matches the whole normalized query.
        // If nothing at all has been collected by this point, including from earlier steps, the
        // first 10 tracks of the first scholar are added instead.
        if (q.contains("تفسير") || q.contains("tafsir") || q.contains("tefsir")) {
            catalog.tafsirScholars.forEach { scholar ->
                scholar.surahs.filter { matchesQuery(it, q) }.forEach { addIfNew(it) }
            }
            if (results.isEmpty()) {
                catalog.tafsirScholars.firstOrNull()?.surahs?.take(10)?.forEach { addIfNew(it) }
            }
        }

        // Plain text matching runs over every list in this order, so within this step surahs rank
        // ahead of podcasts, audiobooks and the rest.
        catalog.surahs.forEach { if (matchesQuery(it, q)) addIfNew(it) }
        catalog.podcasts.forEach { if (matchesQuery(it, q)) addIfNew(it) }
        // A match on a book's title or subtitle adds only its first chapter; chapters whose own
        // text matches are added one by one after it.
        catalog.audiobooks.forEach { book ->
            if (normalizeQuery(book.title).contains(q) || normalizeQuery(book.subtitle).contains(q)) {
                book.chapters.firstOrNull()?.let { addIfNew(it) }
            }
            book.chapters.forEach { if (matchesQuery(it, q)) addIfNew(it) }
        }
        catalog.mutun.forEach { if (matchesQuery(it, q)) addIfNew(it) }
        catalog.adhkar.forEach { if (matchesQuery(it, q)) addIfNew(it) }
        catalog.travelDuas.forEach { if (matchesQuery(it, q)) addIfNew(it) }
        catalog.dhikrLoops.forEach { if (matchesQuery(it, q)) addIfNew(it) }
        catalog.trafficCalmDuas.forEach { if (matchesQuery(it, q)) addIfNew(it) }
        catalog.rainDuas.forEach { if (matchesQuery(it, q)) addIfNew(it) }
        catalog.afterPrayerAdhkar.forEach { if (matchesQuery(it, q)) addIfNew(it) }
        catalog.nightAdhkar.forEach { if (matchesQuery(it, q)) addIfNew(it) }
        catalog.ruqyah.forEach { if (matchesQuery(it, q)) addIfNew(it) }
        catalog.radio.forEach { if (matchesQuery(it, q)) addIfNew(it) }

        // A Quran keyword adds the first 15 surahs, but only when no earlier step produced
        // anything.
        if (results.isEmpty() && (q.contains("قران") || q.contains("quran") || q.contains("coran") || q.contains("koran"))) {
            catalog.surahs.take(15).forEach { addIfNew(it) }
        }
        return results.take(25)
    }

    // Compiled once for normalizeQuery and matchesQuery, which run for every field of every track.
    private val ARABIC_MARKS = Regex("[\\u064B-\\u065F\\u0670]")
    private val WHITESPACE_RUN = Regex("\\s+")
    private val LEADING_ARTICLE = Regex("^a[lnrstz][ -]?")

    /**
     * Lowercases with Locale.ROOT so the result does not depend on the device locale. It removes
     * Arabic combining marks in U+064B–U+065F and U+0670, folds the alef variants to bare alef, ta
     * marbuta to ha and alef maqsura to ya, drops apostrophes, turns hyphens into spaces, then
     * collapses whitespace and trims. "Al-Waqi'ah" becomes "al waqiah".
     */
    private fun normalizeQuery(text: String): String {
        return text
            .lowercase(Locale.ROOT)
            .replace(ARABIC_MARKS, "")
            .replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا')
            .replace('ة', 'ه').replace('ى', 'ي')
            .replace("'", "").replace("-", " ")
            .replace(WHITESPACE_RUN, " ")
            .trim()
    }

    /**
     * Tests title, Arabic name, English name and subtitle. A field matches when it contains the
     * query, or when it is at least 3 characters long and the query contains it, so "play al mulk"
     * matches the field "al mulk".
     */
    private fun matchesQuery(item: CarTrackItem, query: String): Boolean {
        return listOf(
            item.title,
            item.arabicName,
            item.englishName,
            item.subtitle
        ).any { field ->
            val normalized = normalizeQuery(field)
            // && binds tighter than ||, so the leading-article branch is tried even when the field
            // is empty; an empty core then fails the length check. The regex strips a leading
            // "al", "an", "ar" and similar with an optional space or hyphen, so "al kahf" gives
            // the core "kahf" and a query like "play kahf now" matches it.
            normalized.isNotEmpty() && (normalized.contains(query) || (normalized.length >= 3 && query.contains(normalized))) ||
                normalized.replace(LEADING_ARTICLE, "").let { core ->
                    core.length >= 3 && (core.contains(query) || query.contains(core))
                }
        }
    }

    /**
     * Chooses the playback queue from the track's mediaId prefix. Surahs, adhkar, ruqyah and radio
     * return the whole catalog list. Podcasts and mutun return their list, or the single track
     * when that list is empty. "recitation:" tracks use the first themed list that contains them.
     * Audiobooks and tafsir use the book or scholar that owns the track. Any other prefix, or a
     * track with no owner, is queued alone.
     */
    fun queueForTrack(context: Context, track: CarTrackItem): List<CarTrackItem> {
        val catalog = load(context)
        return when {
            track.mediaId.startsWith("quran:surah:") -> catalog.surahs
            track.mediaId.startsWith("adhkar:") -> catalog.adhkar
            // The themed lists are checked in this order, so a track listed in two of them gets
            // the earlier list as its queue.
            track.mediaId.startsWith("recitation:") -> listOf(
                catalog.travelDuas,
                catalog.dhikrLoops,
                catalog.trafficCalmDuas,
                catalog.rainDuas,
                catalog.afterPrayerAdhkar,
                catalog.nightAdhkar
            ).firstOrNull { list -> list.any { it.mediaId == track.mediaId } } ?: listOf(track)
            track.mediaId.startsWith("ruqyah:") -> catalog.ruqyah
            track.mediaId.startsWith("radio:") -> catalog.radio
            track.mediaId.startsWith("podcast:") -> catalog.podcasts.ifEmpty { listOf(track) }
            track.mediaId.startsWith("mutun:") -> catalog.mutun.ifEmpty { listOf(track) }
            track.mediaId.startsWith("audiobook:") ->
                catalog.audiobooks.find { b -> b.chapters.any { it.mediaId == track.mediaId } }?.chapters ?: listOf(track)
            track.mediaId.startsWith("tafsir:") ->
                catalog.tafsirScholars.find { s -> s.surahs.any { it.mediaId == track.mediaId } }?.surahs ?: listOf(track)
            else -> listOf(track)
        }
    }

    /**
     * With no stored favorite ids, the catalog's own favorites list is returned. Otherwise each
     * id, newest first, is resolved through findTrack, which searches the cached catalog rather
     * than the catalog argument. Ids that resolve to nothing are silently dropped.
     */
    fun resolvedFavoriteTracks(context: Context, catalog: SabeeliCarCatalog): List<CarTrackItem> {
        val ids = loadFavoriteIds(context)
        if (ids.isEmpty()) return catalog.favorites
        return ids.mapNotNull { findTrack(context, it) }
    }
}
