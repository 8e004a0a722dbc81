/*
 * Renders home-screen widgets whose face is a single bitmap. onUpdate loads the shared preferences
 * and the prayer schedule, asks the subclass's drawBitmap for a bitmap for each widget id, places
 * it in the layout, sets layout direction and tap targets, then pushes the RemoteViews. onReceive
 * handles the extended widget actions: it writes counters and offsets to the shared preferences,
 * then redraws the provider classes that read them. stepAyahOffset walks a JSON ayah rotation
 * list, and bindCalendarNavActions and refreshSelf are helpers for subclasses.
 */
package com.rensato.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Objects;

import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseExtendedCanvasProvider extends AppWidgetProvider {
    /**
     * Layout resource inflated into a fresh RemoteViews for every widget id on each update; it
     * must contain widget_canvas and widget_root.
     */
    private final int layoutId;
    /**
     * Deep link handed to SabeeliWidgetKit.launch for the root, primary and secondary tap targets,
     * and for the launch targets set by bindCalendarNavActions.
     */
    private final String deepLink;

    public BaseExtendedCanvasProvider(int layoutId, String deepLink) {
        this.layoutId = layoutId;
        this.deepLink = deepLink;
    }

    /**
     * Each concrete widget draws its whole face here from preferences and the current schedule.
     */
    public abstract Bitmap drawBitmap(Context context, SharedPreferences prefs, PrayerScheduleInfo schedule);

    /** The null checks a drawBitmap override makes on its arguments first. */
    static void requireDrawArgs(Context context, SharedPreferences prefs, PrayerScheduleInfo schedule) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(prefs, "prefs");
        Objects.requireNonNull(schedule, "schedule");
    }

    /**
     * onUpdate calls this size-aware overload with the widget's minimum width and height in dp. By
     * default it ignores the size and delegates to the three-argument drawBitmap, so a subclass
     * overrides it only to draw size-aware.
     */
    public Bitmap drawBitmap(Context context, SharedPreferences prefs, PrayerScheduleInfo schedule, int widthDp, int heightDp) {
        return drawBitmap(context, prefs, schedule);
    }

    /**
     * Default tap wiring: primary and secondary both launch the deep link. Subclasses override
     * this to attach action broadcasts instead.
     */
    public void bindActions(Context context, RemoteViews views, int appWidgetId) {
        PendingIntent launch = SabeeliWidgetKit.INSTANCE.launch(context, deepLink);
        views.setOnClickPendingIntent(R.id.widget_tap_primary, launch);
        views.setOnClickPendingIntent(R.id.widget_tap_secondary, launch);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Preferences, schedule and direction are read once and shared by all ids in this batch,
        // so every widget in one update shows the same data.
        SharedPreferences prefs = SabeeliWidgetKit.INSTANCE.prefs(context);
        PrayerScheduleInfo schedule = PrayerWidgetUpdater.INSTANCE.getPrayerSchedule(context);
        // The corner tap follows the app's language, as the faces draw their corner action.
        int direction = PrayerWidgetUpdater.INSTANCE.isRtl(PrayerWidgetUpdater.INSTANCE.lang(prefs)) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR;
        for (int appWidgetId : appWidgetIds) {
            Bundle opts = appWidgetManager.getAppWidgetOptions(appWidgetId);
            // Missing size options default to 0 dp, so drawBitmap must cope with a zero size.
            int wDp = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
            int hDp = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
            Bitmap bitmap = drawBitmap(context, prefs, schedule, wDp, hDp);
            RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
            views.setImageViewBitmap(R.id.widget_canvas, bitmap);
            views.setInt(R.id.widget_root, "setLayoutDirection", direction);
            views.setOnClickPendingIntent(R.id.widget_root, SabeeliWidgetKit.INSTANCE.launch(context, deepLink));
            // Runs after the root click is set, so an override that targets widget_root replaces
            // the launch intent for that widget.
            bindActions(context, views, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // A resize only redraws the one widget, through onUpdate, so the bitmap is drawn again at
        // the new minimum size.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        onUpdate(context, appWidgetManager, new int[]{appWidgetId});
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass call comes first so standard widget broadcasts still reach onUpdate and
        // the other callbacks; the custom actions below then run on the same intent.
        super.onReceive(context, intent);
        SabeeliWidgetKit kit = SabeeliWidgetKit.INSTANCE;
        SharedPreferences p = kit.prefs(context);

        String action = intent.getAction();
        // Intents without an action can't match any case, so they return right after the standard
        // handling.
        if (action == null) return;

        switch (action) {
            case SabeeliExtendedWidgetActions.ACTION_TASBIH_TAP:
                // A tap only increases the pending-tap counter (e.g. 2 becomes 3) and leaves
                // tasbih_count alone. The three tasbih faces are then redrawn from these values.
                int pending = kit.int_(p, "tasbih_pending_taps", 0) + 1;
                p.edit().putInt("tasbih_pending_taps", pending).apply();
                kit.refresh(context, RoyalBeadsTasbihWidgetProvider.class, SlidingBeadsTasbihWidgetProvider.class, MintTasbihWidgetProvider.class);
                break;
            case SabeeliExtendedWidgetActions.ACTION_TASBIH_RESET:
                // Reset clears both the count and any pending taps in one commit and stores the
                // reset moment in milliseconds.
                p.edit().putInt("tasbih_count", 0).putInt("tasbih_pending_taps", 0).putLong("tasbih_reset_millis", System.currentTimeMillis()).apply();
                kit.refresh(context, RoyalBeadsTasbihWidgetProvider.class, SlidingBeadsTasbihWidgetProvider.class, MintTasbihWidgetProvider.class);
                break;
            case SabeeliExtendedWidgetActions.ACTION_AYAH_NEXT:
                stepAyahOffset(p, 1);
                kit.refresh(context, RoyalQuranDuaSmallWidgetProvider.class, RoyalQuranDuaMediumWidgetProvider.class);
                break;
            case SabeeliExtendedWidgetActions.ACTION_AYAH_PREV:
                stepAyahOffset(p, -1);
                kit.refresh(context, RoyalQuranDuaSmallWidgetProvider.class, RoyalQuranDuaMediumWidgetProvider.class);
                break;
            case SabeeliExtendedWidgetActions.ACTION_CAL_PREV:
                // The month offset is relative and may go negative: starting at 0, one tap back
                // stores -1. The same five calendar providers are redrawn for both directions.
                int offPrev = kit.int_(p, "gcal_month_offset", 0) - 1; p.edit().putInt("gcal_month_offset", offPrev).apply();
                kit.refresh(context, HijriCalendarSmallWidgetProvider.class, ObsidianArchCalendarWidgetProvider.class, LanternHijriCalendarWidgetProvider.class, NeonGreenCalendarMediumWidgetProvider.class, NeonGreenCalendarLargeWidgetProvider.class);
                break;
            case SabeeliExtendedWidgetActions.ACTION_CAL_NEXT:
                int offNext = kit.int_(p, "gcal_month_offset", 0) + 1; p.edit().putInt("gcal_month_offset", offNext).apply();
                kit.refresh(context, HijriCalendarSmallWidgetProvider.class, ObsidianArchCalendarWidgetProvider.class, LanternHijriCalendarWidgetProvider.class, NeonGreenCalendarMediumWidgetProvider.class, NeonGreenCalendarLargeWidgetProvider.class);
                break;
            case SabeeliExtendedWidgetActions.ACTION_DHIKR_TOGGLE:
                // Toggles the done flag. Only widgets of this receiving class are redrawn.
                boolean nextDone = !p.getBoolean("gold_dhikr_done", false);
                p.edit().putBoolean("gold_dhikr_done", nextDone).apply();
                refreshSelf(context);
                break;
            case SabeeliExtendedWidgetActions.ACTION_DHIKR_REFRESH:
                // Moves to the next dhikr index and clears the done flag in the same edit, so a
                // new dhikr never starts marked done.
                int nextIndex = kit.int_(p, "gold_dhikr_index", 0) + 1;
                p.edit().putInt("gold_dhikr_index", nextIndex).putBoolean("gold_dhikr_done", false).apply();
                refreshSelf(context);
                break;
        }
    }

    /**
     * Moves the ayah position by direction (+1 or -1). When a rotation list is stored, it also
     * copies that entry's text, reference and meaning into the preferences the ayah widgets read;
     * otherwise it only moves the offset.
     */
    private void stepAyahOffset(SharedPreferences p, int direction) {
        int offset = SabeeliWidgetKit.INSTANCE.int_(p, "quran_ayah_offset", 0);
        String rotationJson = p.getString("quran_ayat_rotation", null);
        SharedPreferences.Editor edit = p.edit();

        if (rotationJson != null && !StringsKt.isBlank(rotationJson)) {
            try {
                JSONArray array = new JSONArray(rotationJson);
                int size = array.length();
                if (size > 0) {
                    // Wrap around in both directions so the index stays within [0, size)
                    int target = ((offset + direction) % size + size) % size;
                    // Example with 5 entries: offset 0 and direction -1 give ((-1 % 5) + 5) % 5 =
                    // 4, and offset 4 and direction +1 give 0. If the target slot isn't a JSON
                    // object, or the JSON fails to parse, control falls through to the fallback
                    // below.
                    JSONObject entry = array.optJSONObject(target);
                    if (entry != null) {
                        String text = entry.optString("text", "");
                        String ref = entry.optString("ref", "");
                        String translation = entry.optString("meaning", "");
                        edit.putInt("quran_ayah_offset", target).putInt("quran_ayah_index", target);
                        
                        // Empty text or reference leaves the previously stored value in place.
                        if (text.length() > 0) edit.putString("quran_verse_text", text);
                        if (ref.length() > 0) edit.putString("quran_ayah_display", ref);
                        // The translation is always written, even when empty, so a missing meaning
                        // clears the old one.
                        edit.putString("quran_verse_translation", translation);
                        edit.apply();
                        return;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        // No usable rotation list: only move the offset, never below zero
        int fallbackOffset = offset + direction;
        // Example: offset 0 with direction -1 stays at 0. Offset and index are kept equal here
        // too.
        if (fallbackOffset < 0) fallbackOffset = 0;
        edit.putInt("quran_ayah_offset", fallbackOffset).putInt("quran_ayah_index", fallbackOffset).apply();
    }

    /**
     * Shows both header tap areas and binds them to month navigation broadcasts addressed to the
     * concrete subclass. It also sets the primary and secondary launch targets that bindActions
     * would otherwise set.
     */
    public final void bindCalendarNavActions(Context context, RemoteViews views, int appWidgetId, int requestIdBase) {
        SabeeliWidgetKit kit = SabeeliWidgetKit.INSTANCE;
        PrayerWidgetUpdater updater = PrayerWidgetUpdater.INSTANCE;
        SabeeliExtendedWidgetActions actions = SabeeliExtendedWidgetActions.INSTANCE;
        
        // In right-to-left languages the header arrows swap meaning
        boolean isRtl = updater.isRtl(updater.lang(kit.prefs(context)));
        // In RTL the left, or start, arrow sends CAL_NEXT and the right sends CAL_PREV.
        String leftAction = isRtl ? SabeeliExtendedWidgetActions.ACTION_CAL_NEXT : SabeeliExtendedWidgetActions.ACTION_CAL_PREV;
        String rightAction = isRtl ? SabeeliExtendedWidgetActions.ACTION_CAL_PREV : SabeeliExtendedWidgetActions.ACTION_CAL_NEXT;

        views.setViewVisibility(R.id.widget_tap_header_start, View.VISIBLE);
        views.setViewVisibility(R.id.widget_tap_header_end, View.VISIBLE);
        // Each arrow gets its own request code: with base 1000 and widget 7, start uses 1007 and
        // end uses 1507.
        views.setOnClickPendingIntent(R.id.widget_tap_header_start, actions.broadcast(context, getClass(), leftAction, requestIdBase + appWidgetId));
        views.setOnClickPendingIntent(R.id.widget_tap_header_end, actions.broadcast(context, getClass(), rightAction, requestIdBase + 500 + appWidgetId));
        
        PendingIntent launch = kit.launch(context, deepLink);
        views.setOnClickPendingIntent(R.id.widget_tap_primary, launch);
        views.setOnClickPendingIntent(R.id.widget_tap_secondary, launch);
    }

    /**
     * Redraws every placed instance of the concrete provider class. When none are placed, it skips
     * onUpdate.
     */
    public final void refreshSelf(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(context, getClass()));
        if (ids.length != 0) onUpdate(context, mgr, ids);
    }
}
