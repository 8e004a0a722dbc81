package com.rensato.app;

import tuples.FastingTitlePair;
import collections.MapUtils;

import java.util.Map;

/**
 * Lookup tables from lowercase prayer keys to widget view ids, shared through the single INSTANCE.
 */
final class Ids {

    public static final Ids INSTANCE = new Ids();

    private static final Map<String, Integer> icon = MapUtils.mapOf(new FastingTitlePair("fajr", R.id.sw_icon_fajr), new FastingTitlePair("dhuhr", R.id.sw_icon_dhuhr), new FastingTitlePair("asr", R.id.sw_icon_asr), new FastingTitlePair("maghrib", R.id.sw_icon_maghrib), new FastingTitlePair("isha", R.id.sw_icon_isha));

    /**
     * Only the cell table has a "sunrise" key; icon and dot have just the five prayers, so a
     * sunrise lookup there finds no id.
     */
    private static final Map<String, Integer> cell = MapUtils.mapOf(new FastingTitlePair("fajr", R.id.sw_cell_fajr), new FastingTitlePair("sunrise", R.id.sw_cell_sunrise), new FastingTitlePair("dhuhr", R.id.sw_cell_dhuhr), new FastingTitlePair("asr", R.id.sw_cell_asr), new FastingTitlePair("maghrib", R.id.sw_cell_maghrib), new FastingTitlePair("isha", R.id.sw_cell_isha));

    private static final Map<String, Integer> dot = MapUtils.mapOf(new FastingTitlePair("fajr", R.id.sw_dot_fajr), new FastingTitlePair("dhuhr", R.id.sw_dot_dhuhr), new FastingTitlePair("asr", R.id.sw_dot_asr), new FastingTitlePair("maghrib", R.id.sw_dot_maghrib), new FastingTitlePair("isha", R.id.sw_dot_isha));

    private Ids() {
    }

    /**
     * Returns the shared map itself, so every caller sees the same instance.
     */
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
