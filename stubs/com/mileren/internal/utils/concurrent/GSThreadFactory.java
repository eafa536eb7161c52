/*
 * Stand-in for the platform's thread factory: named daemon threads.
 */
package com.mileren.internal.utils.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class GSThreadFactory implements ThreadFactory {
    private static final AtomicInteger poolNumber = new AtomicInteger();
    private final String prefix = "GS-pool-" + poolNumber.incrementAndGet() + "-thread-";
    private final AtomicInteger threadNumber = new AtomicInteger();

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, prefix + threadNumber.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
