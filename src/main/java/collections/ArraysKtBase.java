package collections;

/** Empty base of ArraysKt: nothing calls into it. */
class ArraysKtBase {
}
