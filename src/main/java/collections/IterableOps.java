/*
 * Static helpers over Iterable, in the style of the Kotlin standard library. contains and indexOf
 * each try a faster built-in path first: Collection.contains, then List.indexOf, and fall back to
 * a linear scan. zip pairs the elements of two iterables up to the shorter one.
 */
package collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

abstract class IterableOps extends IterableOpsBase {
    /**
     * Collections answer contains() themselves. Any other iterable falls back to the linear scan
     * in indexOf, where -1 means absent.
     */
    public static boolean contains(Iterable<? extends Object> iterable, Object obj) {
        Intrinsics.checkNotNullParameter(iterable, "<this>");
        return iterable instanceof Collection ? ((Collection) iterable).contains(obj) : indexOf(iterable, obj) >= 0;
    }

    /**
     * Returns the first position whose element equals obj, or -1 if there is none.
     */
    public static final int indexOf(Iterable<? extends Object> iterable, Object obj) {
        Intrinsics.checkNotNullParameter(iterable, "<this>");
        if (iterable instanceof List) {
            return ((List) iterable).indexOf(obj);
        }
        int index = 0;
        for (Object element : iterable) {
            // A negative index means the int counter wrapped past Integer.MAX_VALUE, so this
            // throws instead of returning a wrong position.
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
            }
            // areEqual also accepts null on either side, so a null obj matches a null element.
            if (Intrinsics.areEqual(obj, element)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    public static List zip(Iterable<? extends Object> iterable, Iterable<? extends Object> other) {
        Intrinsics.checkNotNullParameter(iterable, "<this>");
        Intrinsics.checkNotNullParameter(other, "other");
        Iterator<? extends Object> iterator = iterable.iterator();
        Iterator<? extends Object> otherIterator = other.iterator();
        // The starting capacity is the smaller of the two sizes, with any non-Collection counting
        // as 10. Example: a 3-element list and a plain iterable give 3.
        ArrayList pairs = new ArrayList(Math.min(CollectionsKt.collectionSizeOrDefault(iterable, 10), CollectionsKt.collectionSizeOrDefault(other, 10)));
        // The loop stops at the shorter input, and the rest of the longer one is never read.
        // Example: [a, b, c] zipped with [1, 2] gives [(a, 1), (b, 2)].
        while (iterator.hasNext() && otherIterator.hasNext()) {
            pairs.add(TuplesKt.to(iterator.next(), otherIterator.next()));
        }
        return pairs;
    }
}
