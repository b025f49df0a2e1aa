/*
 * Wraps Context.bindService behind a lazily created, process-wide singleton. The bind is refused
 * when the intent names a component whose package is stopped. An intent without an explicit
 * component goes straight to bindService, because there is no package to check.
 */
package app.connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import java.util.Collections;
import java.util.List;

import app.compat.PackageUtils;

public final class ConnectionTracker {
    /**
     * volatile, so that a thread that sees a non-null sInstance also sees a fully constructed
     * object under the double-checked locking in getInstance.
     */
    private static volatile ConnectionTracker sInstance = null;
    private static final Object sLock = new Object();
    private final List services;
    private final List receivers;
    private final List connections;
    private final List pending;

    private ConnectionTracker() {
        this.services = Collections.EMPTY_LIST;
        this.receivers = Collections.EMPTY_LIST;
        this.connections = Collections.EMPTY_LIST;
        this.pending = Collections.EMPTY_LIST;
    }

    /**
     * The unlocked first check avoids taking the lock once the instance exists. The second check,
     * inside the lock, stops two threads that both saw null from each creating an instance.
     */
    public static ConnectionTracker getInstance() {
        if (sInstance == null) {
            synchronized (sLock) {
                if (sInstance == null) {
                    sInstance = new ConnectionTracker();
                }
            }
        }

        return sInstance;
    }

    /**
     * Delegates, using the runtime class name of the context as the caller name.
     */
    public final boolean bindService(Context context, Intent intent, ServiceConnection connection, int flags) {
        return this.bindServiceChecked(context, context.getClass().getName(), intent, connection, flags);
    }

    public final boolean bindServiceChecked(Context context, String callerName, Intent intent, ServiceConnection connection, int flags) {
        ComponentName component = intent.getComponent();
        boolean isStopped;
        if (component == null) {
            isStopped = false;
        } else {
            String packageName = component.getPackageName();
            isStopped = PackageUtils.isPackageStopped(context, packageName);
        }

        // A stopped package gives false without any bind, the same result the caller sees from a
        // failed bind. Otherwise the result of bindService is returned unchanged.
        if (isStopped) {
            Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
            return false;
        } else {
            return context.bindService(intent, connection, flags);
        }
    }
}
