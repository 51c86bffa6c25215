/*
 * Checks IterableOps.indexOf, contains and zip on lists, sets and a bare lambda Iterable, covering
 * nulls, duplicates and inputs of unequal length.
 */
package collections;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import kotlin.Pair;
import org.junit.Test;

public class IterableOpsTest {
    @Test
    public void containsAndIndexOfOnListsSetsAndPlainIterables() {
        // The set drops the second "a", so first-occurrence indexes stay the same across all three
        // inputs. The lambda hides the collection type from IterableOps.
        List<String> list = Arrays.asList("a", null, "b", "a");
        Set<String> set = new LinkedHashSet<>(list);
        Iterable<String> plain = list::iterator;
        for (Iterable<String> items : Arrays.asList(list, set, plain)) {
            assertEquals(0, IterableOps.indexOf(items, "a"));
            assertEquals(1, IterableOps.indexOf(items, null));
            assertEquals(2, IterableOps.indexOf(items, "b"));
            assertEquals(-1, IterableOps.indexOf(items, "z"));
            assertTrue(IterableOps.contains(items, null));
            assertTrue(IterableOps.contains(items, "b"));
            assertFalse(IterableOps.contains(items, "z"));
        }
        assertFalse(IterableOps.contains(Arrays.asList("a"), null));
    }

    @Test
    public void zipPairsUpToTheShorterInput() {
        // As a lambda, letters returns a fresh iterator on each call, so both zip calls read it
        // from the start. Each result stops at the shorter input.
        Iterable<String> letters = Arrays.asList("x", "y")::iterator;
        assertEquals(Arrays.asList(new Pair<>(1, "x"), new Pair<>(2, "y")), IterableOps.zip(Arrays.asList(1, 2, 3), letters));
        assertEquals(Arrays.asList(new Pair<>("x", 1)), IterableOps.zip(letters, Arrays.asList(1)));
    }
}
