/*
 * Defines a one-call Binder interface that hands a pay request Bundle and a response callback
 * binder to another process. Callers turn the service's IBinder into this interface with
 * Stub.asInterface. Inside one process that gives the implementing object itself, and otherwise a
 * Proxy. The Proxy flattens the arguments into a Parcel in a fixed order, and the Stub's
 * onTransact reads them back in that order before calling the implementation's pay. The reply
 * carries only the exception status, so any answer has to come back through the response binder.
 */
package com.meizu.account.pay.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of the system pay service (bound by SystemPayConstants.PAY_SERVICE_ACTION). pay
 * takes the request data and answers on the given response.
 */
public interface IMzSystemPayService extends IInterface {
    void pay(Bundle requestData, IMzSystemPayResponse response) throws RemoteException;

    abstract class Stub extends Binder implements IMzSystemPayService {
        /**
         * Proxy.pay writes this string as the first token of every call, and onTransact checks it
         * with enforceInterface, so both sides must use the identical text. It is also the key
         * that queryLocalInterface looks up.
         */
        private static final String DESCRIPTOR = "com.meizu.account.pay.service.IMzSystemPayService";
        /**
         * Proxy.pay and onTransact must agree on this code for the call to reach pay.
         */
        static final int TRANSACTION_pay = 1;

        public Stub() {
            // Registering the object under the descriptor lets queryLocalInterface on this binder
            // return the object itself. That is how asInterface avoids a proxy when caller and
            // service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder whose local interface is an IMzSystemPayService gives
         * that object, so calls are plain method calls. Any other binder is wrapped in a Proxy
         * that marshals each call.
         */
        public static IMzSystemPayService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IMzSystemPayService) {
                return (IMzSystemPayService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_pay: {
                    data.enforceInterface(DESCRIPTOR);
                    // The int read first is the null marker that Proxy.pay writes: non-zero means
                    // a Bundle follows, and 0 means the caller passed null.
                    Bundle _arg0 = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    // A null binder in the parcel becomes a null response through asInterface.
                    IMzSystemPayResponse _arg1 = IMzSystemPayResponse.Stub.asInterface(data.readStrongBinder());
                    this.pay(_arg0, _arg1);
                    // Writing the no-exception status is what lets the caller's readException
                    // return normally.
                    reply.writeNoException();
                    return true;
                }

                default:
                    // Any code other than pay and the interface query goes to Binder's own
                    // handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IMzSystemPayService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void pay(Bundle requestData, IMzSystemPayResponse response) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // These writes must match the reads in onTransact one for one: token, then
                    // null marker and Bundle, then response binder.
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (requestData != null) {
                        data.writeInt(1);
                        requestData.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(response != null ? response.asBinder() : null);
                    // Flags 0 makes this a two-way call that blocks until the other side's
                    // onTransact has returned.
                    mRemote.transact(Stub.TRANSACTION_pay, data, reply, 0);
                    // Rethrows on this side any exception the remote side recorded in the reply.
                    reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
