/*
 * Wraps a MainActivity and a numeric selector as a no-argument Kotlin function, so invoke calls
 * one of three static MainActivity wallpaper helpers and returns its result.
 */
package com.rensato.app;

import kotlin.jvm.functions.Function0;

public final class MainActivitySupplier implements Function0<Object> {
    public final int kind;
    public final MainActivity activity;

    public MainActivitySupplier(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0:
                return MainActivity.lockWallpaperStatus(activity);
            case 1:
                return MainActivity.refreshLockWallpaper(activity);
            // Any kind other than 0 or 1 ends up clearing the wallpaper background.
            default:
                return MainActivity.clearWallpaperBackground(activity);
        }
    }
}
