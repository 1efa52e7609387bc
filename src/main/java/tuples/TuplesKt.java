/*
 * Factory for Pair; to("a", 1) gives the pair that prints as (a, 1).
 */
package tuples;

public final class TuplesKt {
    private TuplesKt() {
    }

    /** Makes the pair (a, b). */
    public static <A, B> Pair<A, B> to(A a, B b) {
        return new Pair<>(a, b);
    }
}
