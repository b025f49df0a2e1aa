/*
 * Reads one boolean from SharedPreferences when called, returning defaultValue if the key is
 * absent; defaultValue must be non-null because it is unboxed. BooleanFlags hands this callable to
 * TaskExecutor.
 */
package flags;

import android.content.SharedPreferences;

import java.util.concurrent.Callable;

final class BooleanFlagCallable
implements Callable
{
  private Boolean defaultValue;
  private String key;
  private SharedPreferences preferences;
  
  BooleanFlagCallable(SharedPreferences preferences, String key, Boolean defaultValue)
  {
    this.preferences = preferences;
    this.key = key;
    this.defaultValue = defaultValue;
  }
  
  @Override
  public final Object call()
  {
    return Boolean.valueOf(preferences.getBoolean(key, defaultValue.booleanValue()));
  }
}
