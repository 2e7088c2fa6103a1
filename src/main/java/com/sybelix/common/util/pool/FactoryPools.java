/*
 * Provides object pools from the support library's Pools.Pool that build new objects on demand
 * instead of returning null when empty. Every public factory method wraps a SimplePool or
 * SynchronizedPool in FactoryPoolImpl, together with a Factory that creates objects and a Resetter
 * that clears them. acquire takes an idle object or creates one, and release resets the object
 * before handing it back to the inner pool. Objects that implement Poolable have their
 * StateVerifier flipped on each acquire and release, so checkNotReleased can detect use after
 * release.
 */
package com.sybelix.common.util.pool;

import android.support.annotation.NonNull;
import android.support.v4.util.Pools;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * T类型的对象,复用或由 Factory<T>根据需要创建
 *
 * <p>T类型的对象在被使用完毕后被归还到资源池,由资源池再次分配给后续地T类型的对象调用者
 *
 * <p>工厂方法,在资源池容量不够或者所有对象都被使用完毕时创建新的对象
 */
public final class FactoryPools {
    private static final String TAG = "FactoryPools";
    /**
     * Idle-list capacity used by createDefaultListPool; it limits how many cleared lists are kept,
     * not how many can be handed out.
     */
    private static final int DEFAULT_POOL_SIZE = 20;

    /**
     * 实现 Poolable 的对象在获取和归还时由 StateVerifier 标记释放状态
     */
    public interface Poolable {

        /**
         * acquire and release call setReleased on the returned verifier, so it should be the same
         * instance for the life of the object.
         */
        @NonNull
        StateVerifier getStateVerifier();
    }

    /**
     * The interface Factory is used to create new instances for a pool
     *
     * @param <T> The type of item that can be created by the factory.
     */
    public interface Factory<T> {

        /**
         * Called by acquire only when the inner pool has no idle object, so the total number of
         * live objects is not capped by the pool size.
         */
        T create();
    }

    /**
     * The interface Resetter allows clearing temporary state when an object is returned to a pool.
     *
     * @param <T> Type.
     */
    public interface Resetter<T> {
        /**
         * Reset.
         *
         * @param object the object
         */
        void reset(@NonNull T object);
    }

    private FactoryPools() {
    }

    /**
     * Returns a new {@link Pools.Pool} that will manage {@link Poolable Poolables} automatically.
     *
     * @param <T>     The type of {@link Poolable} class to be pooled.
     * @param size    The number of poolable objects to keep in pool.
     * @param factory The factory to use to create new instances when there are no available instances.
     */
    @NonNull
    public static <T extends Poolable> Pools.Pool<T> createPool(int size, @NonNull Factory<T> factory) {
        // SimplePool has no locking, so this pool must be used from one thread; size bounds only
        // the idle objects it retains.
        Pools.Pool<T> pool = new Pools.SimplePool<T>(size);
        return wrapPool(pool, factory);
    }

    /**
     * Returns a new {@link Pools.Pool} that will manage {@link Poolable Poolables} automatically
     * and be synchronized.
     *
     * @param <T>     The type of {@link Poolable} class to be pooled.
     * @param size    The number of poolable objects to keep in pool.
     * @param factory The factory to use to create new instances when there are no available instances.
     */
    @NonNull
    public static <T extends Poolable> Pools.Pool<T> createSynchronizedPool(int size,
                                                                            @NonNull Factory<T> factory) {
        // SynchronizedPool locks around acquire and release, so this variant can be shared across
        // threads.
        Pools.Pool<T> pool = new Pools.SynchronizedPool<T>(size);
        return wrapPool(pool, factory);
    }

    /**
     * Returns a new {@link Pools.SynchronizedPool} of List<T> with a default size of 20 that clears each list
     * before returning the list to the pool.
     *
     * @param <T> The type of object contained in the list.
     */
    @NonNull
    public static <T> Pools.Pool<List<T>> createDefaultListPool() {
        return createListPool(DEFAULT_POOL_SIZE);
    }

    /**
     * Returns a new {@link Pools.SynchronizedPool} of List<T> with the given size that clears each list before
     * returning the list to the pool.
     *
     * @param size the size of the pool
     * @param <T>  The type of object contained in the list.
     */
    @NonNull
    public static <T> Pools.Pool<List<T>> createListPool(int size) {
        // Lists are not Poolable, so no verifier is touched; the resetter is the only per-release
        // work, and it ensures every acquired list starts empty.
        Pools.Pool<List<T>> listPool = newFactoryPool(
                new Pools.SynchronizedPool<List<T>>(size),
                new Factory<List<T>>() {
                    @Override
                    public List<T> create() {
                        return newList();
                    }

                    @NonNull
                    List<T> newList() {
                        return new ArrayList<T>();
                    }
                },
                new Resetter<List<T>>() {
                    @Override
                    public void reset(@NonNull List<T> object) {
                        // ArrayList.clear drops the elements but keeps the backing array, so a
                        // reused list does not regrow from scratch.
                        object.clear();
                    }
                });
        return listPool;
    }

    /**
     * Wraps the pool with the given factory and a resetter that does nothing.
     *
     * @param pool    the pool
     * @param factory the factory
     */
    @NonNull
    private static <T extends Poolable> Pools.Pool<T> wrapPool(@NonNull Pools.Pool<T> pool,
                                                               @NonNull Factory<T> factory) {
        // Poolable objects need no clearing here because the verifier flag is handled inside
        // FactoryPoolImpl itself.
        return newFactoryPool(pool, factory, FactoryPools.<T>noOpResetter());
    }

    /**
     * Returns the shared resetter that does nothing.
     */
    @NonNull
    private static <T> Resetter<T> noOpResetter() {
        // The unchecked cast only changes the static type; the shared instance ignores its
        // argument, so one object serves every T.
        return (Resetter<T>) NO_OP_RESETTER;
    }

    @NonNull
    private static <T> Pools.Pool<T> newFactoryPool(@NonNull Pools.Pool<T> pool, @NonNull Factory<T> factory,
                                                    @NonNull Resetter<T> resetter) {
        // Every pool returned by this class goes through this wrapper, so acquire never returns an
        // empty-pool null from the inner pool.
        return new FactoryPoolImpl<T>(pool, factory, resetter);
    }

    /**
     * A single stateless instance shared by all wrapped Poolable pools.
     */
    private static final Resetter<Object> NO_OP_RESETTER = new Resetter<Object>() {

        @Override
        public void reset(@NonNull Object object) {
            // do nothing
        }
    };

    /**
     * The type Factory pool.
     *
     * @param <T> the type parameter
     */
    private static final class FactoryPoolImpl<T> implements Pools.Pool<T> {
        /**
         * Called only when the inner pool is empty.
         */
        private final Factory<T> factory;
        /**
         * Runs on every release before the object re-enters the inner pool.
         */
        private final Resetter<T> resetter;
        /**
         * Holds idle objects; its capacity decides whether release keeps or drops an object.
         */
        private final Pools.Pool<T> pool;

        /**
         * Instantiates a new Factory pool.
         *
         * @param pool     the pool
         * @param factory  the factory
         * @param resetter the resetter
         */
        FactoryPoolImpl (@NonNull Pools.Pool<T> pool,
                         @NonNull Factory<T> factory,
                         @NonNull Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        @SuppressWarnings("unchecked")
        public T acquire() {
            // The inner pool returns null when it holds no idle object, which is the only case
            // that reaches the factory.
            T result = pool.acquire();
            if (result == null) {
                result = factory.create();

                // The class name is built only when verbose logging is enabled for TAG, avoiding
                // string work on every creation.
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "Created new " + result.getClass());
                }
            }
            // T is unbounded in this class, so list pools and other non-Poolable types skip the
            // verifier step.
            if (result instanceof Poolable) {
                ((Poolable) result).getStateVerifier().setReleased(false);
            }
            return result;
        }

        @Override
        @SuppressWarnings("unchecked")
        public boolean release(@NonNull T object) {
            // The released flag is set before reset and before the pool decides, so an object
            // dropped because the pool is full still reports itself as released.
            if (object instanceof Poolable) {
                ((Poolable) object).getStateVerifier().setReleased(true);
            }
            resetter.reset(object);
            // Pools.SimplePool returns false when its idle array is full, leaving the object to
            // the garbage collector, and throws IllegalStateException if the same object is
            // already in the pool.
            return pool.release(object);
        }
    }
}
