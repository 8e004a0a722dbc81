/*
 * A named entry that holds mutable event handle, key and source references plus two int fields,
 * all public and set after construction.
 */
package meta.items;

import ei.EventHandle;
import ei.EventKey;
import ei.EventSource;

public final class PrimaryEntry extends NamedEntry {

    public EventHandle callback;
    public EventKey observer;

    public EventSource handle;
    public int primaryCount;
    public int primaryFlags;

    public PrimaryEntry(String label, boolean flag) {
        super(label, flag);
    }
}
