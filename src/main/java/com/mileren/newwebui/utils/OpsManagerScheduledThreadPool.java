/*
 * Holds one process-wide cached thread pool, built with GSThreadFactory and returned by a static
 * getter. The pool starts threads on demand and reuses idle ones.
 */
package com.mileren.newwebui.utils;

import com.mileren.internal.utils.concurrent.GSThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class OpsManagerScheduledThreadPool {
    private static final ExecutorService _threadPool = Executors.newCachedThreadPool(new GSThreadFactory());

    public static ExecutorService getThreadPool(){
        return _threadPool;
    }
}
