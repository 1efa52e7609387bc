/*
 * Gives a size hint for presizing: the exact size for collections, and the caller's default, for
 * example 10, otherwise.
 */
package collections;

import java.util.Collection;

final class CollectionSizes {
    private CollectionSizes() {
    }

    /** The size of a Collection, else defaultSize for an Iterable of unknown size. */
    static int collectionSizeOrDefault(Iterable iterable, int defaultSize) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : defaultSize;
    }
}
