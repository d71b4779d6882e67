/*
 * Exposes the cancellable resume from kotlinx.coroutines to Java callers, along with the entry
 * point Kotlin uses when the onCancellation argument is left out. Both methods pass the result
 * straight through, and the library decides whether to dispatch or to resume in place.
 */
package dispatch;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.internal.DispatchedContinuationKt;

/**
 * Resumes a continuation through kotlinx.coroutines' own cancellable resume: a dispatched
 * continuation is dispatched, any other is resumed in place.
 */
public final class ContinuationResumer {

    /**
     * Holds only static helpers, so it can't be instantiated.
     */
    private ContinuationResumer() {
    }

    public static <T> void resumeCancellableWith(Continuation<? super T> continuation, Object result,
            Function1<? super Throwable, Unit> onCancellation) {
        // The result object and the cancellation handler are passed through unchanged.
        DispatchedContinuationKt.resumeCancellableWith(continuation, result, onCancellation);
    }

    // Kotlin's default-argument form: bit 2 of mask leaves onCancellation out (null).
    public static void resumeCancellableWith$default(Continuation continuation, Object result,
            Function1 onCancellation, int mask, Object unused) {
        // Example: mask 2 drops any handler that was passed and sends null, while mask 0 forwards
        // onCancellation as given.
        resumeCancellableWith(continuation, result, (mask & 2) != 0 ? null : onCancellation);
    }
}
