package com.syrizo.activity.sal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Lists;
import com.syrizo.activity.component.DistributedLock;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The Redis locks that jobs 7-10 take: a key held by one thread blocks another until released,
 * a multi-lock holds each of its keys whatever their order, and a holder may take its keys again.
 */
class RedisDLockTest extends SpringTestBase {

    @Autowired
    DistributedLock lock;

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

    private static boolean doneWithin(CompletableFuture<Void> future, long millis) throws Exception {
        try {
            future.get(millis, TimeUnit.MILLISECONDS);
            return true;
        } catch (TimeoutException e) {
            return false;
        }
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
        ExecutorService owner = Executors.newSingleThreadExecutor();
        try {
            owner.submit(() -> {
                lock.lock("k2");
                return null;
            }).get();
            CompletableFuture<Void> other = lockElsewhere("k2");
            assertFalse(doneWithin(other, 500));
            // the other thread waits; the holder takes the key again and releases it twice
            owner.submit(() -> {
                lock.lock("k2");
                lock.unlock("k2");
                assertFalse(doneWithin(other, 500));
                lock.unlock("k2");
                return null;
            }).get(5, TimeUnit.SECONDS);
            assertTrue(doneWithin(other, 5000));
        } finally {
            owner.shutdownNow();
        }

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
