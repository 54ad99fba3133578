package com.nordelin.common;

import android.os.AsyncTask;

public class AsyncTasks {

    /**
     * Runs the task on the shared thread pool, so tasks never wait for each other. A null task
     * throws IllegalArgumentException, which the callers catch or let through.
     */
    @SafeVarargs
    public static <P> void safeExecuteOnExecutor(AsyncTask<P, ?, ?> asyncTask, P... params) {
        if (asyncTask == null) {
            throw new IllegalArgumentException("Unable to execute null AsyncTask.");
        }
        // An AsyncTask can run only once. Executing one again throws IllegalStateException.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
