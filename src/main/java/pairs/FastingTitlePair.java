package pairs;

/** A pair of values read through its public fields. */
public final class FastingTitlePair {
    public final Object first;
    public final Object second;

    public FastingTitlePair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
