/*
 * Provides one shared immutable empty Set, so callers need not allocate new ones.
 */
package collections;

import java.util.Collections;
import java.util.Set;

/** Holds the shared read-only empty set. */
final class EmptySet {
    static final Set INSTANCE = Collections.emptySet();

    private EmptySet() {
    }
}
