/*
 * Base holder of set helpers; its one static method wraps Collections.singleton.
 */
package collections;

import java.util.Collections;
import java.util.Set;

class SetsKtBase {
    /** A read-only set holding only element. */
    static <T> Set<T> singletonSet(T element) {
        return Collections.singleton(element);
    }
}
