/*
 * Reports whether the calling thread is the one running the main Looper.
 */
package app.compat;

import android.os.Looper;

public abstract class MainThread {

    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }
}
