package app.layout;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import common.ObjectUtils;

import java.util.List;

/**
 * Immutable value of a rect, an optional position and the placed items. All three fields take part
 * in equals and hashCode, so two instances match only when every field matches.
 */
public class PlacedItems {

    private final Rect r;

    private final Integer p;

    private final List<PlacedItem> i;

    public PlacedItems(@NonNull Rect r, Integer p, @NonNull List<PlacedItem> i) {
        this.r = r;
        this.p = p;
        this.i = i;
    }

    @NonNull
    public List<PlacedItem> getBounds() {
        return i;
    }

    public Integer getPosition() {
        return p;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof PlacedItems)) {
            return false;
        }
        PlacedItems other = (PlacedItems) o;
        return ObjectUtils.equal(r, other.r)
            && ObjectUtils.equal(p, other.p)
            && ObjectUtils.equal(i, other.i);
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(r, p, i);
    }

    /**
     * One placed item: a label, a weight and an index. All three take part in equality.
     */
    public static class PlacedItem {
        @NonNull
        private final String l;
        private final float w;
        private final int i;

        public PlacedItem(@NonNull String l, float w, int i) {
            this.l = l;
            this.w = w;
            this.i = i;
        }

        public float getWeight() {
            return w;
        }

        public int getIndex() {
            return i;
        }

        @NonNull
        public String getLabel() {
            return l;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof PlacedItem)) {
                return false;
            }
            PlacedItem other = (PlacedItem) o;
            // Float.compare treats NaN as equal to itself and 0.0f as different from -0.0f, unlike
            // ==.
            return ObjectUtils.equal(l, other.l)
                && Float.compare(w, other.getWeight()) == 0
                && i == other.getIndex();
        }

        @Override
        public int hashCode() {
            return ObjectUtils.hash(l, w, i);
        }
    }
}
