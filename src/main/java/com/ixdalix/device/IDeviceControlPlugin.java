package com.ixdalix.device;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Device-control AIDL interface for plugins. */
public interface IDeviceControlPlugin extends IInterface {
    String DESCRIPTOR = "com.ixdalix.device.IDeviceControlPlugin";

    /**
     * Server-side base class. Subclasses implement the three calls and receive them through
     * onTransact.
     */
    public static abstract class Stub extends Binder implements IDeviceControlPlugin {
        private static class Proxy implements IDeviceControlPlugin {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public String apply(String capability, String payload) throws RemoteException {
                // Parcels come from a pool and are recycled in finally, even when transact or
                // readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.ixdalix.device.IDeviceControlPlugin");
                    data.writeString(capability);
                    // Write order must match the readString order in onTransact case 3: capability
                    // first, then payload.
                    data.writeString(payload);
                    // Code 3 must equal TRANSACTION_apply. Flags 0 make the call block until the
                    // reply arrives.
                    this.mRemote.transact(3, data, reply, 0);
                    // Rethrows an exception the remote side wrote in place of a result.
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return "com.ixdalix.device.IDeviceControlPlugin";
            }

            @Override
            public String describe() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.ixdalix.device.IDeviceControlPlugin");
                    this.mRemote.transact(1, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String read(String capability) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.ixdalix.device.IDeviceControlPlugin");
                    data.writeString(capability);
                    this.mRemote.transact(2, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * These codes form the wire contract with installed plugins. Both sides must agree on
         * every number, or calls reach the wrong method.
         */
        static final int TRANSACTION_apply = 3;
        static final int TRANSACTION_describe = 1;
        static final int TRANSACTION_read = 2;

        public Stub() {
            this.attachInterface(this, "com.ixdalix.device.IDeviceControlPlugin");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static IDeviceControlPlugin asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // In-process callers get the Stub itself and skip parceling. Remote binders are
            // wrapped in a Proxy.
            IInterface local = binder.queryLocalInterface("com.ixdalix.device.IDeviceControlPlugin");
            if (local != null && local instanceof IDeviceControlPlugin) {
                return (IDeviceControlPlugin) local;
            }
            return new Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user transaction codes, 1 to 0xFFFFFF, carry the interface token. A mismatched
            // token throws SecurityException before any method runs. System codes such as
            // INTERFACE_TRANSACTION are not checked.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("com.ixdalix.device.IDeviceControlPlugin");
            }

            // INTERFACE_TRANSACTION
            if (code == 1598968902) {
                reply.writeString("com.ixdalix.device.IDeviceControlPlugin");
                return true;
            }

            switch (code) {
                case 1: {
                    String result = this.describe();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case 2: {
                    String result = this.read(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case 3: {
                    String result = this.apply(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                default:
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /**
     * No-op implementation: every call returns null and asBinder() returns no binder.
     */
    static class Default implements IDeviceControlPlugin {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public String apply(String capability, String payload) throws RemoteException {
            return null;
        }

        @Override
        public String describe() throws RemoteException {
            return null;
        }

        @Override
        public String read(String capability) throws RemoteException {
            return null;
        }
    }

    public abstract String apply(String capability, String payload) throws RemoteException;

    public abstract String describe() throws RemoteException;

    public abstract String read(String capability) throws RemoteException;
}
