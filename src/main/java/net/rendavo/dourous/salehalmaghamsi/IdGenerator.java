/*
 * Hands out increasing ints from 1000; the atomic counter keeps them distinct across threads but
 * restarts with each process.
 */
package net.rendavo.dourous.salehalmaghamsi;

import java.util.concurrent.atomic.AtomicInteger;

/** Unique request codes and notification ids for this process. */
public final class IdGenerator {
    private static final AtomicInteger next = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int nextId() {
        return next.getAndIncrement();
    }
}
