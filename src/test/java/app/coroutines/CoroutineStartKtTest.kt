/*
 * Checks CoroutineStartKt's starters by calling them with hand-made completions and reading what
 * those recorded. Every case runs synchronously, with no interceptor or with an executor that runs
 * work inline, so results are in place when the start call returns. The cases cover a normal
 * result, a thrown exception, a start that fails in interception, how the default-argument mask
 * treats onCancellation, and a completion whose resume throws.
 */
package app.coroutines

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import java.util.concurrent.Executor
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher

class CoroutineStartKtTest {

    private class Recorder<T>(override val context: CoroutineContext = EmptyCoroutineContext) : Continuation<T> {
        /**
         * Keeps only the last result and has no locking, which the synchronous cases allow.
         */
        var result: Result<T>? = null
        override fun resumeWith(result: Result<T>) {
            this.result = result
        }
    }

    /** An interceptor whose interception fails, so the start itself fails. */
    private class BrokenInterceptor : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
        /**
         * Throwing here makes the start fail before the body runs.
         */
        override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> =
            throw IllegalStateException("no dispatcher")
    }

    @Suppress("UNCHECKED_CAST")
    private fun <R, T> function(block: suspend R.() -> T) = block as Function2<R, Continuation<T>, Any?>

    @Test
    fun startsTheSuspendFunctionAndDeliversItsResult() {
        val completion = Recorder<Int>()
        val length = function<String, Int> { length }
        CoroutineStartKt.startCoroutine(length, "abcd", completion, null)
        // The empty context has no interceptor, so the body runs on this thread and the completion
        // holds 4 when the call returns.
        assertEquals(4, completion.result!!.getOrThrow())
    }

    @Test
    fun aThrowingSuspendFunctionFailsTheCompletion() {
        val completion = Recorder<Int>()
        val failing = function<String, Int> { throw IllegalArgumentException(this) }
        CoroutineStartKt.startCoroutine(failing, "bad", completion, null)
        // The message is the receiver, so this also proves "bad" reached the body, and that the
        // exception was delivered rather than thrown.
        assertEquals("bad", completion.result!!.exceptionOrNull()!!.message)
    }

    @Test
    fun aFailedStartIsDeliveredAsAFailureAndRethrown() {
        val completion = Recorder<Int>(BrokenInterceptor())
        val length = function<String, Int> { length }
        try {
            CoroutineStartKt.startCoroutine(length, "abcd", completion, null)
            fail("the start failure must be rethrown")
        } catch (expected: IllegalStateException) {
            val result = completion.result!!
            assertTrue(result.isFailure)
            // The same exception object must reach both the completion and the caller.
            assertSame(expected, result.exceptionOrNull())
        }
    }

    @Test
    fun defaultMaskBitFourDropsOnCancellation() {
        val calls = mutableListOf<Throwable>()
        val onCancellation: (Throwable) -> Unit = { calls.add(it) }
        // A cancelled job: a cancellable resume hands the cause to onCancellation, when there is one.
        val context = Job().apply { cancel() } + Executor { it.run() }.asCoroutineDispatcher()
        val length = function<String, Int> { length }
        CoroutineStartKt.startCoroutine(length, "ab", Recorder(context), onCancellation)
        assertEquals(1, calls.size)
        // Mask 4 makes the call take onCancellation's default instead of the handler passed, so
        // the count stays at 1.
        CoroutineStartKt.`startCoroutine$default`(length, "ab", Recorder<Int>(context), onCancellation, 4, null)
        assertEquals(1, calls.size)
        // Mask 2 leaves onCancellation as passed, so the handler runs again and the count reaches
        // 2.
        CoroutineStartKt.`startCoroutine$default`(length, "ab", Recorder<Int>(context), onCancellation, 2, null)
        assertEquals(2, calls.size)
    }

    @Test
    fun startCoroutineCancellableFailureGoesToTheErrorCompletion() {
        val errors = Recorder<Unit>()
        val completion = object : Continuation<Unit> {
            override val context: CoroutineContext = EmptyCoroutineContext
            override fun resumeWith(result: Result<Unit>) = throw IllegalStateException("resume failed")
        }
        try {
            CoroutineStartKt.startCoroutineCancellable(completion, errors)
            fail("the start failure must be rethrown")
        } catch (expected: IllegalStateException) {
            // The throwing completion's failure goes to errors, and the same exception is rethrown
            // to the caller.
            assertSame(expected, errors.result!!.exceptionOrNull())
        }
    }
}
