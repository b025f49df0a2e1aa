package internal;

import android.os.IBinder;
import android.os.IInterface;

/**
 * An IInterface over a binder of another process, with the interface descriptor it speaks.
 */
public class RemoteBinder implements IInterface {

    private final IBinder remote;
    private final String descriptor;

    protected RemoteBinder(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    public String getDescriptor() {
        return descriptor;
    }
}
