/*
 * Pins the equality contracts of two layout value types. PlacedItems must compare its rect, its
 * nullable second argument and its item list. PlacedItem must compare weights the way
 * Float.compare does. RequestOptions must equal only an instance of the same concrete subclass,
 * which Options and OtherOptions show: they are identical subclasses built from the same default
 * builder, yet they must not be equal.
 */
package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Rect;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutValuesTest {

    static final class Options extends RequestOptions {
        Options(Builder<?> b) {
            super(b);
        }
    }

    static final class OtherOptions extends RequestOptions {
        OtherOptions(Builder<?> b) {
            super(b);
        }
    }

    /**
     * Generic Builder is closed over itself so that a builder with default settings can be
     * created.
     */
    static final class OptionsBuilder extends RequestOptions.Builder<OptionsBuilder> {
    }

    @Test
    public void placedItemsMatchOnEveryField() {
        PlacedItems.PlacedItem a = new PlacedItems.PlacedItem("a", 1f, 0);
        PlacedItems one = new PlacedItems(new Rect(0, 0, 10, 10), 2, Arrays.asList(a));
        PlacedItems same = new PlacedItems(new Rect(0, 0, 10, 10), 2,
                Arrays.asList(new PlacedItems.PlacedItem("a", 1f, 0)));
        assertEquals(one, same);
        // Equal objects must also give equal hash codes, or hashed collections would treat them as
        // different keys.
        assertEquals(one.hashCode(), same.hashCode());
        assertNotEquals(one, new PlacedItems(new Rect(0, 0, 10, 11), 2, Arrays.asList(a)));
        // Replacing 2 with null must make the values unequal, so equals has to accept that
        // argument being null on one side.
        assertNotEquals(one, new PlacedItems(new Rect(0, 0, 10, 10), null, Arrays.asList(a)));
        assertNotEquals(one, new PlacedItems(new Rect(0, 0, 10, 10), 2,
                Collections.<PlacedItems.PlacedItem>emptyList()));
    }

    @Test
    public void placedItemWeightsCompareLikeFloatCompare() {
        // Float.compare treats NaN as equal to itself and 0.0f as different from -0.0f; plain ==
        // does the opposite in both cases.
        assertEquals(new PlacedItems.PlacedItem("x", Float.NaN, 1), new PlacedItems.PlacedItem("x", Float.NaN, 1));
        assertNotEquals(new PlacedItems.PlacedItem("x", 0.0f, 1), new PlacedItems.PlacedItem("x", -0.0f, 1));
        assertNotEquals(new PlacedItems.PlacedItem("x", 1f, 1), new PlacedItems.PlacedItem("x", 1f, 2));
        assertNotEquals(new PlacedItems.PlacedItem("x", 1f, 1), new PlacedItems.PlacedItem("y", 1f, 1));
    }

    @Test
    public void requestOptionsNeedTheSameConcreteClass() {
        Options a = new Options(new OptionsBuilder());
        Options b = new Options(new OptionsBuilder());
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        // A builder given no settings yields priority 1.
        assertEquals(1, a.getPriority());
        assertNotEquals(a, new OtherOptions(new OptionsBuilder()));
    }
}
