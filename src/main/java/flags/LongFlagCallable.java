/*
 * Reads one long from SharedPreferences when called, returning defaultValue if the key is absent;
 * defaultValue must be non-null because it is unboxed. LongFlags hands this callable to
 * TaskExecutor.
 */
package flags;

import android.content.SharedPreferences;

import java.util.concurrent.Callable;

final class LongFlagCallable
  implements Callable
{
  private Long defaultValue;
  private String key;
  private SharedPreferences preferences;
  
  LongFlagCallable(SharedPreferences preferences, String key, Long defaultValue)
  {
    this.preferences = preferences;
    this.key = key;
    this.defaultValue = defaultValue;
  }
  
  @Override
  public final Object call()
  {
    return Long.valueOf(preferences.getLong(key, defaultValue.longValue()));
  }
}
