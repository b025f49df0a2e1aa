/*
 * Lazily opens the flag preferences through SharedPreferencesCallable and TaskExecutor, then
 * caches them in a static field. The lock makes concurrent first callers share one instance, and
 * later calls ignore their context. If execute throws, the field stays null and the next call
 * retries.
 */
package flags;

import android.content.Context;
import android.content.SharedPreferences;

import internal.TaskExecutor;

public abstract class FlagPreferences {
	private static SharedPreferences sharedPreferences;
	
	public static SharedPreferences getFlagPreferences(Context context) throws Exception {
		synchronized (SharedPreferences.class) {
			if (sharedPreferences == null) { 
				sharedPreferences = (SharedPreferences)TaskExecutor.execute(new SharedPreferencesCallable(context));
			}
			return sharedPreferences;
		}
	}
	
}
