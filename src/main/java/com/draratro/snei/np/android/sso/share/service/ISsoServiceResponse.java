/*
 * Binder callback interface with a single call, onResponse, which carries two optional Bundles:
 * services and response. Stub.onTransact reads them in that order and passes them to the abstract
 * onResponse. Proxy writes them in the same order and sends them through the remote binder.
 * asInterface returns the local object in the same process and a Proxy otherwise. Each Bundle is
 * preceded by an int flag, 1 when present and 0 when null.
 */
package com.draratro.snei.np.android.sso.share.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISsoServiceResponse extends IInterface {
    abstract class Stub extends Binder implements ISsoServiceResponse {
        /**
         * Must be identical in both processes; enforceInterface rejects any transaction whose
         * token differs from this string.
         */
        private static final String DESCRIPTOR = "com.draratro.snei.np.android.sso.share.service.ISsoServiceResponse";

        /**
         * The only method, so it takes FIRST_CALL_TRANSACTION; Proxy sends this same code.
         */
        static final int TRANSACTION_onResponse = IBinder.FIRST_CALL_TRANSACTION;

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ISsoServiceResponse interface,
         * generating a proxy if needed.
         */
        public static ISsoServiceResponse asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A hit means the callback lives in this process and is called directly, without
            // parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ISsoServiceResponse) {
                return (ISsoServiceResponse) iin;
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
                case TRANSACTION_onResponse:
                    // Checks the token Proxy wrote; a mismatch throws before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    Bundle _arg0;
                    if (data.readInt() != 0) {
                        _arg0 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    Bundle _arg1;
                    // The second flag and Bundle are response, so this read order must stay the
                    // same as the write order in Proxy.
                    if (data.readInt() != 0) {
                        _arg1 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    onResponse(_arg0, _arg1);
                    // The method returns nothing, so the reply holds only the exception status
                    // that Proxy checks.
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ISsoServiceResponse {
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
            public void onResponse(Bundle services, Bundle response) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (services != null) {
                        _data.writeInt(1);
                        services.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (response != null) {
                        _data.writeInt(1);
                        response.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 make this a blocking two-way call, so the caller waits until the
                    // receiver's onResponse has returned.
                    mRemote.transact(TRANSACTION_onResponse, _data, _reply, 0);
                    // Rethrows an exception raised in the receiver's onResponse into this caller.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }
    }

    void onResponse(Bundle services, Bundle response) throws RemoteException;
}
