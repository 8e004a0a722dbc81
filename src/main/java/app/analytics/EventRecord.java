/*
 * Holds one event's app id, origin and timestamp with an eligibility flag and a start and end
 * time; every field is final except flagged, which always starts false. The three-argument
 * constructor sets eligible to false and both times to 0, and takes the timestamp first rather
 * than third.
 */
package app.analytics;

public final class EventRecord {
    public final String appId;
    public final String origin;
    public boolean flagged;
    public final boolean eligible;
    public final long startMillis;
    public final long endMillis;
    public final long timestampMillis;

    public EventRecord(String appId, String origin, long timestampMillis, boolean eligible, long startMillis, long endMillis) {
        this.appId = appId;
        this.origin = origin;
        this.timestampMillis = timestampMillis;
        this.flagged = false;
        this.eligible = eligible;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
    }

    public EventRecord(long timestampMillis, String appId, String origin) {
        this(appId, origin, timestampMillis, false, 0L, 0L);
    }
}
