/*
 * Counts up from 1 with an atomic increment, so concurrent callers never get the same value until
 * the int overflows.
 */
package com.syratec;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out ids that are unique while the app runs, such as the request codes of pending intents. */
final class IdGenerator {
    private static final AtomicInteger next = new AtomicInteger(1);

    static int nextId() {
        return next.getAndIncrement();
    }
}
