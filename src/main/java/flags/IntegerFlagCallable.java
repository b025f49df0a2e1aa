/*
 * Reads one int from SharedPreferences when called, returning defaultValue if the key is absent;
 * defaultValue must be non-null because it is unboxed. IntegerFlags hands this callable to
 * TaskExecutor.
 */
package flags;

import android.content.SharedPreferences;

import java.util.concurrent.Callable;

final class IntegerFlagCallable
  implements Callable
{
  private Integer defaultValue;
  private String key;
  private SharedPreferences preferences;
  
  IntegerFlagCallable(SharedPreferences preferences, String key, Integer defaultValue)
  {
    this.preferences = preferences;
    this.key = key;
    this.defaultValue = defaultValue;
  }
  
  @Override
  public final Object call()
  {
    return Integer.valueOf(preferences.getInt(key, defaultValue.intValue()));
  }
}
