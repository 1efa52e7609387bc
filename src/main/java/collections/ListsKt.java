/*
 * Factory for read-only lists. listOf sends its varargs through optimizeReadOnlyList, which picks
 * a form by size. Both empty helpers end in Collections.emptyList.
 */
package collections;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class ListsKt {
    private ListsKt() {
    }

    /** No elements give the shared empty list, one gives a singleton, more a fixed-size list. */
    static List listOf(Object... elements) {
        // For two or more elements, the result is backed by the varargs array itself.
        return optimizeReadOnlyList(Arrays.asList(elements));
    }

    /** Sizes 0 and 1 become the shared empty list and a singleton; larger lists come back as is. */
    static List optimizeReadOnlyList(List list) {
        switch (list.size()) {
            case 0:
                return emptyList();
            case 1:
                return SingletonLists.singletonList(list.get(0));
            default:
                return list;
        }
    }

    static <T> List<T> emptyList() {
        return Collections.emptyList();
    }

    static <T> List<T> emptyReadOnlyList() {
        return emptyList();
    }
}
