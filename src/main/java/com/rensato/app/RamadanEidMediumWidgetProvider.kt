package com.rensato.app

import android.content.Context
import android.content.SharedPreferences
import android.widget.RemoteViews
import com.rensato.app.PrayerWidgetProviderKt.daysText
import com.rensato.app.PrayerWidgetProviderKt.occasions

/** 3 occasions -- Ramadan, Eid al-Fitr, Eid al-Adha -- with days remaining and labels; the nearest upcoming one is highlighted. */
class RamadanEidMediumWidgetProvider : SabeeliWidgetProvider() {
    override fun render(context: Context, prefs: SharedPreferences, skin: SabeeliWidgetKit.Theme): RemoteViews {
        val views = SabeeliWidgetKit.views(context, R.layout.ramadan_eid_medium, skin, "tasbih://ramadan")

        val lang = PrayerWidgetUpdater.lang(prefs)
        val occasions = occasions(prefs, lang)
        // Days below zero count as passed and are filtered out. On a tie, minByOrNull keeps the
        // earlier one in list order.
        val upcoming = occasions
            .filter { it.days >= 0 }
            .minByOrNull { it.days }

        val dayUnit = PrayerWidgetUpdater.localizedAction(lang, "day_unit")
        views.setTextViewText(R.id.sw_eyebrow, PrayerWidgetUpdater.localizedAction(lang, "upcoming_occasions"))

        // Ramadan
        views.setTextViewText(R.id.sw_ramadan_days, daysText(occasions[0].days, lang))
        views.setTextViewText(R.id.sw_ramadan_unit, dayUnit)
        views.setTextViewText(R.id.sw_ramadan_label, occasions[0].label)

        // Eid al-Fitr
        views.setTextViewText(R.id.sw_fitr_days, daysText(occasions[1].days, lang))
        views.setTextViewText(R.id.sw_fitr_unit, dayUnit)
        views.setTextViewText(R.id.sw_fitr_label, occasions[1].label)

        // Eid al-Adha
        views.setTextViewText(R.id.sw_adha_days, daysText(occasions[2].days, lang))
        views.setTextViewText(R.id.sw_adha_unit, dayUnit)
        views.setTextViewText(R.id.sw_adha_label, occasions[2].label)

        // When every occasion has passed, upcoming is null and falls to else, so Ramadan is
        // highlighted. The match uses equals on the occasion values.
        views.setTextColor(
            when (upcoming) { occasions[1] -> R.id.sw_fitr_days; occasions[2] -> R.id.sw_adha_days; else -> R.id.sw_ramadan_days },
            skin.accent
        )

        return views
    }
}
