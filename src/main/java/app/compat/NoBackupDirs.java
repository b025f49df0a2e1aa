/*
 * Returns the app's directory for files excluded from backup. On Lollipop and later this is the
 * platform's own directory; on older versions it is a no_backup folder under the app data
 * directory, created on demand.
 */
package app.compat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.io.File;

public abstract class NoBackupDirs {

    public static File getNoBackupFilesDir(Context context) {
        if (BuildVersion.isAtLeastLollipop()) {
            return context.getNoBackupFilesDir();
        } else {
            ApplicationInfo appInfo = context.getApplicationInfo();
            File noBackupFilesDir = new File(appInfo.dataDir, "no_backup");
            return ensureDir(noBackupFilesDir);
        }
    }

    /**
     * Returns the directory if it exists or can be created, and null otherwise. The second exists
     * check treats a directory that appeared even though mkdirs failed as success.
     */
    private static synchronized File ensureDir(File directory) {
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                if (!directory.exists()) {
                    Log.w("SupportV4Utils", "Unable to create no-backup dir " + directory.getPath());
                    return null;
                }
            }
        }
        return directory;
    }
}
