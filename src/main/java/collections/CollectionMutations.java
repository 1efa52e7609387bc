/*
 * Bulk-add helper for any Iterable source.
 */
package collections;

import java.util.Collection;

final class CollectionMutations {
    private CollectionMutations() {
    }

    /** Adds every element of elements to collection; true if collection changed. */
    static boolean addAll(Collection collection, Iterable elements) {
        // A Collection goes through collection.addAll in one call. Any other Iterable is added one
        // element at a time, and changed records whether any add returned true.
        if (elements instanceof Collection) {
            return collection.addAll((Collection) elements);
        }
        boolean changed = false;
        for (Object element : elements) {
            if (collection.add(element)) {
                changed = true;
            }
        }
        return changed;
    }
}
