/*
 * One lazily created pool of ten threads runs every submitted task, and its unbounded queue holds
 * extra tasks instead of rejecting them.
 */
package com.velvovia.vpn.diagnose;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

    private static TaskExecutor instance;
    private final ExecutorService executor;

    private TaskExecutor() {
        // While one start() run's six downloads are active, four threads remain for the other
        // checks.
        executor = new ThreadPoolExecutor(10, 10, 30 * 1000, TimeUnit.MICROSECONDS, new LinkedBlockingQueue<Runnable>());
    }

    public static synchronized TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

}
