/*
 * Each method passes its arguments straight to IntrinsicsKt. createUnintercepted builds a
 * coroutine that has not started and has no dispatcher; intercepted wraps a continuation with the
 * dispatcher from its context.
 */
package intrinsics;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;

/**
 * Kotlin's coroutine intrinsics under the names app.coroutines calls.
 */
public final class CoroutineIntrinsics {

    /**
     * The class has only static methods; the private constructor stops instances.
     */
    private CoroutineIntrinsics() {
    }

    public static <R, T> Continuation<Unit> createUnintercepted(
            Function2<? super R, ? super Continuation<? super T>, ?> function, R receiver,
            Continuation<? super T> completion) {
        return IntrinsicsKt.createCoroutineUnintercepted(function, receiver, completion);
    }

    public static <T> Continuation<T> intercepted(Continuation<T> continuation) {
        return IntrinsicsKt.intercepted(continuation);
    }
}
