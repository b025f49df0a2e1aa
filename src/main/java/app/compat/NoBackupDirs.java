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

    private static synchronized File ensureDir(File directory) {
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                if (!directory.exists()) {
                    String path = String.valueOf(directory.getPath());
                    Log.w("SupportV4Utils", path.length() != 0 ? "Unable to create no-backup dir ".concat(path)
                                                               : new String("Unable to create no-backup dir "));
                    return null;
                }
            }
        }
        return directory;
    }
}
