/*
 * Maps lowercase prayer keys to layout view ids in three fixed, read-only tables, reached through
 * the getters of the one INSTANCE. The private constructor keeps any other instance from being
 * made.
 */
package com.rensato.app;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import java.util.Map;

final class Ids {

    public static final Ids INSTANCE = new Ids();

    private static final Map<String, Integer> icon = MapsKt.mapOf(new Pair<>("fajr", R.id.sw_icon_fajr), new Pair<>("dhuhr", R.id.sw_icon_dhuhr), new Pair<>("asr", R.id.sw_icon_asr), new Pair<>("maghrib", R.id.sw_icon_maghrib), new Pair<>("isha", R.id.sw_icon_isha));

    /**
     * Only this table has a sunrise entry, six keys in all. Icon and dot hold the other five, so a
     * get for sunrise on those two maps returns null.
     */
    private static final Map<String, Integer> cell = MapsKt.mapOf(new Pair<>("fajr", R.id.sw_cell_fajr), new Pair<>("sunrise", R.id.sw_cell_sunrise), new Pair<>("dhuhr", R.id.sw_cell_dhuhr), new Pair<>("asr", R.id.sw_cell_asr), new Pair<>("maghrib", R.id.sw_cell_maghrib), new Pair<>("isha", R.id.sw_cell_isha));

    private static final Map<String, Integer> dot = MapsKt.mapOf(new Pair<>("fajr", R.id.sw_dot_fajr), new Pair<>("dhuhr", R.id.sw_dot_dhuhr), new Pair<>("asr", R.id.sw_dot_asr), new Pair<>("maghrib", R.id.sw_dot_maghrib), new Pair<>("isha", R.id.sw_dot_isha));

    private Ids() {
    }

    public final Map<String, Integer> getCell() {
        return cell;
    }

    public final Map<String, Integer> getDot() {
        return dot;
    }

    public final Map<String, Integer> getIcon() {
        return icon;
    }
}
