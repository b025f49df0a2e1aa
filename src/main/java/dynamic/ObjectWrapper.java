/*
 * Binder interface for a wrapped object, with a stub whose asInterface turns an IBinder into an
 * ObjectWrapper: null for null, the local object when it lives in this process, otherwise a proxy.
 */
package dynamic;

import android.os.IBinder;
import android.os.IInterface;

import internal.BinderStub;

public interface ObjectWrapper
  extends IInterface
{
  abstract class ObjectWrapperStub
    extends BinderStub
    implements ObjectWrapper
  {
    public static ObjectWrapper asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
      if (localInterface instanceof ObjectWrapper) {
        return (ObjectWrapper)localInterface;
      }
      return new ObjectWrapperProxy(binder);
    }
  }
}
