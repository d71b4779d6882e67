package app.http2;

/**
 * The values of a SETTINGS frame, by setting id (RFC 7540, section 6.5.2).
 */
public final class Settings {

    private final int[] values = new int[10];
    private int set;

    public Settings set(int id, int value) {
        set |= 1 << id;
        values[id] = value;
        return this;
    }

    public boolean isSet(int id) {
        return (set & (1 << id)) != 0;
    }

    public int get(int id) {
        return values[id];
    }
}
