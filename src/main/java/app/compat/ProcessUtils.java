package app.compat;

import android.os.Process;
import android.os.StrictMode;

import com.google.common.io.Closeables;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Utility code for reading the process name of the current process.
 */
public abstract class ProcessUtils {
    private static final int pid = Process.myPid();

    /** Holds the name of the current process if initialized, else null. */
    private static String cachedProcessName;

    /**
     * Returns the current process's name, or null if not readable.
     *
     * <p>This will work off the main thread, but it's not fast.
     */
    public static String getProcessName() {
        if (cachedProcessName == null) {
            cachedProcessName = readProcessName(pid);
        }
        return cachedProcessName;
    }

    /**
     * Reads the name of the process with the given pid from /proc/, or null if not readable.
     */
    private static String readProcessName(int pid) {
        if (pid > 0) {
            BufferedReader procReader = null;
            try {
                StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskReads();
                try {
                    procReader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
                } finally {
                    StrictMode.setThreadPolicy(savedPolicy);
                }
                return procReader.readLine().trim();
            } catch (IOException e) {
            } finally {
                Closeables.closeQuietly(procReader);
            }
        }
        return null;
    }
}
