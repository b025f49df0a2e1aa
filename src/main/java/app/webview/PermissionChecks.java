/*
 * Checks whether one of three runtime permissions is granted. The permission is chosen by an
 * integer code, and the check goes through ContextCompat.
 */
package app.webview;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public abstract class PermissionChecks {

    // type 1: fine location, 2: external storage write, 3: camera
    public static boolean hasPermission(Context context, int type) {
        switch (type) {
            case 1: {
                // checkSelfPermission returns PERMISSION_GRANTED or PERMISSION_DENIED, and the
                // comparison turns that into a boolean for each case.
                return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED;
            }
            case 2: {
                return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    == PackageManager.PERMISSION_GRANTED;
            }
            case 3: {
                return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                                                == PackageManager.PERMISSION_GRANTED;
            }
            // Any other code, such as 0 or 4, reports not granted instead of throwing, so a
            // mistyped code reads as a refused permission.
            default:
                return false;
        }
    }
}
