/*
 * Opens the app-private preferences file named google_sdk_flags when called; mode 0 is
 * Context.MODE_PRIVATE. FlagPreferences runs it once and caches the result.
 */
package flags;

import android.content.Context;

import java.util.concurrent.Callable;

final class SharedPreferencesCallable
  implements Callable
{
  private Context context;
  
  SharedPreferencesCallable(Context context)
  {
    this.context = context;
  }
  
  @Override
  public final Object call()
  {
    return context.getSharedPreferences("google_sdk_flags", 0);
  }
}
