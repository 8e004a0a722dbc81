package tuples;

/** The icon, name and time view ids of one prayer tile. */
public final class PrayerTileIds {
    public final Object iconId;
    public final Object nameId;
    public final Object timeId;

    public PrayerTileIds(int iconId, int nameId, int timeId) {
        this.iconId = iconId;
        this.nameId = nameId;
        this.timeId = timeId;
    }
}
