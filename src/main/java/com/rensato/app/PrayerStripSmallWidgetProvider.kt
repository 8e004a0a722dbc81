package com.rensato.app

import android.content.Context
import android.content.SharedPreferences
import android.widget.RemoteViews

/** Small noor strip widget: one next-prayer line with Hijri date and city. */
class PrayerStripSmallWidgetProvider : PrayerScheduleWidgetProvider() {

    override fun getSkin(): SabeeliWidgetKit.Theme = SabeeliWidgetKit.Skins.noor

    override fun render(
        ctx: Context, p: SharedPreferences, theme: SabeeliWidgetKit.Theme
    ): RemoteViews {
        val views = SabeeliWidgetKit.skinnedViews(
            ctx, R.layout.prayer_widget_strip_small, deepLink = "tasbih://prayer"
        )
        val sched = PrayerWidgetUpdater.getPrayerSchedule(ctx)
        val lang = PrayerWidgetUpdater.lang(p)
        views.setTextViewText(
            R.id.sw_next_label,
            PrayerWidgetUpdater.localizedAction(lang, "next_prayer_header") + ":"
        )
        // The icon follows activePrayer, the same code nextPrayerTime uses, so the icon and the
        // time always match.
        views.setImageViewBitmap(
            R.id.sw_icon, SabeeliWidgetCanvas.noorPrayerIcon(ctx, sched.activePrayer, 22f)
        )
        views.setTextViewText(R.id.sw_next_name, sched.nextPrayerName)
        views.setTextViewText(R.id.sw_next_time, sched.nextPrayerTime)
        views.setTextViewText(R.id.sw_hijri, HijriText.full(p))
        // Unlike the large widget, the city is shown as stored, with no prefix.
        views.setTextViewText(R.id.sw_city, SabeeliWidgetKit.string(p, "city_name"))
        return views
    }
}
