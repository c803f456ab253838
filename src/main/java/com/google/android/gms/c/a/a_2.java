/*
 * Client-side Binder proxy base: b() starts a request Parcel stamped with the interface
 * descriptor, and a(int, Parcel) or b(int, Parcel) sends it with a blocking transact and rethrows
 * any remote exception carried in the reply. Both senders recycle the request, so callers must not
 * reuse it; a(int, Parcel) hands the reply back for the caller to recycle.
 */
package com.google.android.gms.c.a;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class a_2  implements IInterface {
    private final IBinder a;
    private final String b;

    protected a_2(IBinder binder, String descriptor) {
        this.a = binder;
        this.b = descriptor;
    }

    protected final Parcel a(int code, Parcel parcel) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.a.transact(code, parcel, reply, 0);
            reply.readException();
            return reply;
        } catch (RuntimeException e) {
            // The caller never receives the reply on this path, so it is recycled here before
            // rethrowing.
            reply.recycle();
            throw e;
        } finally {
            parcel.recycle();
        }
    }

    public IBinder asBinder() {
        return this.a;
    }

    protected final Parcel b() {
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken(this.b);
        return obtain;
    }

    protected final void b(int code, Parcel parcel) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.a.transact(code, parcel, reply, 0);
            reply.readException();
        } finally {
            parcel.recycle();
            reply.recycle();
        }
    }
}
