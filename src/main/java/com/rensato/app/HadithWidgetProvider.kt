/*
 * Renders a hadith widget from preferences, with topic, source and body each read from a
 * language-specific key, then a generic key, then a built-in localized default. It adds a
 * sunnah-of-the-day line in the accent colour, and a tap opens the hadith route.
 */
package com.rensato.app

import android.content.Context
import android.content.SharedPreferences
import android.widget.RemoteViews

open class HadithWidgetProvider : SabeeliWidgetProvider() {
    override fun render(
        context: Context,
        preferences: SharedPreferences,
        theme: SabeeliWidgetKit.Theme,
    ): RemoteViews {
        val views = SabeeliWidgetKit.views(context, R.layout.prayer_widget_hadith, theme, "tasbih://hadith")
        val lang = PrayerWidgetUpdater.lang(preferences)
        val topic = SabeeliWidgetKit.string(preferences, "hadith_topic_$lang", SabeeliWidgetKit.string(preferences, "hadith_topic", PrayerWidgetUpdater.localizedAction(lang, "hadith_topic")))
        val source = SabeeliWidgetKit.string(preferences, "hadith_source_$lang", SabeeliWidgetKit.string(preferences, "hadith_source", PrayerWidgetUpdater.localizedAction(lang, "hadith_source")))
        // For example, with lang "en" the body comes from hadith_text_en, then from hadith_text,
        // then from the localized default text.
        val body = SabeeliWidgetKit.string(preferences, "hadith_text_$lang", SabeeliWidgetKit.string(preferences, "hadith_text", PrayerWidgetUpdater.localizedAction(lang, "hadith_default_text")))

        views.setTextViewText(R.id.sw_topic, topic)
        views.setTextViewText(R.id.sw_source, source)
        // The body is wrapped in « and » guillemets.
        views.setTextViewText(R.id.sw_text, "\u00ab$body\u00bb")
        // Unlike the fields above, the sunnah line has no localized default text as its last
        // fallback.
        val sunnah = SabeeliWidgetKit.string(preferences, "sunnah_of_day_$lang", SabeeliWidgetKit.string(preferences, "sunnah_of_day"))
        views.setTextViewText(R.id.sw_sunnah, sunnah)
        views.setTextColor(R.id.sw_sunnah, theme.accent)
        return views
    }
}
