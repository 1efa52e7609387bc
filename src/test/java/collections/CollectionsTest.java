/*
 * Tests the collection helpers in CollectionsKt and ArraysKt by their results alone. The tests
 * cover the order and duplicates kept by toSet, how long zip runs, and the exact shared instances
 * or singleton classes given for sizes zero and one. They also cover the size rule of single and
 * the message of the null check. Each test builds its own inputs and shares no state.
 */
package collections;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

public class CollectionsTest {
    @Test
    public void toSetKeepsFirstSeenOrderAndDropsDuplicates() {
        // The result is copied into a list so that equals compares order too, since a List never
        // equals a Set.
        List<Object> order = new ArrayList<Object>(CollectionsKt.toSet(Arrays.asList("b", "a", "b", "c", "a")));
        assertEquals(Arrays.asList("b", "a", "c"), order);
    }

    @Test
    public void zipStopsAtShorterInput() {
        // A lambda Iterable has no size, so zip can only learn its length by iterating it. It is
        // the longer input in both calls, and each call stops at the shorter side (3 and 2).
        Iterable<String> unsized = () -> Arrays.asList("a", "b", "c", "d", "e").iterator();
        assertEquals("[(1, a), (2, b), (3, c)]", CollectionsKt.zip(Arrays.asList(1, 2, 3), unsized).toString());
        assertEquals(2, CollectionsKt.zip(unsized, Arrays.asList(1, 2)).size());
    }

    @Test
    public void sizesZeroAndOneGiveSharedEmptyAndSingletonForms() {
        // assertSame requires the very instances that Collections hands out, not just equal empty
        // collections.
        assertSame(Collections.emptyList(), CollectionsKt.toList(new ArrayList<>()));
        assertSame(Collections.emptySet(), CollectionsKt.toSet(new ArrayList<>()));
        assertSame(Collections.emptyList(), CollectionsKt.optimizeReadOnlyList(new ArrayList<>()));
        // Singletons are compared by class because each call builds a new instance.
        Class<?> oneList = Collections.singletonList(0).getClass();
        Class<?> oneSet = Collections.singleton(0).getClass();
        assertSame(oneList, CollectionsKt.toList(new ArrayList<>(Arrays.asList("x"))).getClass());
        assertSame(oneList, CollectionsKt.optimizeReadOnlyList(new ArrayList<>(Arrays.asList("x"))).getClass());
        // A plain Iterable has no size: [x, x] is copied, then shrunk to a singleton.
        Iterable<String> twice = () -> Arrays.asList("x", "x").iterator();
        assertSame(oneSet, CollectionsKt.toSet(twice).getClass());
        assertEquals(Collections.singleton("x"), CollectionsKt.toSet(twice));
    }

    @Test
    public void singleNeedsExactlyOneElement() {
        assertEquals('a', ArraysKt.single(new char[] {'a'}));
        assertThrows(NoSuchElementException.class, () -> ArraysKt.single(new char[0]));
        assertThrows(IllegalArgumentException.class, () -> ArraysKt.single(new char[] {'a', 'b'}));
    }

    @Test
    public void nullReceiverFailsParameterCheck() {
        NullPointerException e = assertThrows(NullPointerException.class, () -> CollectionsKt.toSet(null));
        assertTrue(e.getMessage(), e.getMessage().contains("<this>"));
    }
}
