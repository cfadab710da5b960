/*
 * Defines a Binder callback with one call, notifyApp, which carries a string and two ints. Stub is
 * the receiving side: onTransact checks the interface token, reads the three values back in the
 * order they were written and calls the local notifyApp. asInterface gives callers either the
 * local object from the same process or a Proxy, which packs the arguments into a Parcel and sends
 * them through the remote binder. A process-wide default implementation can be set once. It takes
 * over when the remote side does not handle the call. Default is a no-op implementation.
 */
package android.os.imin;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IGenericCallBack extends IInterface {
    void notifyApp(String msg, int arg1, int arg2) throws RemoteException;

    abstract class Stub extends Binder implements IGenericCallBack {
        private static final String DESCRIPTOR = "android.os.imin.IGenericCallBack";
        static final int TRANSACTION_notifyApp = 1;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface in asInterface find this object
            // when the binder lives in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IGenericCallBack asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // Only a same-process Stub returns a matching local interface, which lets calls skip
            // marshalling; any other binder is wrapped in a Proxy.
            if (localInterface == null || !(localInterface instanceof IGenericCallBack)) {
                return new Proxy(iBinder);
            }
            return (IGenericCallBack) localInterface;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // For codes other than notifyApp, INTERFACE_TRANSACTION answers with the descriptor
            // and everything else goes to Binder's default handling.
            if (code != TRANSACTION_notifyApp) {
                if (code != INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Rejects a parcel whose token is not this descriptor. The reads must follow
            // Proxy.notifyApp's write order: the string, then arg1, then arg2, which Java's
            // left-to-right argument evaluation keeps.
            data.enforceInterface(DESCRIPTOR);
            notifyApp(data.readString(), data.readInt(), data.readInt());
            reply.writeNoException();
            return true;
        }

        /**
         * Returns false for null and leaves the slot empty, so a later call can still set it. Once
         * a non-null value is stored, any further call throws.
         */
        public static boolean setDefaultImpl(IGenericCallBack iGenericCallBack){
            if(Proxy.sDefaultImpl == null){
                if(iGenericCallBack != null){
                    Proxy.sDefaultImpl = iGenericCallBack;
                    return true;
                }else{
                    return false;
                }
            }else{
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
        }

        public static IGenericCallBack getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IGenericCallBack{
            private IBinder mRemote;
            public static IGenericCallBack sDefaultImpl;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void notifyApp(String msg, int arg1, int arg2) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(msg);
                    data.writeInt(arg1);
                    data.writeInt(arg2);
                    // transact returns false when the remote side did not handle the code, and the
                    // call goes to the default implementation only then and only if one is set.
                    // Otherwise readException rethrows any exception the remote side wrote into
                    // the reply.
                    if (this.mRemote.transact(Stub.TRANSACTION_notifyApp, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().notifyApp(msg, arg1, arg2);
                    }
                } finally {
                    // Both parcels go back to the pool even when transact, readException or the
                    // default implementation throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }

    /**
     * No-op implementation: notifyApp ignores its arguments and asBinder returns null, so there is
     * no binder to pass to another process.
     */
    class Default implements IGenericCallBack {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void notifyApp(String msg, int arg1, int arg2) throws RemoteException {
        }
    }
}
