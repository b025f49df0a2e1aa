/*
 * Recovers the object held inside an ObjectWrapper by using reflection to read the one
 * non-synthetic field declared on its binder's class.
 */
package dynamic;

import android.os.IBinder;

import java.lang.reflect.Field;

public abstract class ObjectWrapperUnwrapper
  extends ObjectWrapper.ObjectWrapperStub
{
  public static Object unwrap(ObjectWrapper wrapper)
  {
    IBinder binder = wrapper.asBinder();
    Field[] fields = binder.getClass().getDeclaredFields();
    Field wrappedField = null;
    int count = 0;
    // the wrapped object is held in the binder's only non-synthetic field
    for (Field field : fields)
    {
      if (!field.isSynthetic())
      {
        count++;
        wrappedField = field;
      }
    }
    // Exactly one such field is expected; zero or several fields leave the target ambiguous and
    // throw.
    if (count != 1)
    {
      throw new IllegalArgumentException("Unexpected number of IObjectWrapper declared fields: " + fields.length);
    }
    // Only a field that starts out inaccessible is read, after being opened with setAccessible; a
    // field that is already accessible falls through to the final throw. Reflection failures are
    // rethrown as IllegalArgumentException.
    if (!wrappedField.isAccessible())
    {
      wrappedField.setAccessible(true);
      try
      {
        return wrappedField.get(binder);
      }
      catch (NullPointerException exception)
      {
        throw new IllegalArgumentException("Binder object is null.", exception);
      }
      catch (IllegalAccessException exception)
      {
        throw new IllegalArgumentException("Could not access the field in remoteBinder.", exception);
      }
    }
    throw new IllegalArgumentException("IObjectWrapper declared field not private!");
  }
}
