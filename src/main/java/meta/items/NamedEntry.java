/*
 * Abstract base class that adds a fixed label to the base entry's flag.
 */
package meta.items;

public abstract class NamedEntry extends kg.BaseEntry {

    public final String label;

    public NamedEntry(String label, boolean flag) {
        super(flag);
        this.label = label;
    }
}
