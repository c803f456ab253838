/*
 * Service-side Binder base: the constructor registers this object as the local interface for the
 * descriptor, and onTransact routes calls to dispatchTransaction$3d31fa39, which returns false
 * here and is meant to be overridden. Codes above 16777215 (0xFFFFFF, the last user call code) go
 * to Binder's own handling first; lower codes must carry the matching interface token before
 * dispatch.
 */
package com.google.android.gms.c.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class b extends Binder implements IInterface {
    private static d a;

    public IBinder asBinder() {
        return this;
    }

    protected b(String descriptor) {
        attachInterface(this, descriptor);
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean transactSuccess;
        if (code > 16777215) {
            transactSuccess = super.onTransact(code, data, reply, flags);
        } else {
            data.enforceInterface(getInterfaceDescriptor());
            transactSuccess = false;
        }
        if (transactSuccess) {
            return true;
        }
        return dispatchTransaction$3d31fa39(code, data, reply);
    }

    public boolean dispatchTransaction$3d31fa39(int i, Parcel parcel, Parcel parcel2) throws RemoteException {
        return false;
    }
}
