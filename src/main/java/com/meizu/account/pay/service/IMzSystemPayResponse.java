/*
 * Defines a two-call binder interface written out by hand in the usual AIDL form. Stub is the
 * receiving side that a local object extends, and its nested Proxy is the sending side, used when
 * asInterface gets a binder from another process. Both sides must agree on DESCRIPTOR and on the
 * two transaction codes. Proxy writes the interface token and the arguments in the same order that
 * onTransact checks and reads them.
 */
package com.meizu.account.pay.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback the pay service answers a request on: onResult with the result data, or onError
 * with the service's code and message.
 */
public interface IMzSystemPayResponse extends IInterface {
    void onResult(Bundle result) throws RemoteException;

    void onError(int errorCode, String errorMessage) throws RemoteException;

    abstract class Stub extends Binder implements IMzSystemPayResponse {
        /**
         * Must be the same on both sides, since enforceInterface rejects a call whose token
         * differs.
         */
        private static final String DESCRIPTOR = "com.meizu.account.pay.service.IMzSystemPayResponse";
        /**
         * The codes start at 1, Binder's first call code. They must keep these values, or calls
         * from the other side reach the wrong method.
         */
        static final int TRANSACTION_onResult = 1;
        static final int TRANSACTION_onError = 2;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on its binder returns
            // the object itself.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IMzSystemPayResponse asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from this process gives back the object itself, so calls skip parceling;
            // only a remote binder is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IMzSystemPayResponse) {
                return (IMzSystemPayResponse) iin;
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
                    // Answers the framework's query for the interface descriptor.
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_onResult: {
                    data.enforceInterface(DESCRIPTOR);
                    // A leading int says whether a Bundle follows: 0 means null, matching how
                    // Proxy.onResult writes it.
                    Bundle _arg0 = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    this.onResult(_arg0);
                    // writeNoException lets the caller's readException return normally.
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onError: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // The arguments are read in the order Proxy.onError writes them: the code
                    // first, then the message.
                    String _arg1 = data.readString();
                    this.onError(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }

                default:
                    // Codes not handled here go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IMzSystemPayResponse {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onResult(Bundle result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (result != null) {
                        data.writeInt(1);
                        result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // With flags 0 this is a blocking two-way call that returns after the
                    // receiving onTransact has run. readException then rethrows any exception the
                    // receiver reported.
                    mRemote.transact(Stub.TRANSACTION_onResult, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels are recycled even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(errorCode);
                    data.writeString(errorMessage);
                    mRemote.transact(Stub.TRANSACTION_onError, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
