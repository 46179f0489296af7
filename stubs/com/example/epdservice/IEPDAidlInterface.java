package com.example.epdservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the e-paper service's IEPDAidlInterface (not served by any registry): only the
 * members this project's files use. A hand-written AIDL-style binder interface: the app binds to
 * the service and calls {@link Stub#asInterface} on the binder it gets, which returns the local
 * object for an in-process binder and a proxy otherwise. Results of getEPDInfo, sendImage and
 * powerOff also arrive later through the registered {@link IEPDAidlCallback}.
 *
 * The descriptor is the interface's full name (the AIDL convention). No call site fixes the
 * transaction codes or the result types that are ignored: this stand-in numbers the calls from
 * FIRST_CALL_TRANSACTION in the order registerCallback, getEPDInfo, sendImage, powerOff, and only
 * sendImage returns a value.
 */
public interface IEPDAidlInterface extends IInterface {

    void registerCallback(IEPDAidlCallback callback) throws RemoteException;

    /** Asks for the panel information (answered with action RSP_GETDEVICEINFO). */
    void getEPDInfo() throws RemoteException;

    /** Shows the image file {@code path} in the given area; returns the service's result code. */
    int sendImage(String path, int x, int y, int width, int height, boolean fullRefresh, int mode)
            throws RemoteException;

    /** Powers the panel off for {@code seconds} seconds. */
    void powerOff(int seconds) throws RemoteException;

    abstract class Stub extends Binder implements IEPDAidlInterface {
        private static final String DESCRIPTOR = "com.example.epdservice.IEPDAidlInterface";
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getEPDInfo = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_sendImage = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_powerOff = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IEPDAidlInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IEPDAidlInterface) {
                return (IEPDAidlInterface) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_registerCallback:
                    data.enforceInterface(DESCRIPTOR);
                    registerCallback(IEPDAidlCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getEPDInfo:
                    data.enforceInterface(DESCRIPTOR);
                    getEPDInfo();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_sendImage: {
                    data.enforceInterface(DESCRIPTOR);
                    String path = data.readString();
                    int x = data.readInt();
                    int y = data.readInt();
                    int w = data.readInt();
                    int h = data.readInt();
                    boolean full = data.readInt() != 0;
                    int mode = data.readInt();
                    int result = sendImage(path, x, y, w, h, full, mode);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_powerOff:
                    data.enforceInterface(DESCRIPTOR);
                    powerOff(data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IEPDAidlInterface {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void registerCallback(IEPDAidlCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_registerCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void getEPDInfo() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getEPDInfo, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int sendImage(String path, int x, int y, int width, int height, boolean fullRefresh, int mode)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(path);
                    data.writeInt(x);
                    data.writeInt(y);
                    data.writeInt(width);
                    data.writeInt(height);
                    data.writeInt(fullRefresh ? 1 : 0);
                    data.writeInt(mode);
                    remote.transact(TRANSACTION_sendImage, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void powerOff(int seconds) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(seconds);
                    remote.transact(TRANSACTION_powerOff, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
