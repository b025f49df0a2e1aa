package flags;

import android.content.SharedPreferences;
import android.util.Log;

import internal.TaskExecutor;

public abstract class IntegerFlags
  extends FlagBase
{
  /**
   * Reads through TaskExecutor. Any exception it throws is logged and turns into defaultValue.
   */
  public static Integer getIntegerFlag(SharedPreferences preferences, String key, Integer defaultValue)
  {
    try
    {
      return (Integer)TaskExecutor.execute(new IntegerFlagCallable(preferences, key, defaultValue));
    }
    catch (Exception exception)
    {
      String message = String.valueOf(exception.getMessage());
      // A null exception message is logged as the text "null".
      Log.w("FlagDataUtils", message.length() != 0 ? "Flag value not available, returning default: ".concat(message) : new String("Flag value not available, returning default: "));
      return defaultValue;
    }
  }
}
