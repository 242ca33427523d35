/*
 * Counts up on one process-wide atomic integer, so the first call returns 1 and concurrent calls
 * never share a value.
 */
package com.ixlevan.usaindiana;

import java.util.concurrent.atomic.AtomicInteger;

/** Unique request codes, so that PendingIntents for different requests are not merged. */
final class IdGenerator {
    private static final AtomicInteger LAST = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        return LAST.incrementAndGet();
    }
}
