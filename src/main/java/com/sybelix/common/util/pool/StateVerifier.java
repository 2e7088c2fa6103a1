/*
 * Tracks whether a pooled object has been released, so code that holds one can call
 * checkNotReleased before use. FactoryPools calls setReleased(false) on acquire and
 * setReleased(true) on release.
 */
package com.sybelix.common.util.pool;

import android.support.annotation.NonNull;

/**
 * 状态存储校验类
 *
 */
public abstract class StateVerifier {
    /**
     * Because this is false, createVerifier always returns a FlagVerifier.
     */
    private static final boolean DEBUG = false;

    /**
     * 创建一个新的实例，DEBUG 为真时返回 ThrowingVerifier，否则返回 FlagVerifier。
     */
    @NonNull
    public static StateVerifier createVerifier() {
        if (DEBUG) {
            return new ThrowingVerifier();
        } else {
            return new FlagVerifier();
        }
    }

    /**
     * The private constructor means only the nested classes below can extend this type.
     */
    private StateVerifier() {
    }

    /**
     * Package-private so only code in this package, such as FactoryPools, can change the state.
     */
    abstract void setReleased(boolean isReleased);

    /**
     * Throws IllegalStateException if this resource has been recycled or returned to the resource
     * pool.
     */
    public abstract void checkNotReleased();

    /**
     * A StateVerifier that keeps the stack trace of the release. Intended for debugging use.
     */
    private static class ThrowingVerifier extends StateVerifier {
        /**
         * A non-null value means released; it stores a stack trace of the release call, which
         * becomes the cause of the later IllegalStateException.
         */
        private volatile RuntimeException recycledAtStackTraceException;

        @Override
        public void checkNotReleased() {
            if (recycledAtStackTraceException != null) {
                throw new IllegalStateException("Already released", recycledAtStackTraceException);
            }
        }

        @Override
        void setReleased(boolean isReleased) {
            if (isReleased) {
                // The exception is created without being thrown, only to capture where the release
                // happened.
                recycledAtStackTraceException = new RuntimeException("Released");
            } else {
                recycledAtStackTraceException = null;
            }
        }
    }

    /**
     * A StateVerifier 实现基于一个布尔变量。 不被激活时使用。
     */
    private static class FlagVerifier extends StateVerifier {
        /**
         * Volatile so a release on one thread is seen by checkNotReleased on another.
         */
        private volatile boolean isReleased;

        @Override
        public void checkNotReleased() {
            if (isReleased) {
                throw new IllegalStateException("Already released");
            }
        }

        @Override
        public void setReleased(boolean isReleased) {
            this.isReleased = isReleased;
        }
    }
}
