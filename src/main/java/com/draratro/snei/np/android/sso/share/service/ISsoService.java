/*
 * Defines a Binder IPC interface with two calls, invoke and cancel, which each take one optional
 * Bundle. Stub is the receiving side: onTransact reads the incoming Parcel and hands it to the
 * abstract invoke or cancel that a subclass implements. Proxy is the calling side: it writes the
 * arguments into a Parcel and sends them through the remote binder. asInterface chooses between
 * the two, returning the local object when the binder lives in the same process and a Proxy
 * otherwise. Both sides must keep the same layout: interface token, then an int flag (1 present, 0
 * null), then the Bundle contents.
 */
package com.draratro.snei.np.android.sso.share.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ISsoService extends IInterface {
    abstract class Stub extends Binder implements ISsoService {
        /**
         * Written by writeInterfaceToken and checked by enforceInterface, so both processes must
         * use exactly this string or every call is rejected.
         */
        private static final String DESCRIPTOR = "com.draratro.snei.np.android.sso.share.service.ISsoService";

        /**
         * Transaction codes identify the method on the wire, so Stub and Proxy must agree: invoke
         * is FIRST_CALL_TRANSACTION and cancel is one above it.
         */
        static final int TRANSACTION_invoke = IBinder.FIRST_CALL_TRANSACTION;

        static final int TRANSACTION_cancel = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registering the descriptor is what lets queryLocalInterface find this object when
            // the caller is in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ISsoService interface, generating a
         * proxy if needed.
         */
        public static ISsoService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A non-null result means the binder is local, so calls go straight to the object with
            // no parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ISsoService) {
                return (ISsoService) iin;
            }
            // Any other binder belongs to another process and is wrapped so that calls become
            // transactions.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the standard descriptor query that Binder sends to check which interface
                // a binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_invoke:
                    data.enforceInterface(DESCRIPTOR);
                    Bundle _arg0;
                    // The int flag written by Proxy tells a null Bundle from a present one;
                    // without it the Bundle read would consume the wrong bytes.
                    if (data.readInt() != 0) {
                        _arg0 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    Bundle _result = invoke(_arg0);
                    // Must come before the result, because Proxy calls readException before it
                    // reads the flag and Bundle.
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE marks the Bundle as a return value rather
                        // than an argument.
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;

                case TRANSACTION_cancel:
                    data.enforceInterface(DESCRIPTOR);
                    Bundle _arg0_1;
                    if (data.readInt() != 0) {
                        _arg0_1 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg0_1 = null;
                    }
                    boolean _result_1 = cancel(_arg0_1);
                    reply.writeNoException();
                    // The boolean travels as an int, 1 for true and 0 for false, and Proxy reads
                    // any nonzero value as true.
                    reply.writeInt(_result_1 ? 1 : 0);
                    return true;

            }
            // Unknown codes fall back to Binder, which handles its own system transactions.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ISsoService {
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
            public Bundle invoke(Bundle parameters) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Bundle _result;
                try {
                    // The token has to be written first because the receiver's enforceInterface
                    // reads it before anything else.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (parameters != null) {
                        _data.writeInt(1);
                        parameters.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 make a two-way call that blocks until the other side has written its
                    // reply.
                    mRemote.transact(TRANSACTION_invoke, _data, _reply, 0);
                    // Rethrows an exception the service recorded in the reply, so a failure there
                    // reaches this caller.
                    _reply.readException();
                    if (0 != _reply.readInt()) {
                        _result = Bundle.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    // Both Parcels are recycled in finally so that they go back to the pool even
                    // when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean cancel(Bundle parameters) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (parameters != null) {
                        _data.writeInt(1);
                        parameters.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_cancel, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

        }
    }

    Bundle invoke(Bundle parameters) throws RemoteException;

    boolean cancel(Bundle parameters) throws RemoteException;
}
