/*
 * Null-filtering and single-element helpers for arrays; each one rejects a null array through
 * ParameterChecks first.
 */
package collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

import checks.ParameterChecks;

class ArraysKt extends ArraysKtBase {
    public static <T> List<T> filterNotNull(T[] ts) {
        ParameterChecks.checkNotNull(ts, "<this>");
        return filterNotNullTo(ts, new ArrayList<>());
    }

    /**
     * Adds the non-null elements to destination in array order and returns that same collection;
     * for example, [a, null, b] appends a, then b.
     */
    public static final <C extends Collection<? super T>, T> C filterNotNullTo(T[] ts, C destination) {
        ParameterChecks.checkNotNull(ts, "<this>");
        ParameterChecks.checkNotNull(destination, "destination");
        int length = ts.length;
        for (int i = 0; i < length; i++) {
            T t = ts[i];
            if (t != null) {
                destination.add(t);
            }
        }
        return destination;
    }

    /**
     * An empty array gives -1.
     */
    public static final <T> int getLastIndex(T[] ts) {
        ParameterChecks.checkNotNull(ts, "<this>");
        return ts.length - 1;
    }

    /**
     * Throws NoSuchElementException for an empty array and IllegalArgumentException for two or
     * more elements.
     */
    public static char single(char[] cArr) {
        ParameterChecks.checkNotNull(cArr, "<this>");
        int length = cArr.length;
        if (length == 0) {
            throw new NoSuchElementException("Array is empty.");
        }
        if (length != 1) {
            throw new IllegalArgumentException("Array has more than one element.");
        }
        return cArr[0];
    }

    /**
     * Returns null for zero elements or for more than one, so a one-element array holding null
     * looks the same as having no single element.
     */
    public static <T> T singleOrNull(T[] ts) {
        ParameterChecks.checkNotNull(ts, "<this>");
        if (ts.length == 1) {
            return ts[0];
        }
        return null;
    }
}
