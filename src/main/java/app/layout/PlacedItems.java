/*
 * Holds a rectangle, a nullable position and a list of items as values. Each item has a label, a
 * weight and an index, and equals and hashCode cover every field at both levels.
 */
package app.layout;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import common.ObjectUtils;

import java.util.List;

public class PlacedItems {

    /**
     * Has no getter but still takes part in equals and hashCode.
     */
    private final Rect rect;

    private final Integer position;

    /**
     * Kept as the caller's list without a copy, so later changes to that list change equality and
     * the hash.
     */
    private final List<PlacedItem> items;

    public PlacedItems(@NonNull Rect rect, Integer position, @NonNull List<PlacedItem> items) {
        this.rect = rect;
        this.position = position;
        this.items = items;
    }

    @NonNull
    public List<PlacedItem> getItems() {
        return items;
    }

    public Integer getPosition() {
        return position;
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
        return ObjectUtils.equal(rect, other.rect)
            && ObjectUtils.equal(position, other.position)
            && ObjectUtils.equal(items, other.items);
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(rect, position, items);
    }

    /**
     * Static nested, so an item holds no reference to any PlacedItems.
     */
    public static class PlacedItem {
        @NonNull
        private final String label;
        private final float weight;
        private final int index;

        public PlacedItem(@NonNull String label, float weight, int index) {
            this.label = label;
            this.weight = weight;
            this.index = index;
        }

        public float getWeight() {
            return weight;
        }

        public int getIndex() {
            return index;
        }

        @NonNull
        public String getLabel() {
            return label;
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
            return ObjectUtils.equal(label, other.label)
                && Float.compare(weight, other.getWeight()) == 0
                && index == other.getIndex();
        }

        @Override
        public int hashCode() {
            return ObjectUtils.hash(label, weight, index);
        }
    }
}
