package com.rensato.app

import android.content.Context
import android.content.SharedPreferences
import android.widget.RemoteViews

/**
 * Subclasses choose only the layout; every ayah widget shares this rendering and its deep link.
 */
abstract class QuranAyahBaseProvider(private val layout: Int) : SabeeliWidgetProvider() {
    override fun render(context: Context, prefs: SharedPreferences, skin: SabeeliWidgetKit.Theme): RemoteViews {
        val views = SabeeliWidgetKit.views(context, layout, skin, "tasbih://quran_ayah")

        val lang = PrayerWidgetUpdater.lang(prefs)
        views.setTextViewText(R.id.sw_eyebrow, PrayerWidgetUpdater.localizedAction(lang, "ayah_label"))

        // ── Read live ayah data ──────────────────────────────────
        val verseAr = SabeeliWidgetKit.string(prefs, "quran_verse_text",
            "\u0623\u064e\u0644\u064e\u0627 \u0628\u0650\u0630\u0650\u0643\u0652\u0631\u0650 \u0627\u0644\u0644\u064e\u0651\u0647\u0650 \u062a\u064e\u0637\u0652\u0645\u064e\u0626\u0650\u0646\u064f\u0651 \u0627\u0644\u0652\u0642\u064f\u0644\u064f\u0648\u0628\u064f")
        // The translation falls back to the localized default when none is stored.
        val translation = SabeeliWidgetKit.string(prefs, "quran_verse_translation",
            PrayerWidgetUpdater.localizedAction(lang, "ayah_default_trans")) // Default translation
        // A stored display reference overrides the localized default reference.
        val ref = SabeeliWidgetKit.string(prefs, "quran_ayah_display", PrayerWidgetUpdater.localizedAction(lang, "ayah_default_ref"))

        // Wrap the Arabic verse in ornate parentheses; add the translation unless the language is Arabic
        val text = if (lang == "ar" || translation.isEmpty()) {
            "\uFD3F $verseAr \uFD3E"
        } else {
            "\uFD3F $verseAr \uFD3E\n$translation"
        }

        // The translation is also dropped when it is empty, which avoids a trailing blank line.
        views.setTextViewText(R.id.sw_text, text)
        views.setTextViewText(R.id.sw_ref, ref)
        // Only the reference takes the accent colour; the verse keeps the layout colour.
        views.setTextColor(R.id.sw_ref, skin.accent)

        return views
    }
}
