/*
 * Builds the RemoteViews for the widgets from the SharedPreferences file the Flutter side writes.
 * A provider first reads the preferences and a Theme, then asks views or skinnedViews for a host
 * whose layout direction follows the app language and which opens the app when tapped. It then
 * fills that host with prayer cells, live chronometers and progress bars. refresh then makes each
 * placed widget instance render again. The only state kept here is fixed: the colour skins and the
 * map from prayer keys to view ids.
 */
package com.rensato.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import es.antonborri.home_widget.HomeWidgetLaunchIntent

/**
 * Shared rendering helpers for the Sabeeli home-screen widgets.
 */
object SabeeliWidgetKit {

    /** The SharedPreferences file that Flutter's home_widget writes; the name must stay as it is. */
    const val PREFS = "HomeWidgetPreferences"

    /**
     * surface tints the sw_bg background, accent marks the active prayer, titles and progress
     * bars, and ink is the default text colour, which is white unless given.
     */
    data class Theme(val surface: Int, val accent: Int, val ink: Int = Color.WHITE)

    /** Fixed widget skins. */
    object Skins {
        /**
         * Each skin fixes a surface and an accent colour, and the three-argument skins also
         * replace the default white ink.
         */
        val noor = Theme(Color.parseColor("#B23A72"), Color.parseColor("#FFC531"))
        val athan = Theme(Color.parseColor("#2F6BEA"), Color.WHITE)
        val charcoal = Theme(Color.parseColor("#232428"), Color.parseColor("#2D8CF0"))
        val royal = Theme(Color.parseColor("#050805"), Color.parseColor("#D4A64A"), Color.parseColor("#F3E6C4"))
        val olive = Theme(Color.parseColor("#1A1F14"), Color.parseColor("#D9B45A"), Color.parseColor("#F4EDDC"))
        val ivory = Theme(Color.parseColor("#E9DFCB"), Color.parseColor("#A8812F"), Color.parseColor("#1E2A1F"))
        val mint = Theme(Color.parseColor("#D9EACD"), Color.parseColor("#2E7D45"), Color.parseColor("#1F4A2A"))
    }

    // ─── Prefs access ───────────────────────────────────────────────────────

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Maps the saved app theme style to widget colours. */
    fun theme(prefs: SharedPreferences): Theme = when (prefs.getString("theme_style", "rubyDusk")) {
        "midnightSapphire" -> Theme(Color.parseColor("#0B132B"), Color.parseColor("#FBBF24"))
        "royalOnyx" -> Theme(Color.parseColor("#0F172A"), Color.parseColor("#FBBF24"))
        "sabeeliTeal", "sakinahTeal" -> Theme(Color.parseColor("#042F2E"), Color.parseColor("#5EEAD4"))
        "classicGreen" -> Theme(Color.parseColor("#14532D"), Color.parseColor("#FBBF24"))
        "rubyDusk" -> Theme(Color.parseColor("#2E1065"), Color.parseColor("#FBBF24"))
        "emeraldOasis" -> Theme(Color.parseColor("#064E3B"), Color.parseColor("#FBBF24"))
        "pureOled" -> Theme(Color.parseColor("#000000"), Color.parseColor("#FBBF24"))
        "desertAmber" -> Theme(Color.parseColor("#431407"), Color.parseColor("#FBBF24"))
        else -> Theme(Color.parseColor("#131B26"), Color.parseColor("#FBBF24"))
    }

    /** Reads an int, tolerating values stored as an Int, a Long or a String. */
    @JvmName("int_")
    fun int(prefs: SharedPreferences, key: String, default: Int = 0): Int {
        // Tries the typed getters in order (Int, then Long, then String), because each getter
        // throws ClassCastException when the stored value has another type. A stored Long 5 fails
        // getInt and returns 5 through getLong; a Long outside the Int range wraps in toInt.
        try {
            return prefs.getInt(key, default)
        } catch (_: ClassCastException) {
            try {
                return prefs.getLong(key, default.toLong()).toInt()
            } catch (_: ClassCastException) {
                // A stored string such as "12" parses to 12, while a non-numeric string or a
                // missing key gives the default.
                return prefs.getString(key, null)?.toIntOrNull() ?: default
            }
        }
    }

    /**
     * Missing, empty or whitespace-only values all give the default, so "  " reads as the default
     * and not as blank text.
     */
    fun string(prefs: SharedPreferences, key: String, default: String = ""): String =
        prefs.getString(key, null)?.takeIf { it.isNotBlank() } ?: default

    // ─── RemoteViews plumbing ───────────────────────────────────────────────

    /** Standard host: surface tint, RTL per app language and a tap-to-open PendingIntent. */
    fun views(
        context: Context,
        layoutId: Int,
        theme: Theme,
        deepLink: String?,
    ): RemoteViews {
        // The layout direction comes from the language saved in the preferences, not from the
        // device locale.
        val prefs = prefs(context)
        val rtl = PrayerWidgetUpdater.isRtl(PrayerWidgetUpdater.lang(prefs))

        return RemoteViews(context.packageName, layoutId).apply {
            // Any layout passed here needs views with the ids sw_bg and sw_root, because the host
            // applies these calls to those ids.
            setInt(R.id.sw_bg, "setColorFilter", theme.surface)
            setInt(R.id.sw_root, "setLayoutDirection", if (rtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR)
            setOnClickPendingIntent(R.id.sw_root, launch(context, deepLink))
        }
    }

    /** Like [views] but without tinting the surface. */
    fun skinnedViews(
        context: Context,
        layoutId: Int,
        deepLink: String?,
    ): RemoteViews {
        // Meant for layouts whose background already carries its own colour; sw_root is still
        // needed for direction and tap handling.
        val prefs = prefs(context)
        val rtl = PrayerWidgetUpdater.isRtl(PrayerWidgetUpdater.lang(prefs))

        return RemoteViews(context.packageName, layoutId).apply {
            setInt(R.id.sw_root, "setLayoutDirection", if (rtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR)
            setOnClickPendingIntent(R.id.sw_root, launch(context, deepLink))
        }
    }

    fun launch(context: Context, deepLink: String?): PendingIntent {
        val uri = deepLink?.let(Uri::parse)
        return HomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java, uri)
    }

    /**
     * PendingIntents with the same target and action are matched by requestCode, so distinct codes
     * keep them separate, and FLAG_UPDATE_CURRENT refreshes the one that matches.
     */
    fun broadcast(context: Context, target: Class<*>, action: String, requestCode: Int): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            requestCode,
            Intent(context, target).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /**
     * GONE, unlike INVISIBLE, also frees the space the view took in the layout.
     */
    fun show(views: RemoteViews, id: Int, visible: Boolean) {
        views.setViewVisibility(id, if (visible) View.VISIBLE else View.GONE)
    }

    /**
     * Holds the view ids of one prayer row: the row container, its name label and its time label.
     */
    data class Cell(val container: Int, val name: Int, val time: Int)

    /**
     * Keys are lowercase prayer names; any other key makes prayerCell return without touching the
     * views.
     */
    private val cellIds: Map<String, Cell> = mapOf(
        "fajr" to Cell(R.id.sw_cell_fajr, R.id.sw_name_fajr, R.id.sw_time_fajr),
        "sunrise" to Cell(R.id.sw_cell_sunrise, R.id.sw_name_sunrise, R.id.sw_time_sunrise),
        "dhuhr" to Cell(R.id.sw_cell_dhuhr, R.id.sw_name_dhuhr, R.id.sw_time_dhuhr),
        "asr" to Cell(R.id.sw_cell_asr, R.id.sw_name_asr, R.id.sw_time_asr),
        "maghrib" to Cell(R.id.sw_cell_maghrib, R.id.sw_name_maghrib, R.id.sw_time_maghrib),
        "isha" to Cell(R.id.sw_cell_isha, R.id.sw_name_isha, R.id.sw_time_isha),
    )

    /**
     * Renders one prayer cell: name + time, with the accent colour
     * (and a tinted active-row wash) on the active prayer.
     * [nameText] replaces the XML name when not blank; [compact] dims the
     * name of inactive cells.
     */
    fun prayerCell(
        views: RemoteViews,
        key: String,
        time: String,
        active: Boolean,
        theme: Theme,
        compact: Boolean = true,
        nameText: String? = null,
    ) {
        val cell = cellIds[key] ?: return

        /**
         * A null or blank nameText leaves the name that the XML layout already shows.
         */
        if (!nameText.isNullOrBlank()) {
            views.setTextViewText(cell.name, nameText)
        }
        views.setTextViewText(cell.time, time)
        /**
         * Keeps the ink's RGB with alpha 184 of 255, about 72% opacity.
         */
        val dimInk = Color.argb(184, Color.red(theme.ink), Color.green(theme.ink), Color.blue(theme.ink))
        views.setTextColor(cell.time, if (active) theme.accent else theme.ink)
        /**
         * On the active row both labels use the accent; otherwise the time uses ink and the name
         * uses dimInk only when compact is true.
         */
        views.setTextColor(cell.name, if (active) theme.accent else if (compact) dimInk else theme.ink)
        /**
         * Resource 0 removes the background, so an inactive row shows no wash.
         */
        views.setInt(
            cell.container,
            "setBackgroundResource",
            if (active) R.drawable.sw_row_active else 0,
        )
    }

    // ─── Counters & progress ────────────────────────────────────────────────

    /** Native Chronometer counting up from [sinceMillis]. */
    fun countUp(views: RemoteViews, id: Int, sinceMillis: Long) {
        // The Chronometer base is measured on the elapsedRealtime clock, so the wall-clock start
        // is turned into a duration first. A start 90 s ago gives a base 90,000 ms before now,
        // which shows 01:30. A start in the future is clamped to 0, so the count begins at 00:00.
        val since = (System.currentTimeMillis() - sinceMillis).coerceAtLeast(0L)
        views.setChronometer(id, android.os.SystemClock.elapsedRealtime() - since, null, true)
        views.setChronometerCountDown(id, false)
    }

    /** Native live countdown; freezes at zero. Returns whether it is running. */
    fun countdown(views: RemoteViews, id: Int, targetMillis: Long): Boolean {
        // A target 10 minutes ahead gives a base of elapsedRealtime + 600,000 ms, counting down
        // from 10:00.
        val remaining = targetMillis - System.currentTimeMillis()

        if (remaining <= 0) {
            // A passed target sets the base to now and stops the chronometer, so it shows zero,
            // and false tells the caller nothing is ticking.
            views.setChronometer(id, android.os.SystemClock.elapsedRealtime(), null, false)
            return false
        }

        views.setChronometer(id, android.os.SystemClock.elapsedRealtime() + remaining, null, true)
        views.setChronometerCountDown(id, true)
        return true
    }

    fun progress(views: RemoteViews, id: Int, fraction: Float, theme: Theme) {
        // The maximum is 1000; a fraction of 0.4373 gives 437, and values outside 0 to 1 are
        // clamped first.
        views.setProgressBar(id, 1000, (fraction.coerceIn(0f, 1f) * 1000).toInt(), false)

        // RemoteViews.setColorStateList exists only from API 31, so older devices keep the
        // layout's own progress tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.setColorStateList(id, "setProgressTintList", ColorStateList.valueOf(theme.accent))
        }
    }

    /** Asks every placed instance of the given providers to re-render. */
    fun refresh(context: Context, vararg providers: Class<*>) {
        // Providers with no placed instances send nothing. Each broadcast is aimed at its own
        // provider's component and carries all of that provider's widget ids.
        val manager = AppWidgetManager.getInstance(context)

        for (provider in providers) {
            val component = ComponentName(context, provider)
            val ids = manager.getAppWidgetIds(component)
            if (ids.isEmpty()) continue
            context.sendBroadcast(
                Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .setComponent(component)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids),
            )
        }
    }
}
