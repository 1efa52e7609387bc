/*
 * Supplies the shared empty set and reduces read-only sets to their compact forms.
 */
package collections;

import java.util.Set;

import checks.ParameterChecks;

class SetsKt extends SetsKtBase {
    public static final <T> Set<T> emptySet() {
        return EmptySet.INSTANCE;
    }

    public static final <T> Set<T> optimizeReadOnlySet(Set<? extends T> set) {
        ParameterChecks.checkNotNull(set, "<this>");
        int size = set.size();
        Set<? extends T> ts = set;
        // Size 0 maps to EmptySet.INSTANCE and size 1 to a singleton set; larger sets are returned
        // unchanged.
        if (size != 0) {
            if (size != 1) {
                ts = set;
            } else {
                ts = SetsKtBase.singletonSet(set.iterator().next());
            }
        } else {
            ts = emptySet();
        }
        return (Set<T>) ts;
    }
}
