/*
 * Tests the pools from FactoryPools. A factory pool creates items while it is empty and takes back
 * released ones, and each item's StateVerifier flags use after release. The default list pool
 * hands back the released list cleared.
 */
package com.sybelix.common.util.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.support.v4.util.Pools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FactoryPoolsTest {

    static class Item implements FactoryPools.Poolable {
        final StateVerifier verifier = StateVerifier.createVerifier();

        @Override
        public StateVerifier getStateVerifier() {
            return verifier;
        }
    }

    @Test
    public void poolCreatesOnDemandTakesBackAndCatchesUseAfterRelease() {
        // A pool of size 1 still creates a new item for every acquire while it is empty, so two
        // acquires give two objects.
        Pools.Pool<Item> pool = FactoryPools.createPool(1, Item::new);
        Item first = pool.acquire();
        Item second = pool.acquire();
        assertNotSame(first, second);
        first.getStateVerifier().checkNotReleased();

        // release returns true when the pool keeps the item. From then on checkNotReleased throws
        // IllegalStateException.
        assertTrue(pool.release(first));
        try {
            first.getStateVerifier().checkNotReleased();
            fail("use after release must be caught");
        } catch (IllegalStateException expected) {
        }
        // The next acquire returns the kept item and marks it in use again.
        assertSame(first, pool.acquire());
        first.getStateVerifier().checkNotReleased();
    }

    @Test
    public void listPoolResetsListsOnRelease() {
        // Acquiring after release returns the same list, now empty, so a caller never sees earlier
        // contents.
        Pools.Pool<List<String>> pool = FactoryPools.createDefaultListPool();
        List<String> list = pool.acquire();
        list.add("a");
        pool.release(list);
        List<String> again = pool.acquire();
        assertSame(list, again);
        assertEquals(0, again.size());
    }
}
