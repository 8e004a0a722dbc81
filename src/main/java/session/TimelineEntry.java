package session;

import source.PeriodId;

import timeline.MediaTimeline;
import timeline.WindowInfo;

/**
 * An entry tracked by a {@link SessionManager}.
 */
public final class TimelineEntry {
    /**
     * The unique identifier of the entry.
     */
    public final String uid;

    /**
     * The position taken from the period id, or -1 if the entry has none yet.
     */
    public long positionUs;

    /**
     * Whether the listener has been told that this entry is active.
     */
    public boolean isFinished;

    /**
     * The grouped period id of this entry, or null if it was created without one.
     */
    public PeriodId periodId;

    /**
     * The window index of this entry, or -1 if it is no longer part of the timeline.
     */
    public int windowIndex;

    /**
     * Set once updateEntries has handled this entry as loaded; finishEntry records lastSeenUs only
     * for loaded entries.
     */
    public boolean isLoaded;

    /**
     * The manager that created this entry; updateForTimeline writes into its shared window and
     * period holders.
     */
    public final SessionManager owner;

    /**
     * Creates a new entry.
     *
     * @param sessionManager The manager that owns this entry.
     * @param uid      The entry's unique identifier.
     * @param windowIndex    The corresponding window index.
     * @param periodId The corresponding {@link PeriodId}, or null if not available.
     */
    public TimelineEntry(SessionManager sessionManager, String uid, int windowIndex, PeriodId periodId) {
        owner = sessionManager;
        this.uid = uid;
        this.windowIndex = windowIndex;
        positionUs = periodId == null ? -1L : periodId.positionUs;
        // An ungrouped period id leaves periodId null; only its position is kept in positionUs.
        if (periodId != null && periodId.isInGroup()) {
            this.periodId = periodId;
        }
    }

    /**
     * Returns whether this entry is finished at the time of the specified event.
     *
     * @param event The {@link TimelineEvent}.
     * @return Whether the event has moved past this entry.
     */
    public boolean canReuse(TimelineEvent event) {
        PeriodId period = event.periodId;
        var timeline = event.timeline;
        // An event without a period id finishes the entry only when it is in a different window.
        if (period == null) {
            if (windowIndex == event.windowIndex) {
                return false;
            }
        } else {
            if (positionUs == -1L) {
                // An entry without a position is not finished by a positioned event.
                return false;
            }
            // An event with a later position than the entry always finishes it; at an equal or
            // earlier position only a grouped entry can be finished.
            if (period.positionUs <= positionUs) {
                if (periodId == null) {
                    return false;
                }
                int entryWindowIndex = periodId.groupIndex;

                // entryPeriodIndex is the index of the event's period and newPeriodIndex the index
                // of the entry's period.
                int entryPeriodIndex = timeline.getIndexOfPeriod(period.periodUid);
                int newPeriodIndex = timeline.getIndexOfPeriod(periodId.periodUid);
                // An event before the entry's period id position, or in an earlier period, leaves
                // the entry unfinished.
                if (period.positionUs < periodId.positionUs || entryPeriodIndex < newPeriodIndex) {
                    return false;
                }
                if (entryPeriodIndex > newPeriodIndex) {
                    // The event is in a later period than the entry.
                } else /* entryPeriodIndex == newPeriodIndex */ {
                    // The entry and the event have the same period.
                    if (period.isInGroup()) {
                        if (period.groupIndex > entryWindowIndex
                                || (period.groupIndex == entryWindowIndex && period.indexInGroup > periodId.indexInGroup)) {
                            // The event is after the entry.
                        } else {
                            // The event is not after the entry.
                            return false;
                        }
                    } else {
                        // An ungrouped event finishes the entry when it has no next group (-1) or
                        // its next group comes after the entry's group.
                        if (period.nextGroupIndex == -1 || period.nextGroupIndex > entryWindowIndex) {
                            // The entry's group lies before the event's next group.
                        } else {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Updates the entry for a new timeline and returns whether it is still part of it.
     */
    public boolean updateForTimeline(MediaTimeline oldTimeline, MediaTimeline newTimeline) {
        int newWindowIndex = windowIndex;
        // An index past the old window count is kept only if the new timeline has that many
        // windows; index 3 with 5 new windows stays 3, with 3 new windows it becomes -1.
        if (newWindowIndex >= oldTimeline.getWindowCount()) {
            newWindowIndex = newTimeline.getWindowCount() > newWindowIndex ? newWindowIndex : -1;
        } else {
            // This call overwrites the owner's shared holder.
            WindowInfo window = owner.windowHolder;
            oldTimeline.getWindow(newWindowIndex, window);
            int foundWindowIndex = -1;
            // The window follows the first of its periods that still exists in the new timeline;
            // if none does the index becomes -1.
            for (int i = window.firstPeriodIndex; i <= window.lastPeriodIndex; i++) {
                int newPeriodIndex = newTimeline.getIndexOfPeriod(oldTimeline.getUidOfPeriod(i));
                if (newPeriodIndex != -1) {
                    foundWindowIndex = newTimeline.getPeriod(newPeriodIndex, owner.periodHolder, false).windowIndex;
                    break;
                }
            }
            newWindowIndex = foundWindowIndex;
        }
        // Stored even when -1, which marks the entry as outside the timeline.
        windowIndex = newWindowIndex;
        if (newWindowIndex == -1) {
            return false;
        }
        // A grouped entry is also dropped when its period is missing from the new timeline.
        if (periodId == null || newTimeline.getIndexOfPeriod(periodId.periodUid) != -1) {
            return true;
        }
        return false;
    }
}
