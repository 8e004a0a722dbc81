package com.rensato.app

import android.content.Context
import android.content.SharedPreferences
import android.widget.RemoteViews

/**
 * The wudu widget listed in SABEELI_WIDGET_PROVIDERS. Nothing in the app says what it shows, so
 * it draws its themed surface only, and a tap opens the app.
 */
open class WuduWidgetProvider : SabeeliWidgetProvider() {
    override fun render(context: Context, prefs: SharedPreferences, theme: SabeeliWidgetKit.Theme): RemoteViews =
        SabeeliWidgetKit.views(context, R.layout.wudu_widget, theme, null)
}
