/*
 * Public facade that forwards each call to another helper class in the package, among them the
 * package-private IterablesKt it extends, and adds no logic of its own.
 */
package collections;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public final class CollectionsKt extends IterablesKt {
    public static List listOf(Object... arr) {
        return ListsKt.listOf(arr);
    }

    public static List optimizeReadOnlyList(List list) {
        return ListsKt.optimizeReadOnlyList(list);
    }

    public static void emptyList() {
        ListsKt.emptyList();
    }

    public static int collectionSizeOrDefault(Iterable iterable, int i) {
        return CollectionSizes.collectionSizeOrDefault(iterable, i);
    }

    public static boolean addAll(Collection collection, Iterable iterable) {
        return CollectionMutations.addAll(collection, iterable);
    }

    /**
     * These three delegate to the inherited IterablesKt versions; their raw types give callers
     * unchecked List and Set results.
     */
    public static List toList(Iterable iterable) {
        return IterablesKt.toList(iterable);
    }

    public static Set toSet(Iterable iterable) {
        return IterablesKt.toSet(iterable);
    }

    public static List zip(Iterable iterable, Iterable iterable2) {
        return IterablesKt.zip(iterable, iterable2);
    }
}
