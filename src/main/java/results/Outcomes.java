/*
 * Wraps a throwable as a failed Kotlin Result for Java callers, alongside Outcome.of for
 * successes.
 */
package results;

import kotlin.ResultKt;

/**
 * Makes Kotlin's failed Result values.
 */
public final class Outcomes {

    private Outcomes() {
    }

    public static Object createFailure(Throwable error) {
        return ResultKt.createFailure(error);
    }
}
