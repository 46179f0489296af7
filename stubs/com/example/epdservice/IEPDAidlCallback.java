package com.example.epdservice;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the e-paper service's IEPDAidlCallback (not served by any registry): only the
 * members this project's files use. A hand-written AIDL-style binder interface through which the
 * service reports results as Intents: {@link Stub} is implemented by the app's receiver,
 * asInterface gives a proxy for a remote binder. The descriptor is the interface's full name (the
 * AIDL convention); the transaction code (FIRST_CALL_TRANSACTION) and the one-way call are chosen
 * by this stand-in.
 */
public interface IEPDAidlCallback extends IInterface {

    void onServiceCallback(Intent intent) throws RemoteException;

    abstract class Stub extends Binder implements IEPDAidlCallback {
        private static final String DESCRIPTOR = "com.example.epdservice.IEPDAidlCallback";
        static final int TRANSACTION_onServiceCallback = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IEPDAidlCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IEPDAidlCallback) {
                return (IEPDAidlCallback) local;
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
            if (code == TRANSACTION_onServiceCallback) {
                data.enforceInterface(DESCRIPTOR);
                Intent intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                onServiceCallback(intent);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IEPDAidlCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onServiceCallback(Intent intent) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_onServiceCallback, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
