package internal;

import android.os.StrictMode;

import java.util.concurrent.Callable;

public abstract class TaskExecutor {

    /**
     * Runs the task on this thread with disk reads allowed, then restores the thread's
     * StrictMode policy. The task's exception passes to the caller.
     */
    public static Object execute(Callable task) throws Exception {
        StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskReads();
        try {
            return task.call();
        } finally {
            StrictMode.setThreadPolicy(savedPolicy);
        }
    }
}
