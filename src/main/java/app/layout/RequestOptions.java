/*
 * Immutable request settings (a priority, secure and cacheable flags, and an executor) are copied
 * out of a builder when a subclass is constructed. Two options are equal only when their concrete
 * classes and all four settings match.
 */
package app.layout;

import androidx.annotation.NonNull;

import common.ObjectUtils;

import java.util.concurrent.Executor;

public abstract class RequestOptions {

    private final int priority;
    private final boolean secure;
    private final boolean cacheable;
    private final Executor executor;

    /**
     * Reads the builder once, so setting its fields afterwards does not change this object.
     */
    protected RequestOptions(@NonNull Builder<?> b) {
        priority = Builder.priorityOf(b);
        secure = Builder.secureOf(b);
        cacheable = Builder.cacheableOf(b);
        executor = Builder.executorOf(b);
    }

    public int getPriority() {
        return priority;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    public boolean isSecure() {
        return secure;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof RequestOptions)) {
            return false;
        }
        RequestOptions other = (RequestOptions) o;
        // Comparing classes keeps two different subclasses with the same settings unequal, and
        // keeps equals symmetric.
        return getClass().equals(other.getClass())
            && other.priority == priority
            && other.cacheable == cacheable
            && other.secure == secure
            && ObjectUtils.equal(other.executor, executor);
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(getClass(), priority, cacheable, secure, executor);
    }

    /**
     * B is the concrete builder's own type.
     */
    public abstract static class Builder<B extends Builder<B>> {

        /**
         * Defaults: priority 1, no executor, both flags false.
         */
        private int priority = 1;
        private Executor executor;
        private boolean cacheable = false;
        private boolean secure = false;

        protected Builder() {
        }

        /**
         * The RequestOptions constructor reads the builder through these four accessors.
         */
        static int priorityOf(Builder b) {
            return b.priority;
        }

        static Executor executorOf(Builder b) {
            return b.executor;
        }

        static boolean cacheableOf(Builder b) {
            return b.cacheable;
        }

        static boolean secureOf(Builder b) {
            return b.secure;
        }
    }
}
