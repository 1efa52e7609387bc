/*
 * Static wrapper over Collections.singletonList, which optimizeReadOnlyList uses for one-element
 * lists.
 */
package collections;

import java.util.Collections;
import java.util.List;

final class SingletonLists {
    private SingletonLists() {
    }

    /** A read-only list holding only element. */
    static List singletonList(Object element) {
        return Collections.singletonList(element);
    }
}
