/*
 * Keeps TimelineEntry objects keyed by uid, with activeUid naming the current one and lastSeenUs
 * holding the position of the last finished loaded entry. updateCurrent and updateEntries take
 * timeline events, find or create entries through getOrCreateEntry, mark them loaded, and report
 * an entry to the listener once when it becomes active. When there is no positioned active entry,
 * lastSeenUs + 1 is the lowest position an event may have. The public entry points are
 * synchronized, and getOrCreateEntry and finishEntry expect to run inside them.
 */
package session;

import source.PeriodId;

import java.util.Collection;
import java.util.HashMap;
import java.util.Random;

import timeline.MediaTimeline;
import timeline.PeriodInfo;
import timeline.WindowInfo;

import ids.UidSupplier;

import common.MediaUtil;

public final class SessionManager {
    /**
     * Static, so uids come from one pool shared by every SessionManager instance.
     */
    public static final UidSupplier uidPool = new UidSupplier(3);
    public static final Random random = new Random();
    /**
     * Scratch objects reused by each timeline lookup here and in TimelineEntry, so each result is
     * valid only until the next lookup.
     */
    public final WindowInfo windowHolder = new WindowInfo();
    public final PeriodInfo periodHolder = new PeriodInfo();
    public final HashMap entries = new HashMap<>();

    public SessionListener listener;

    public MediaTimeline timeline = MediaTimeline.EMPTY;
    public String activeUid;
    /**
     * Starts at -1, so until an entry finishes the lowest accepted position is 0.
     */
    public long lastSeenUs = -1L;

    /**
     * Finishes an entry.
     * Remembers the entry's position if it was loaded and clears the active entry.
     */
    public void finishEntry(TimelineEntry entry) {
        long positionUs = entry.positionUs;
        // Only a loaded entry with a position updates lastSeenUs. For example, finishing a loaded
        // entry at 5000000 raises the threshold to 5000001, while an unloaded one leaves it alone.
        // activeUid is cleared in either case.
        if (positionUs != -1L && entry.isLoaded) {
            lastSeenUs = positionUs;
        }
        activeUid = null;
    }

    /**
     * Gets or creates a {@link TimelineEntry} for the specified parameters.
     * <p>
     * Entries without a positioned period are matched by window index. Positioned periods are
     * matched by position, and by group when the entry has a period id. Of several matches the one
     * with the lowest position is used.
     */
    public TimelineEntry getOrCreateEntry(int windowIndex, PeriodId periodId) {
        long bestMatchPositionUs = Long.MAX_VALUE;
        TimelineEntry bestMatch = null;
        // Search for an existing entry that matches the request.
        for (TimelineEntry entry : (Collection<TimelineEntry>) entries.values()) {
            // An entry still without a position takes the requested position when the window
            // matches and the position is not below the threshold taken from the active entry or
            // lastSeenUs + 1.
            if (entry.positionUs == -1L) {
                if (windowIndex == entry.windowIndex && periodId != null) {
                    long requestedManifestPositionUs = periodId.positionUs;
                    SessionManager owner = entry.owner;
                    TimelineEntry activeEntry = (TimelineEntry) owner.entries.get(owner.activeUid);

                    long activeManifestPositionUs = activeEntry == null || activeEntry.positionUs == -1L
                            ? owner.lastSeenUs + 1
                            : activeEntry.positionUs;

                    if (requestedManifestPositionUs >= activeManifestPositionUs) {
                        entry.positionUs = requestedManifestPositionUs;
                    }
                }
            }
            boolean entryIsAllPeriods;

            if (periodId == null || periodId.positionUs == -1L) {
                entryIsAllPeriods = windowIndex == entry.windowIndex;
            } else {
                PeriodId entryPeriodId = entry.periodId;
                if (entryPeriodId == null) {
                    entryIsAllPeriods = !periodId.isInGroup() && periodId.positionUs == entry.positionUs;
                } else {
                    entryIsAllPeriods =
                            periodId.positionUs == entryPeriodId.positionUs
                                    && periodId.groupIndex == entryPeriodId.groupIndex
                                    && periodId.indexInGroup == entryPeriodId.indexInGroup;
                }
            }
            if (entryIsAllPeriods) {
                long entryPositionUs = entry.positionUs;
                // An unpositioned match (-1) always replaces the current best, and positioned
                // entries cannot then displace it. Otherwise a lower position wins: matches at 7
                // then 3 leave the one at 3.
                if (entryPositionUs != -1L && entryPositionUs >= bestMatchPositionUs) {
                    if (entryPositionUs == bestMatchPositionUs) {
                        String marker = MediaUtil.TAG;
                        // At equal positions a later entry with a period id replaces one with a period id.
                        if (bestMatch.periodId != null && entry.periodId != null) {
                            bestMatch = entry;
                        }
                    }
                } else {
                    bestMatch = entry;
                    bestMatchPositionUs = entryPositionUs;
                }
            }
        }
        // With no match, a new entry gets a fresh uid from the shared pool and is stored, so the
        // method never returns null.
        if (bestMatch == null) {
            String uid = (String) uidPool.get();

            bestMatch = new TimelineEntry(this, uid, windowIndex, periodId);

            entries.put(uid, bestMatch);
        }
        return bestMatch;
    }

    public synchronized String resolveUid(MediaTimeline timeline, PeriodId period) {
        // The window index comes from the timeline's period record for the period's uid, and it
        // then decides the entry match.
        PeriodInfo periodIdsAndWindowSequenceNumbers = timeline.getPeriodByUid(period.periodUid, periodHolder);

        TimelineEntry entry = getOrCreateEntry(periodIdsAndWindowSequenceNumbers.windowIndex, period);

        return entry.uid;
    }

    /**
     * Call this in response to a new {@link TimelineEvent}.
     *
     * @param event The timeline event.
     */
    public synchronized void updateCurrent(TimelineEvent event) {
        var eventTimeline = event.timeline;
        var periodId = event.periodId;
        int windowIndex = event.windowIndex;
        boolean isTimelineEmpty = eventTimeline.isEmpty();
        String activeUid = this.activeUid;
        HashMap entries = this.entries;
        // An empty timeline ends the active entry. getClass makes an activeUid with no stored
        // entry fail with NullPointerException.
        if (isTimelineEmpty) {
            if (activeUid != null) {
                TimelineEntry entry = (TimelineEntry) entries.get(activeUid);
                entry.getClass();
                finishEntry(entry);
            }
        } else {
            // Read before activeUid is replaced, so the grouped-period check below compares
            // against the entry that was active before this event.
            TimelineEntry oldActiveEntry = (TimelineEntry) entries.get(activeUid);
            TimelineEntry newActiveEntry = getOrCreateEntry(windowIndex, periodId);

            this.activeUid = newActiveEntry.uid;

            // Runs after activeUid is set, so updateEntries sees the new active entry.
            updateEntries(event);

            if (periodId != null) {
                long manifestPositionUs = periodId.positionUs;
                if (periodId.isInGroup()) {
                    // Staying in the same group and index at the same position creates no extra
                    // entry.
                    if (oldActiveEntry != null
                            && oldActiveEntry.positionUs == manifestPositionUs
                            && oldActiveEntry.periodId != null
                            && oldActiveEntry.periodId.groupIndex == periodId.groupIndex
                            && oldActiveEntry.periodId.indexInGroup == periodId.indexInGroup) {
                        return;
                    }
                    // The period id is rebuilt without a group, so an entry for the period's own
                    // content exists beside the grouped one.
                    periodId = new PeriodId(periodId.periodUid, manifestPositionUs);

                    getOrCreateEntry(windowIndex, periodId);

                    this.listener.getClass();
                }
            }
        }
    }

    /**
     * Updates the active entry and the loaded state of the entries for an event.
     */
    public synchronized void updateEntries(TimelineEvent event) {
        // Requires a listener to be set; without one this throws before any entry changes.
        this.listener.getClass();
        if (event.timeline.isEmpty()) {
            return;
        }
        PeriodId eventPeriodId = event.periodId;
        if (eventPeriodId != null) {
            long periodStartUs = eventPeriodId.positionUs;
            if (periodStartUs != -1L) {
                TimelineEntry activeEntry = (TimelineEntry) entries.get(activeUid);
                long activeStartPositionUs = activeEntry == null || activeEntry.positionUs == -1L
                        ? lastSeenUs + 1
                        : activeEntry.positionUs;
                // Events positioned before the active entry, or before lastSeenUs + 1 when there
                // is none, are ignored. For example, with lastSeenUs 5000000, an event at 4000000
                // returns here.
                if (periodStartUs < activeStartPositionUs) {
                    // The event lies before the active entry.
                    return;
                }
            }
            TimelineEntry activeEntryCandidate = (TimelineEntry) this.entries.get(this.activeUid);
            // While the active entry has no position, events from other windows are ignored.
            if (activeEntryCandidate != null
                    && activeEntryCandidate.positionUs == -1L
                    && activeEntryCandidate.windowIndex != event.windowIndex) {
                return;
            }
        }

        var timeline = event.timeline;
        TimelineEntry entry = getOrCreateEntry(event.windowIndex, eventPeriodId);

        if (activeUid == null) {
            activeUid = entry.uid;
        }
        var eventWindowIndex = event.windowIndex;
        if (eventPeriodId != null && eventPeriodId.isInGroup()) {
            // The grouped event also loads an entry keyed by period uid, position and group index.
            PeriodId entryPeriodId = new PeriodId(eventPeriodId.periodUid, eventPeriodId.positionUs, eventPeriodId.groupIndex);

            TimelineEntry updatedEntry = getOrCreateEntry(eventWindowIndex, entryPeriodId);
            if (!updatedEntry.isLoaded) {
                updatedEntry.isLoaded = true;
                timeline.getPeriodByUid(eventPeriodId.periodUid, periodHolder);
                periodHolder.getGroupTimeUs(eventPeriodId.groupIndex);
                long time = 0L;
                Math.max(time, MediaUtil.usToMs(time) + MediaUtil.usToMs(periodHolder.positionInWindowUs));
                listener.getClass();
            }
        }
        if (!entry.isLoaded) {
            entry.isLoaded = true;
            listener.getClass();
        }
        // isFinished ensures onSessionActive fires only once for each entry, and only while that
        // entry is the active one.
        if (entry.uid.equals(activeUid) && !entry.isFinished) {
            entry.isFinished = true;
            listener.onSessionActive(event, entry.uid);
        }
    }
}
