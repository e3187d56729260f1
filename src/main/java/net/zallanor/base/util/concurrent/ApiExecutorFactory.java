package net.zallanor.base.util.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Gives the executor that runs work on the main thread or on background threads.
 */
public class ApiExecutorFactory {

    private static final HandlerExecutor HANDLER_EXECUTOR = new HandlerExecutor();

    public static HandlerExecutor getHandlerExecutor() {
        return HANDLER_EXECUTOR;
    }

    public static class HandlerExecutor {

        private final Handler mMainHandler = new Handler(Looper.getMainLooper());
        private final ExecutorService mWorkers = Executors.newCachedThreadPool();

        /**
         * Runs the task at once when called on the main thread, else posts it to the main looper.
         */
        public void runOnUiThread(Runnable task) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                task.run();
            } else {
                mMainHandler.post(task);
            }
        }

        public void runAsync(Runnable task) {
            mWorkers.execute(task);
        }
    }
}
