package com.syrizo.activity.sal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Lists;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/**
 * The Redis locks that behavior processing and the scheduled tasks take: a key held by one thread
 * blocks another until released, a multi-lock holds each of its keys whatever their order, and a
 * holder may take its keys again.
 */
class RedisDLockTest extends SpringTestBase {

    private CompletableFuture<Void> lockElsewhere(String key) {
        return CompletableFuture.runAsync(() -> {
            try {
                lock.lock(key);
                lock.unlock(key);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    void heldKeysBlockOtherThreads() throws Exception {
        lock.lock("k1");
        CompletableFuture<Void> other = lockElsewhere("k1");
        assertFalse(doneWithin(other, 500));
        lock.unlock("k1");
        assertTrue(doneWithin(other, 5000));

        lock.multiLock(Lists.newArrayList("m2", "m1"));
        other = lockElsewhere("m2");
        assertFalse(doneWithin(other, 500));
        lock.unlockMultiLock(Lists.newArrayList("m1", "m2"));
        assertTrue(doneWithin(other, 5000));
    }

    @Test
    void holdersTakeTheirKeysAgain() throws Exception {
        // the holder takes its key again while another thread waits for it, and releases it twice
        heldElsewhere("k2", () -> lockElsewhere("k2").join(), () -> {
            try {
                lock.lock("k2");
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            lock.unlock("k2");
        });

        // key sets that join to the same text are different locks
        lock.multiLock(Lists.newArrayList("ab", "c"));
        lock.multiLock(Lists.newArrayList("a", "bc"));
        CompletableFuture<Void> other = lockElsewhere("a");
        assertFalse(doneWithin(other, 500));
        lock.unlockMultiLock(Lists.newArrayList("a", "bc"));
        assertTrue(doneWithin(other, 5000));
        lock.unlockMultiLock(Lists.newArrayList("ab", "c"));
    }
}
