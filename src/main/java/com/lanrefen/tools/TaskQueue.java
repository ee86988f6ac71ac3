/*
 * Lazily builds one shared thread pool, sized to the core count with an unbounded queue, that
 * takes submitted Runnables; getCompletedTasks reports progress and cancelAllTasks stops the pool.
 */
package com.lanrefen.tools;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskQueue {
    private static TaskQueue sInstance = null;
    private static final int KEEP_ALIVE_TIME = 1;
    private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    private final BlockingQueue<Runnable> mPoolWorkQueue = new LinkedBlockingQueue<Runnable>();
    private final ThreadPoolExecutor mTaskThreadPool;

    private TaskQueue() {
        // Core and maximum sizes are equal and the queue is unbounded, so extra tasks wait in line
        // instead of spawning threads or being rejected.
        mTaskThreadPool = new ThreadPoolExecutor(NUMBER_OF_CORES, NUMBER_OF_CORES, KEEP_ALIVE_TIME,
                KEEP_ALIVE_TIME_UNIT, mPoolWorkQueue);
    }

    public static TaskQueue getInstance() {
        if (sInstance == null) {
            sInstance = new TaskQueue();
        }
        return sInstance;
    }

    /**
     * Only drops the reference; the old pool is not shut down, and the next getInstance builds a
     * new one.
     */
    public static void deleteInstance(){
        if (sInstance != null){
            sInstance = null;
        }
    }
    /**
     * Goes through sInstance, so it needs a live instance from getInstance.
     */
    public void addTask(Runnable r) {
        sInstance.mTaskThreadPool.execute(r);
    }

    // タスクの完了数を返す
    public static int getCompletedTasks(){
        return (int) sInstance.mTaskThreadPool.getCompletedTaskCount();
    }

    // すべてのタスクをキャンセルする
    public void cancelAllTasks() {
        // Interrupts running tasks and drops queued ones; this pool then rejects new tasks.
        mTaskThreadPool.shutdownNow();
    }
}
