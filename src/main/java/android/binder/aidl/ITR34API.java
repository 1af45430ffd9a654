/*
 * Carries one byte-array request and its reply across Binder. The proxy writes the input bytes and
 * only the sizes of the two output arrays. The stub reads them in the same order, allocates fresh
 * arrays of those sizes, and runs its local dispatch. It then writes back the return value and the
 * filled arrays, which the proxy copies into the caller's arrays. Writes and reads on each side
 * must keep exactly this order.
 */
package android.binder.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITR34API extends IInterface {

    public int dispatch(byte[] baInBuf, byte[] baOutBuf, int[] iaOutBufLen)
            throws RemoteException;

    public static abstract class Stub extends Binder implements ITR34API {
        private static final String DESCRIPTOR = "android.binder.aidl.ITR34API";

        /**
         * This is the only custom transaction code, so the proxy and the stub must agree on it.
         */
        static final int TRANSACTION_dispatch = IBinder.FIRST_CALL_TRANSACTION;

        ///////////////////////////////////////////////////////////
        // Stub (Ipc Object)
        ///////////////////////////////////////////////////////////

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ITR34API interface,
         * generating a proxy if needed.
         */
        public static ITR34API asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            // A binder that lives in this process yields the stub itself, so calls skip parceling.
            // Otherwise a proxy wraps the remote binder.
            IInterface iin
                    = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof ITR34API)) {
                return ((ITR34API) iin);
            }

            // Create proxy
            return new Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int iCode, Parcel inParcel, Parcel outParcel, int flags)
                throws RemoteException {
            String stubDescriptor = DESCRIPTOR;

            switch (iCode) {
                case IBinder.INTERFACE_TRANSACTION:
                    outParcel.writeString(stubDescriptor);
                    return true;

                case TRANSACTION_dispatch: {
                    // Rejects a parcel whose interface token does not match the descriptor that
                    // the proxy wrote.
                    inParcel.enforceInterface(stubDescriptor);
                    // Read In Argument
                    byte[] baInBuf = inParcel.createByteArray();
                    int nOutSize = inParcel.readInt();
                    // A size of -1 from the proxy stands for a null output array, so the
                    // implementation receives null.
                    byte[] baOutBuf = (nOutSize < 0) ? null : new byte[nOutSize];
                    nOutSize = inParcel.readInt();
                    int[] iaOutBufLen = (nOutSize < 0) ? null : new int[nOutSize];
                    // Invoke Remote Function Call
                    int iReturn = this.dispatch(baInBuf, baOutBuf, iaOutBufLen);
                    // Write Return Value and OUT Argument
                    outParcel.writeNoException();
                    outParcel.writeInt(iReturn);
                    // These are the arrays this side allocated. The proxy copies their contents
                    // back into its caller's buffers.
                    outParcel.writeByteArray(baOutBuf);
                    outParcel.writeIntArray(iaOutBufLen);
                }
                return true;
                default: {
                    // Unknown codes fall back to the Binder base handling.
                    return super.onTransact(iCode, inParcel, outParcel, flags);
                }
            }
        }

        ///////////////////////////////////////////////////////////
        // Stub.Proxy
        ///////////////////////////////////////////////////////////
        private static class Proxy implements ITR34API {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int dispatch(byte[] baInBuf, byte[] baOutBuf, int[] iaOutBufLen)
                    throws RemoteException {
                Parcel inParcel = Parcel.obtain();
                Parcel outParcel = Parcel.obtain();
                try {

                    inParcel.writeInterfaceToken(DESCRIPTOR);
                    // Only the output sizes are sent, not their contents, so anything the caller
                    // put in baOutBuf beforehand is not seen by the stub.
                    inParcel.writeByteArray(baInBuf);
                    // Record the length of OUT Argument
                    if (baOutBuf == null) {
                        inParcel.writeInt(-1);
                    } else {
                        inParcel.writeInt(baOutBuf.length);
                    }
                    if (iaOutBufLen == null) {
                        inParcel.writeInt(-1);
                    } else {
                        inParcel.writeInt(iaOutBufLen.length);
                    }
                    // Invoke IPC call (block until return)
                    mRemote.transact(Stub.TRANSACTION_dispatch, inParcel, outParcel, 0);
                    // Proxy check IPC exception (if any)
                    outParcel.readException();
                    // Read Return Value and OUT Argument
                    int iReturn = outParcel.readInt();
                    // Fills the caller's arrays in place. Apart from the returned int, these
                    // arrays are the only way output data comes back.
                    outParcel.readByteArray(baOutBuf);
                    outParcel.readIntArray(iaOutBufLen);
                    return iReturn;

                } finally {
                    // Runs even when transact or readException throws, and returns both parcels to
                    // the pool.
                    outParcel.recycle();
                    inParcel.recycle();
                }
            }
        }
    }

}
