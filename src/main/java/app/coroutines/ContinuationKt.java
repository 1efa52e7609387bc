/*
 * Starts a suspend block with a receiver without returning anything itself. The block is wrapped
 * as a coroutine bound to completion and passed through any interceptor in completion's context.
 * It is then resumed once with Unit, and its result or exception reaches completion.
 */
package app.coroutines;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/**
 * 开始协程
 * @param R 接收者类型
 * @param T 类型参数，协程的返回值类型
 * */
public final class ContinuationKt {

    public static <R, T> void startCoroutine(Function2<? super R, ? super Continuation<? super T>, ?> block, R receiver, Continuation<? super T> completion) {
        // A null block or completion throws before any coroutine is created.
        Intrinsics.checkNotNullParameter(block, "<this>");
        Intrinsics.checkNotNullParameter(completion, "completion");

        // Intercepting before the first resume lets a dispatcher in completion's context decide
        // where the body starts running.
        Continuation continuation = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
        // This first resume starts the block, and its outcome is delivered to completion.
        continuation.resumeWith(Unit.INSTANCE);
    }
}
