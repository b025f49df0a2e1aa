package internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * A local Binder that is its own IInterface: a query for its local interface finds the binder
 * itself, and the caller checks that it is of the type it asked for.
 */
public class BinderStub extends Binder implements IInterface {

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        return this;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
