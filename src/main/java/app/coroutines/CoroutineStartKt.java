/*
 * Starts a coroutine by turning it into an intercepted continuation and resuming it with Unit
 * through the cancellable resumer. If creating, intercepting or resuming throws, failCoroutine
 * resumes a completion with a failure outcome for that error and rethrows it unchecked.
 * startCoroutine builds the continuation from a function, a receiver and the completion.
 * startCoroutineCancellable starts a continuation it is given and reports errors to a second one.
 */
package app.coroutines;

import dispatch.ContinuationResumer;

import intrinsics.CoroutineIntrinsics;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

import results.Outcome;
import results.Outcomes;

public final class CoroutineStartKt {

  // Resumes the completion with the failure, then rethrows the error unchecked.
  private static final void failCoroutine(Continuation<?> completion, Throwable error) {
    try {
      completion.resumeWith(Outcome.of(Outcomes.createFailure(error)));
      throw error;
    } catch (Throwable thrown) {
      // Catches the deliberate throw above, and also any throwable from resumeWith, which then
      // propagates in place of the original error.
      throw sneakyThrow(thrown);
    }
  }

  public static final <R, T> void startCoroutine(@NotNull Function2<? super R, ? super Continuation<? super T>, ? extends Object> function, R receiver, @NotNull Continuation<? super T> completion, Function1<? super Throwable, Unit> onCancellation) {
    try {
      Continuation intercepted = CoroutineIntrinsics.intercepted(CoroutineIntrinsics.createUnintercepted(function, receiver, completion));
      ContinuationResumer.resumeCancellableWith(intercepted, Outcome.of(Unit.INSTANCE), onCancellation);
    } catch (Throwable error) {
      failCoroutine(completion, error);
    }
  }

  public static final void startCoroutineCancellable(@NotNull Continuation<? super Unit> completion, @NotNull Continuation<?> errorCompletion) {
    try {
      Continuation intercepted = CoroutineIntrinsics.intercepted(completion);

      // No cancellation handler is passed here.
      ContinuationResumer.resumeCancellableWith$default(intercepted, Outcome.of(Unit.INSTANCE), null, 2, null);
    } catch (Throwable error) {
      failCoroutine(errorCompletion, error);
    }
  }

  public static void startCoroutine$default(Function2 function, Object receiver, Continuation completion, Function1 onCancellation, int mask, Object unused) {
    // Mask bit 4 means onCancellation was omitted, so null is used in its place.
    startCoroutine(function, receiver, completion, (mask & 4) != 0 ? null : onCancellation);
  }

  // Throws any Throwable without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased, so the throwable leaves unchanged even when it is a checked
    // exception.
    throw (T) thrown;
  }

}
