package collections;

/** Empty base of IterablesKt: nothing calls into it. */
class IterablesKtBase {
}
