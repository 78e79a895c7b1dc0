/*
 * Defines a one-method binder interface for asking whether a task is complete, with a Stub that
 * receives calls and a Proxy that sends them. asInterface turns an IBinder into an
 * ICompaignClient. It returns the local object when the binder lives in the same process and
 * otherwise wraps it in a Proxy. The Proxy writes the interface token, task id, type and data into
 * a Parcel and transacts with code 1. The Stub's onTransact checks the token, reads the same three
 * values in the same order, calls isTaskComplete and writes back 1 or 0. Both sides must keep the
 * field order and the transaction code identical.
 */
package meizu.sdk.compaign;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICompaignClient extends IInterface {
    boolean isTaskComplete(long taskId, String taskType, String taskData) throws RemoteException;

    abstract class Stub extends Binder implements ICompaignClient {
        /**
         * Interface token that the Proxy writes and enforceInterface checks; both processes must
         * use the same string.
         */
        private static final String DESCRIPTOR = "meizu.sdk.compaign.ICompaignClient";
        /**
         * Equal to IBinder.FIRST_CALL_TRANSACTION; the Proxy sends it and onTransact dispatches on
         * it.
         */
        static final int TRANSACTION_isTaskComplete = 1;

        /**
         * Construct the stub at attach it to the interface. *
         */
        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface can find it for
            // callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an meizu.sdk.compaign.ICompaignClient
         * interface, generating a proxy if needed. *
         */
        public static ICompaignClient asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ICompaignClient) {
                return (ICompaignClient) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            boolean success = true;
            switch (code) {
                // Answers the framework's query for the interface descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    break;

                case TRANSACTION_isTaskComplete: {
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0;
                    _arg0 = data.readLong();
                    String _arg1;
                    _arg1 = data.readString();
                    String _arg2;
                    _arg2 = data.readString();
                    boolean _result = this.isTaskComplete(_arg0, _arg1, _arg2);
                    // writeNoException comes before the result because the Proxy calls
                    // readException before readInt; the boolean travels as an int.
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    break;
                }

                default:
                    // Codes other than the ones above fall through to Binder's default handling.
                    success = super.onTransact(code, data, reply, flags);
            }
            return success;

        }

        private static class Proxy implements ICompaignClient {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean isTaskComplete(long taskId, String taskType, String taskData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(taskId);
                    data.writeString(taskType);
                    data.writeString(taskData);
                    mRemote.transact(Stub.TRANSACTION_isTaskComplete, data, reply, 0);
                    // Rethrows an exception reported by the remote side before the result is read.
                    reply.readException();
                    _result = reply.readInt() != 0;
                } finally {
                    // Both parcels are recycled in finally, so they go back to the pool even when
                    // transact throws.
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }
        }
    }
}
