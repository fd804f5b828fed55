package com.y2w.uikit.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background threads: executNet for network work, executUI for the loading that a screen waits
 * on (one at a time, in order).
 */
public class ThreadPool {
    private static ThreadPool threadPool;
    private final ExecutorService net = Executors.newFixedThreadPool(4);
    private final ExecutorService ui = Executors.newSingleThreadExecutor();

    public static synchronized ThreadPool getThreadPool() {
        if (threadPool == null) {
            threadPool = new ThreadPool();
        }
        return threadPool;
    }

    public void executNet(Runnable runnable) {
        net.execute(runnable);
    }

    public void executUI(Runnable runnable) {
        ui.execute(runnable);
    }
}
