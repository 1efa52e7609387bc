/*
 * A single shared context that holds no elements: get finds nothing, fold returns the initial
 * value untouched, plus hands back the other context and minusKey returns itself, so elements are
 * added onto it to build a context.
 */
package app.coroutines;

import java.io.Serializable;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/**
 * 行为类似一个，空的上下文数据。
 * 可以添加新元素达到构建新上下文的目的。
 */
public final class EmptyCoroutineContext implements CoroutineContext, Serializable {

    public static final EmptyCoroutineContext INSTANCE = new EmptyCoroutineContext();

    private EmptyCoroutineContext() {
    }

    @Override
    public <R> R fold(R initial, Function2<? super R, ? super Element, ? extends R> operation) {
        // The check still runs although operation is never called, so a null operation fails here.
        Intrinsics.checkNotNullParameter(operation, "operation");
        return initial;
    }

    @Override
    public <E extends Element> E get(Key<E> key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return null;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Adding to an empty context needs no merging, so the argument itself is the result.
        return context;
    }

    @Override
    public String toString() {
        return "EmptyCoroutineContext";
    }

    @Override
    public CoroutineContext minusKey(Key<?> key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return this;
    }
}
