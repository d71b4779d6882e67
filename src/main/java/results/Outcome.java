/*
 * Lets Java build a successful Result for Continuation.resumeWith: of returns its argument
 * unchanged, since the inline class needs no wrapper. The private constructors leave of and
 * Companion as the only entry points.
 */
package results;

/**
 * Kotlin's Result as Java sees it: an inline class, so a success is the value itself and a failure
 * is the object that {@link Outcomes#createFailure} makes.
 */
public final class Outcome {

    public static final Companion Companion = new Companion();

    private Outcome() {
    }

    /** The Result value that Continuation.resumeWith takes for {@code value}: the value itself. */
    public static Object of(Object value) {
        return value;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
