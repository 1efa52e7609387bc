package app.coroutines;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;

/**
 * 抽象键，用于元素指定自己的键。
 */
public abstract class AbstractCoroutineContextKey<B extends CoroutineContext.Element, E extends B> implements CoroutineContext.Key<E> {

    // 抽象键所属的向下转型
    private final Function1<CoroutineContext.Element, E> safeCast;

    // 顶级键
    private final CoroutineContext.Key<?> topmostKey;

    public AbstractCoroutineContextKey(CoroutineContext.Key<B> baseKey, Function1<? super CoroutineContext.Element, ? extends E> safeCast) {
        this.safeCast = (Function1<CoroutineContext.Element, E>) safeCast;
        // Flattens chains: if baseKey is itself an abstract key, its top key is taken instead, so
        // topmostKey is never an abstract key however deep the nesting.
        this.topmostKey = baseKey instanceof AbstractCoroutineContextKey ?
                ((AbstractCoroutineContextKey<?, ?>) baseKey).topmostKey : baseKey;
    }

    /**
     * 给定元素的上下文键是该上下文抽象键的一个子类型。
     */
    public final boolean isSubKey(CoroutineContext.Key<?> key) {
        // Matches only this key or its top key, never an intermediate abstract key.
        return key == this || this.topmostKey == key;
    }

    /**
     * 尝试向下转型到元素。
     * 如果给定元素是自己类型，则向下转型成功，否则向下转型失败，返回 null。
     */
    public final E tryCast(CoroutineContext.Element element) {
        return safeCast.invoke(element);
    }
}
