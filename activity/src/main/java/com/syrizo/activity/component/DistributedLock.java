package com.syrizo.activity.component;

import java.util.Collection;

/**
 * Locks are held per calling thread: only the thread that took a lock may release it, and a blank
 * key or empty collection is a no-op.
 */
public interface DistributedLock {

    long timeoutMillSec = 0L;

    /**
     * 加锁，key为空时直接返回
     * @param key
     * @throws InterruptedException
     */
    void lock(String key) throws InterruptedException;

    /**
     * 解锁，总是调用释放当前线程的锁；在事务中则等事务提交或回滚后再释放。
     * @param key
     */
    void unlock(String key);

    /**
     * 批量加锁
     * @param keys "keys can not contain blank string"
     */
    void multiLock(Collection<String> keys) throws InterruptedException;

    /**
     * 批量解锁，解锁当前线程的批量锁。
     * @param keys "keys can not contain blank string"
     */
    void unlockMultiLock(Collection<String> keys);
}
