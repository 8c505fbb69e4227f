/*
 * Runs background tasks one at a time on a single-thread executor and lets the render loop poll
 * which task is still pending. submitTask queues a TaskInfo alongside its Future. check, called
 * per frame, drops finished entries from the front and publishes the first unfinished one's
 * labels. terminate clears the queue and interrupts the executor, and submitTask returns null
 * until create makes a new executor.
 */
package com.zalnodor.pixly;

import com.badlogic.gdx.Gdx;

import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class LoadingThread {
    public static class TaskInfo {
        public String loadingType = "Loading";
        public String task = "";
        public Runnable runnable;
        public Future<?> future;
    }

    public String loadingType = "Loading";
    public String task = "";

    /**
     * Seconds accumulated while check reports work, reset to zero once the queue empties.
     */
    public float cumulativeTime = 0f;

    ArrayDeque<TaskInfo> queue;
    ExecutorService executor;

    public LoadingThread() {
        queue = new ArrayDeque<>();
        create();
    }

    public void terminate() {
        queue.clear();
        if (executor != null) executor.shutdownNow();
        executor = null;
    }

    public void create() {
        if (executor != null) terminate();
        executor = Executors.newSingleThreadExecutor();
    }

    public Future<?> submitTask(Runnable task) {
        TaskInfo ti = new TaskInfo();
        ti.runnable = task;
        return submitTask(ti);
    }

    public Future<?> submitTask(TaskInfo info) {
        if (executor == null) return null;
        info.future = executor.submit(info.runnable);
        queue.add(info);
        return info.future;
    }

    public boolean check () {
        TaskInfo ti;
        cumulativeTime += Gdx.graphics.getDeltaTime();
        // With one worker thread, tasks complete in submission order, so the head entry is the one
        // running or about to run.
        while (!queue.isEmpty()) {
            ti = queue.peek();
            if (ti.future.isDone() || ti.future.isCancelled()) {
                queue.remove();
            } else {
                loadingType = ti.loadingType;
                task = ti.task;
                return true;
            }
        }
        cumulativeTime = 0;
        return false;
    }
}
