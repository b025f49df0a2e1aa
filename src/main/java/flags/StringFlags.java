/*
 * Reads a string flag by passing a StringFlagCallable to TaskExecutor.execute; any Exception from
 * the read or the executor is logged as a warning and defaultValue is returned instead.
 */
package flags;

import android.content.SharedPreferences;
import android.util.Log;

import internal.TaskExecutor;

public abstract class StringFlags
  extends FlagBase
{
  public static String getStringFlag(SharedPreferences preferences, String key, String defaultValue)
  {
    try
    {
      return (String)TaskExecutor.execute(new StringFlagCallable(preferences, key, defaultValue));
    }
    catch (Exception exception)
    {
      Log.w("FlagDataUtils", "Flag value not available, returning default: " + exception.getMessage());
      return defaultValue;
    }
  }
}
