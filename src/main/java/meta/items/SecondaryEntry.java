/*
 * A named entry with a mutable event target and two public int fields.
 */
package meta.items;

import ei.EventTarget;

public final class SecondaryEntry extends NamedEntry {

    public EventTarget source;
    public int secondaryCount;
    public int secondaryFlags;

    public SecondaryEntry(String label, boolean flag) {
        super(label, flag);
    }
}
