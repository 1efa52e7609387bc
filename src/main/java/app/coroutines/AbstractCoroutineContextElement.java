/*
 * Gives Java subclasses a ready CoroutineContext.Element. A subclass passes only its key to the
 * constructor. fold, get, plus and minusKey forward to the Kotlin standard library's default
 * element behavior, which treats the element as a context holding just itself.
 */
package app.coroutines;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

/**
 * 元素的基础骨架实现。
 * 元素本身作为单例：context = this
 */
public abstract class AbstractCoroutineContextElement implements CoroutineContext.Element {

    private final CoroutineContext.Key<?> key;

    public AbstractCoroutineContextElement(CoroutineContext.Key<?> key) {
        this.key = key;
    }

    @Override
    public <R> R fold(R initial, Function2<? super R, ? super Element, ? extends R> operation) {
        return CoroutineContext.Element.DefaultImpls.fold(this, initial, operation);
    }

    @Override
    public <E extends Element> E get(Key<E> key) {
        // Yields this element when key equals getKey(), otherwise null.
        return CoroutineContext.Element.DefaultImpls.get(this, key);
    }

    @Override
    public Key<?> getKey() {
        return key;
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return CoroutineContext.Element.DefaultImpls.plus(this, context);
    }

    @Override
    public CoroutineContext minusKey(Key<?> key) {
        return CoroutineContext.Element.DefaultImpls.minusKey(this, key);
    }
}
