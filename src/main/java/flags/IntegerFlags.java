/*
 * Reads an integer flag by passing an IntegerFlagCallable to TaskExecutor.execute; any Exception
 * from the read or the executor is logged as a warning and defaultValue is returned instead.
 */
package flags;

import android.content.SharedPreferences;
import android.util.Log;

import internal.TaskExecutor;

public abstract class IntegerFlags
  extends FlagBase
{
  public static Integer getIntegerFlag(SharedPreferences preferences, String key, Integer defaultValue)
  {
    try
    {
      return (Integer)TaskExecutor.execute(new IntegerFlagCallable(preferences, key, defaultValue));
    }
    catch (Exception exception)
    {
      Log.w("FlagDataUtils", "Flag value not available, returning default: " + exception.getMessage());
      return defaultValue;
    }
  }
}
