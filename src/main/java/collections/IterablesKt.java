/*
 * Copies iterables into lists and sets, returning a shared empty or singleton result for zero or
 * one element and a fresh copy otherwise, and pairs two iterables element by element. Collections
 * are sized up front, while other iterables are walked once into a growable collection. Each
 * public entry checks its arguments with ParameterChecks.
 */
package collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import checks.ParameterChecks;
import tuples.Pair;
import tuples.TuplesKt;

class IterablesKt extends IterablesKtBase {
    /**
     * Adds every element to c in iteration order and returns c itself.
     */
    public static final <T, C extends Collection<? super T>> C toCollection(Iterable<? extends T> iterable, C c) {
        ParameterChecks.checkNotNull(iterable, "<this>");
        ParameterChecks.checkNotNull(c, "destination");
        for (T obj : iterable) {
            c.add(obj);
        }
        return c;
    }

    /**
     * Size 0 returns ListsKt's empty read-only list, and size 1 returns a singleton, read with
     * get(0) for lists to avoid creating an iterator; larger collections get a new ArrayList copy.
     * Plain iterables are copied first and then passed to optimizeReadOnlyList.
     */
    public static <T> List<T> toList(Iterable<? extends T> iterable) {
        Object element;
        ParameterChecks.checkNotNull(iterable, "<this>");
        if (iterable instanceof Collection) {
            Collection collection = (Collection) iterable;
            switch (collection.size()) {
                case 0:
                    return ListsKt.emptyReadOnlyList();
                case 1:
                    if (iterable instanceof List) {
                        element = ((List) iterable).get(0);
                    } else {
                        element = iterable.iterator().next();
                    }
                    return SingletonLists.singletonList(element);
                default:
                    return toMutableList(collection);
            }
        } else {
            return CollectionsKt.optimizeReadOnlyList(toMutableList(iterable));
        }
    }

    /**
     * Sends collections to the overload below, which copies them with one ArrayList constructor
     * call instead of adding elements one by one.
     */
    public static final <T> List<T> toMutableList(Iterable<? extends T> iterable) {
        ParameterChecks.checkNotNull(iterable, "<this>");
        if (iterable instanceof Collection) {
            return toMutableList((Collection) iterable);
        }
        return (List) toCollection(iterable, new ArrayList());
    }

    public static final <T> List<T> toMutableList(Collection<? extends T> collection) {
        ParameterChecks.checkNotNull(collection, "<this>");
        return new ArrayList(collection);
    }

    public static <T> Set<T> toSet(Iterable<? extends T> iterable) {
        ParameterChecks.checkNotNull(iterable, "<this>");
        if (iterable instanceof Collection) {
            Collection collection = (Collection) iterable;
            switch (collection.size()) {
                case 0:
                    return SetsKt.emptySet();
                case 1:
                    Object obj = iterable instanceof List ? ((List) iterable).get(0) : iterable.iterator().next();
                    return (Set) SetsKtBase.singletonSet(obj);
                default:
                    // LinkedHashSet keeps first-seen order and drops duplicates, so [b, a, b]
                    // gives {b, a}; its capacity comes from CapacityUtils.mapCapacity applied to
                    // the collection size.
                    return (Set) toCollection(iterable, new LinkedHashSet(CapacityUtils.mapCapacity(collection.size())));
            }
        }
        return SetsKt.optimizeReadOnlySet((Set) toCollection(iterable, new LinkedHashSet()));
    }

    public static <T, R> List<Pair<T, R>> zip(Iterable<? extends T> iterable, Iterable<? extends R> iterable2) {
        ParameterChecks.checkNotNull(iterable, "<this>");
        ParameterChecks.checkNotNull(iterable2, "other");
        Iterator<? extends T> it = iterable.iterator();
        Iterator<? extends R> it2 = iterable2.iterator();
        // Capacity is the smaller of the two sizes, with 10 passed as the default for iterables
        // that are not collections; pairing stops when either side runs out, so [1, 2, 3] with [x,
        // y] gives (1, x), (2, y).
        ArrayList arrayList = new ArrayList(Math.min(CollectionsKt.collectionSizeOrDefault(iterable, 10), CollectionsKt.collectionSizeOrDefault(iterable2, 10)));
        while (it.hasNext() && it2.hasNext()) {
            arrayList.add(TuplesKt.to(it.next(), it2.next()));
        }
        return arrayList;
    }
}
