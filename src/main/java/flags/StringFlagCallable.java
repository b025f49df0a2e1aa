/*
 * Reads one string from SharedPreferences when called, returning defaultValue if the key is
 * absent; a null default is allowed because nothing is unboxed. StringFlags hands this callable to
 * TaskExecutor.
 */
package flags;

import android.content.SharedPreferences;

import java.util.concurrent.Callable;

final class StringFlagCallable
  implements Callable
{
  private String defaultValue;
  private String key;
  private SharedPreferences preferences;
  
  StringFlagCallable(SharedPreferences preferences, String key, String defaultValue)
  {
    this.preferences = preferences;
    this.key = key;
    this.defaultValue = defaultValue;
  }
  
  @Override
  public final Object call()
  {
    return preferences.getString(key, defaultValue);
  }
}
