package com.rensato.app

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Places widgets with the app widget manager, saves widget data and runs the host's update. */
open class WidgetHost {
    protected val context: Context = RuntimeEnvironment.getApplication()
    protected val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
    protected val manager: AppWidgetManager = AppWidgetManager.getInstance(context)
    protected val now = System.currentTimeMillis()
    protected val hour = 3_600_000L

    /** Places one widget of [provider] showing [layout]; returns its id. */
    protected fun place(provider: Class<out AppWidgetProvider>, layout: Int): Int =
        shadowOf(manager).createWidget(provider, layout)

    /** Saves widget data as the Flutter side does (Strings, Ints, Longs, Booleans). */
    protected fun save(vararg values: Pair<String, Any>) {
        val e = prefs.edit()
        for ((k, v) in values) when (v) {
            is String -> e.putString(k, v)
            is Int -> e.putInt(k, v)
            is Long -> e.putLong(k, v)
            is Boolean -> e.putBoolean(k, v)
        }
        e.apply()
    }

    /** Today's times around now: dhuhr an hour ago, asr (the next prayer) in two hours. */
    protected fun saveTimes() {
        val at = mapOf("fajr" to -6.0, "sunrise" to -4.5, "dhuhr" to -1.0, "asr" to 2.0, "maghrib" to 4.0, "isha" to 5.5)
        val clock = mapOf("fajr" to "04:50", "sunrise" to "06:20", "dhuhr" to "12:10", "asr" to "15:41", "maghrib" to "18:05", "isha" to "19:35")
        val e = prefs.edit()
        for ((p, h) in at) {
            e.putLong("${p}_millis", now + (h * hour).toLong())
            e.putString("${p}_time_24", clock.getValue(p))
        }
        e.putString("asr_time", "3:41 PM").putString("city_name", "Medina").apply()
    }

    /** The update the host sends a placed widget: APPWIDGET_UPDATE with its id, to its provider. */
    protected fun update(vararg widgets: Int) {
        for (id in widgets) {
            shadowOf(manager).getAppWidgetProviderFor(id).onReceive(
                context,
                Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)),
            )
        }
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    protected fun view(widget: Int, id: Int): View = shadowOf(manager).getViewFor(widget).findViewById<View>(id)!!

    protected fun text(widget: Int, id: Int): String = (view(widget, id) as TextView).text.toString()
}
