/*
 * Proxy ObjectWrapper for a remote binder, bound to the same descriptor that asInterface queries.
 */
package dynamic;

import android.os.IBinder;

import internal.RemoteBinder;

public final class ObjectWrapperProxy
  extends RemoteBinder
  implements ObjectWrapper
{
  ObjectWrapperProxy(IBinder binder)
  {
    super(binder, "com.google.android.gms.dynamic.IObjectWrapper");
  }
}
