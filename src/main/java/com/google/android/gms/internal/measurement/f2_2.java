package com.google.android.gms.internal.measurement;

import java.util.Objects;

/** Parameter null checks that the widget providers make first in drawBitmap (t) and render (u). */
public final class f2_2 {
    private f2_2() {}

    public static void t(Object context, Object prefs, Object info) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(prefs, "prefs");
        Objects.requireNonNull(info, "info");
    }

    public static void u(Object context, Object prefs, Object theme) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(prefs, "prefs");
        Objects.requireNonNull(theme, "theme");
    }
}
