/*
 * Defines a two-call Binder interface whose calls each return a boolean across processes.
 * Stub.asInterface hands out the local implementation when caller and service share a process, and
 * a Proxy otherwise. The Proxy writes the interface token and the arguments in a fixed order, then
 * blocks on transact. onTransact checks the token, reads the arguments in the same order, calls
 * the implementation, and writes a no-exception status followed by the result as 1 or 0. The Proxy
 * reads that status and then takes any non-zero int as true.
 */
package com.meizu.compaign;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of the campaign app's task service (action com.meizu.compaign.RESULT): a client
 * app reports a finished task, by campaign and task id or by task type and data. Each call answers
 * whether the campaign app took the report.
 */
public interface ITaskResponse extends IInterface {
    boolean finishTask(String packageName, long compaignId, long taskId, Bundle bundle) throws RemoteException;

    boolean finishTaskImplicit(String packageName, String taskType, String taskData) throws RemoteException;

    abstract class Stub extends Binder implements ITaskResponse {
        /**
         * Written first on every call and checked by enforceInterface, so both sides must use the
         * identical string. It also keys the same-process lookup in asInterface.
         */
        private static final String DESCRIPTOR = "com.meizu.compaign.ITaskResponse";
        /**
         * The codes 1 and 2 pick the call; Proxy and onTransact must use the same numbers for each
         * method.
         */
        static final int TRANSACTION_finishTask = 1;
        static final int TRANSACTION_finishTaskImplicit = 2;

        public Stub() {
            // Registering under the descriptor lets queryLocalInterface on this binder return the
            // object itself.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A local ITaskResponse is returned directly. Any other binder
         * is wrapped in a Proxy.
         */
        public static ITaskResponse asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ITaskResponse) {
                return (ITaskResponse) iin;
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

                case TRANSACTION_finishTask: {
                    data.enforceInterface(DESCRIPTOR);
                    // The two longs must be read in the order written: campaign id first, then
                    // task id. Swapping them would silently exchange the values.
                    String _arg0 = data.readString();
                    long _arg1 = data.readLong();
                    long _arg2 = data.readLong();
                    // A non-zero marker means a Bundle follows, and 0 stands for a null bundle
                    // from the caller.
                    Bundle _arg3 = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    boolean _result = this.finishTask(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    // The boolean travels as an int after the status. The Proxy reads the status
                    // first, then this value.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }

                case TRANSACTION_finishTaskImplicit: {
                    data.enforceInterface(DESCRIPTOR);
                    // The three strings come in the order package name, task type, task data. A
                    // null string written by the Proxy reads back as null.
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    boolean _result = this.finishTaskImplicit(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }

                default:
                    // Any other code goes to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ITaskResponse {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean finishTask(String packageName, long compaignId, long taskId, Bundle bundle)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // These writes must mirror the reads in onTransact: token, package, campaign
                    // id, task id, then marker and Bundle.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeLong(compaignId);
                    data.writeLong(taskId);
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 makes a two-way call that waits for the reply.
                    mRemote.transact(Stub.TRANSACTION_finishTask, data, reply, 0);
                    // Rethrows here any exception the service recorded before its result was
                    // written.
                    reply.readException();
                    // Any non-zero int means true, matching the 1 or 0 the Stub writes.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean finishTaskImplicit(String packageName, String taskType, String taskData)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // Only the token and three strings go out; the order matches the reads for the
                    // implicit call.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeString(taskType);
                    data.writeString(taskData);
                    mRemote.transact(Stub.TRANSACTION_finishTaskImplicit, data, reply, 0);
                    reply.readException();
                    // Non-zero reads as true, the same encoding as finishTask.
                    return reply.readInt() != 0;
                } finally {
                    // Both parcels go back to the pool in finally, whether the call returned or
                    // threw.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
