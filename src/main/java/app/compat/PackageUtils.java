/*
 * Tells whether an installed package is in the stopped state by testing the FLAG_STOPPED bit of
 * its ApplicationInfo. A package that cannot be found counts as not stopped.
 */
package app.compat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.wrappers.Wrappers;

public abstract class PackageUtils {

    public static boolean isPackageStopped(Context context, String packageName) {
        // Only ApplicationInfo.flags is read, so no extra info flags are requested.
        int flags = 0;

        try {
            ApplicationInfo info = Wrappers.packageManager(context).getApplicationInfo(packageName, flags);
            return (info.flags & ApplicationInfo.FLAG_STOPPED) != 0;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return false;
    }
}
