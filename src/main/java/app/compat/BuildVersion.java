/*
 * Answers Android version checks from the Build fields. isAtLeastO falls back to a codename test
 * when SDK_INT is below O, while isAtLeastLollipop compares SDK_INT alone.
 */
package app.compat;

import android.os.Build;

public abstract class BuildVersion {

    public static boolean isAtLeastO() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return true;
        }
        // Preview builds report the O codename before SDK_INT is updated.
        if (Build.VERSION.CODENAME.equals("O") || Build.VERSION.CODENAME.startsWith("OMR")
            || Build.VERSION.CODENAME.startsWith("ODR")) {
            return true;
        }

        return false;
    }

    public static boolean isAtLeastLollipop() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
