/*
 * Builds the curiosity widget's RemoteViews from values already stored in SharedPreferences.
 * render is the entry point: it asks resolvePayload for the eyebrow, hook text and deep link, then
 * adds a call-to-action label and fills the layout. A language code from PrayerWidgetUpdater.lang
 * selects an entry from each of three built-in string maps, and any code missing from a map falls
 * back to English. Both functions read the same prefs snapshot and change nothing in it.
 */
package com.rensato.app

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.widget.RemoteViews

/**
 * Widget showing a daily curiosity card.
 *
 * Reads card content the app writes into SharedPreferences; this provider is
 * display-only and never fetches anything itself.
 *
 * Keys read (all optional, each sg04_* key falls back to its commute_curiosity_* counterpart):
 *  - sg04_curiosity_title          (string, hook text; falls back to a built-in localized hook)
 *  - sg04_curiosity_deep_link      (string, sabeeli:// deep link; falls back to "sabeeli://commute")
 *  - sg04_curiosity_card_id        (string; used only to shape a fallback deep link URI)
 *
 * Localized eyebrow, default hook and call-to-action strings are baked in below.
 */
open class CuriosityGlanceWidgetProvider : SabeeliWidgetProvider() {

    companion object {
        /**
         * Every accepted deep link must start with this prefix; it also serves as the bare
         * fallback link and as the base for card links.
         */
        const val DEFAULT_DEEP_LINK = "sabeeli://commute"

        /**
         * The three maps are keyed by language code, and every lookup falls back to "en" through
         * !!, so the "en" key must stay in each map or an unknown language throws.
         */
        private val EYEBROWS = mapOf(
            "ar" to "وَمض · تأمّل",
            "en" to "Wamd · Curiosity",
            "fr" to "Wamd · Curiosité",
            "id" to "Wamd · Renungan",
            "ms" to "Wamd · Renungan",
            "ur" to "ومض · غور و فکر",
            "tr" to "Wamd · Tefekkür",
            "es" to "Wamd · Curiosidad",
            "de" to "Wamd · Impuls",
            "ru" to "Wamd · Размышление",
            "bn" to "\u0993\u09df\u09be\u09ae\u09a6 \u00b7 \u09ad\u09be\u09ac\u09a8\u09be",
            "fa" to "ومض · تأمل",
            "ps" to "ومض · فکر",
            "sw" to "Wamd · Tafakuri",
            "zh" to "微光 · 思考",
            "hi" to "वम्द · चिंतन",
        )
        private val DEFAULT_HOOKS = mapOf(
            "ar" to "لماذا يُستحبّ قراءة سورة الكهف يوم الجمعة؟",
            "en" to "Why is Surah Al-Kahf illuminated on Friday?",
            "fr" to "Pourquoi lit-on la sourate Al-Kahf le vendredi ?",
            "id" to "Mengapa Surah Al-Kahf dianjurkan pada hari Jumat?",
            "ms" to "Mengapa Surah Al-Kahf digalakkan pada hari Jumaat?",
            "ur" to "جمعہ کے دن سورہ کہف کی تلاوت کی فضیلت کیا ہے؟",
            "tr" to "Cuma günü Kehf Suresi neden okunur?",
            "es" to "¿Por qué se lee la Sura Al-Kahf los viernes?",
            "de" to "Warum wird Sure Al-Kahf freitags gelesen?",
            "ru" to "Почему в пятницу читают суру Аль-Кахф?",
            "bn" to "\u099c\u09c1\u09ae\u09be\u09b0 \u09a6\u09bf\u09a8\u09c7 \u09b8\u09c2\u09b0\u09be \u0995\u09be\u09b9\u09be\u09ab \u0995\u09c7\u09a8 \u09aa\u09dc\u09be \u09b9\u09df?",
            "fa" to "چرا خواندن سوره کهف در روز جمعه توصیه شده است؟",
            "ps" to "ولې د جمعې په ورځ د سورة الکهف لوستل غوره دي؟",
            "sw" to "Kwa nini Surah Al-Kahf husomwa siku ya Ijumaa?",
            "zh" to "为何主麻日诵读《山洞章》备受推崇？",
            "hi" to "\u091c\u0941\u092e\u0947 \u0915\u0947 \u0926\u093f\u0928 \u0938\u0942\u0930\u0939 \u0905\u0932-\u0915\u0939\u092b\u093c \u0915\u094d\u092f\u094b\u0902 \u092a\u0922\u093c\u0940 \u091c\u093e\u0924\u0940 \u0939\u0948?",
        )
        private val CTA_LABELS = mapOf(
            "ar" to "افتح وَمض للاستكشاف",
            "en" to "Tap to explore",
            "fr" to "Appuyer pour explorer",
            "id" to "Ketuk untuk jelajahi",
            "ms" to "Ketik untuk teroka",
            "ur" to "مزید جاننے کے لیے ٹیپ کریں",
            "tr" to "Keşfetmek için dokun",
            "es" to "Toca para explorar",
            "de" to "Zum Entdecken tippen",
            "ru" to "Нажмите, чтобы открыть",
            "bn" to "দেখতে ট্যাপ করুন",
            "fa" to "برای مشاهده لمس کنید",
            "ps" to "د کتلو لپاره ټک وکړئ",
            "sw" to "Gusa kuchunguza",
            "zh" to "轻触探索",
            "hi" to "जानने के लिए टैप करें",
        )

        /** Resolves eyebrow, title and deep link from the SharedPreferences snapshot. */
        internal fun resolvePayload(prefs: SharedPreferences): Triple<String, String, String> {
            val lang = PrayerWidgetUpdater.lang(prefs)
            // Trimming means a whitespace-only card id counts as empty; the id is used only when
            // the stored deep link is rejected below.
            val cardId = SabeeliWidgetKit.string(prefs, "sg04_curiosity_card_id", SabeeliWidgetKit.string(prefs, "commute_curiosity_card_id", "")).trim()

            // The sg04 value wins, then the commute value, then the localized hook; trim plus
            // ifEmpty also replaces a stored blank such as "  " with that hook.
            val liveTitle = SabeeliWidgetKit.string(prefs, "sg04_curiosity_title", SabeeliWidgetKit.string(prefs, "commute_curiosity_title", DEFAULT_HOOKS[lang] ?: DEFAULT_HOOKS["en"]!!))
                .trim().ifEmpty { DEFAULT_HOOKS[lang] ?: DEFAULT_HOOKS["en"]!! }

            var deepLink = SabeeliWidgetKit.string(prefs, "sg04_curiosity_deep_link", SabeeliWidgetKit.string(prefs, "commute_curiosity_deep_link", "")).trim()
            // This is a plain string-prefix test, so an empty link or one with another scheme is
            // rebuilt from the prefix.
            if (!deepLink.startsWith(DEFAULT_DEEP_LINK)) {
                deepLink = if (cardId.isNotEmpty()) "$DEFAULT_DEEP_LINK?card=${Uri.encode(cardId)}" else DEFAULT_DEEP_LINK
            }

            // render reads this triple positionally (first is the eyebrow, second the title, third
            // the deep link), so the order here must match.
            return Triple(
                EYEBROWS[lang] ?: EYEBROWS["en"]!!,
                liveTitle,
                deepLink,
            )
        }
    }

    override fun render(context: Context, prefs: SharedPreferences, theme: SabeeliWidgetKit.Theme): RemoteViews {
        // The language is looked up again here because the triple carries no call-to-action label.
        val lang = PrayerWidgetUpdater.lang(prefs)
        val payload = resolvePayload(prefs)
        val cta = CTA_LABELS[lang] ?: CTA_LABELS["en"]!!

        // The resolved deep link is passed to SabeeliWidgetKit.views together with the layout and
        // theme.
        val views = SabeeliWidgetKit.views(context, R.layout.curiosity_widget, theme, payload.third)
        views.setTextViewText(R.id.sw_eyebrow, payload.first)
        views.setTextViewText(R.id.sw_text, payload.second)
        views.setTextViewText(R.id.sw_cta, cta)
        // Only the call-to-action text takes the theme accent colour in this method.
        views.setTextColor(R.id.sw_cta, theme.accent)
        return views
    }
}
