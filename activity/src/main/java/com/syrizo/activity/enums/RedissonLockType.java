/*
 * Redisson locking styles, each carrying only a descriptive label with no getter or lookup.
 */
package com.syrizo.activity.enums;

/**
 * Redisson加锁方式
 */
public enum RedissonLockType {

    ReentrantLock("可重入锁"),
    FairLock("公平锁");

    String type;

    RedissonLockType(String type) {
        this.type = type;
    }
}
