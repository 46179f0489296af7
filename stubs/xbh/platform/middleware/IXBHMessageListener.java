/*
 * Whether the listener is in this process or another, a message reaches notifyMessage; across
 * processes, Proxy writes the fields in an order that onTransact reads back the same way.
 */
package xbh.platform.middleware;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Stand-in for the display middleware's IXBHMessageListener (not served by any registry): only the
 * members this project's files use. A hand-written AIDL-style binder interface through which the
 * middleware delivers messages: {@link Stub} is the local implementation, asInterface gives a
 * proxy for a remote binder. The descriptor is the interface's full name (the AIDL convention);
 * the transaction code of notifyMessage (FIRST_CALL_TRANSACTION) is chosen by this stand-in.
 */
public interface IXBHMessageListener extends IInterface {

    void notifyMessage(int id, int data1, int data2, int data3, List<String> listDataStr) throws RemoteException;

    abstract class Stub extends Binder implements IXBHMessageListener {
        private static final String DESCRIPTOR = "xbh.platform.middleware.IXBHMessageListener";
        static final int TRANSACTION_notifyMessage = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IXBHMessageListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IXBHMessageListener) {
                return (IXBHMessageListener) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_notifyMessage) {
                data.enforceInterface(DESCRIPTOR);
                int id = data.readInt();
                int d1 = data.readInt();
                int d2 = data.readInt();
                int d3 = data.readInt();
                List<String> list = data.createStringArrayList();
                notifyMessage(id, d1, d2, d3, list);
                if (reply != null) {
                    reply.writeNoException();
                }
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IXBHMessageListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void notifyMessage(int id, int data1, int data2, int data3, List<String> listDataStr)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(id);
                    data.writeInt(data1);
                    data.writeInt(data2);
                    data.writeInt(data3);
                    data.writeStringList(listDataStr);
                    remote.transact(TRANSACTION_notifyMessage, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
