/*
 * Holds a start and end time, an enabled flag and a config object, each set once by the
 * constructor and final afterwards.
 */
package app.analytics;

import com.google.android.gms.internal.measurement.e9_2;

public final class UploadConfig {
    public final e9_2 config;
    public final long endMillis;
    public final boolean enabled;
    public final long startMillis;

    public UploadConfig(long startMillis, long endMillis, boolean enabled, e9_2 config) {
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.enabled = enabled;
        this.config = config;
    }
}
