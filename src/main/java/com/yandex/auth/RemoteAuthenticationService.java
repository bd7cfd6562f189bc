/*
 * Binder interface for remote authentication in the standard Android stub-and-proxy form. Callers
 * get an implementation through Stub.asInterface, which returns the local object when it lives in
 * the same process and otherwise wraps the remote binder in Proxy. Proxy writes the interface
 * token and arguments into a parcel and sends them under a transaction code. Stub.onTransact
 * checks the token, reads the arguments back in the same order and calls the matching abstract
 * method on the implementing subclass. Both sides share the descriptor string and the three
 * transaction codes, which must stay in step.
 */
package com.yandex.auth;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface RemoteAuthenticationService extends IInterface {

    /**
     * Starts a social sign-in for the given host; the callback crosses processes as a binder and
     * may be null.
     */
    public abstract void startSocialAuth(
            java.lang.String host,
            com.yandex.auth.social.IRemoteSocialAuthentication callback
    ) throws android.os.RemoteException;

    public abstract void reportResult(
            java.lang.String name, java.lang.String token)
            throws android.os.RemoteException;

    public abstract void reportError(
            java.lang.String name, java.lang.String errorCode)
            throws android.os.RemoteException;

    public static abstract class Stub extends android.os.Binder
            implements RemoteAuthenticationService {

        /**
         * Proxy writes this interface token and Stub checks it, and the local lookup in
         * asInterface keys on it too, so both sides must use the same string.
         */
        private static final java.lang.String DESCRIPTOR =
                "com.yandex.auth.IRemoteAuthenticationService";
        /**
         * The codes run on from FIRST_CALL_TRANSACTION, so adding or reordering methods changes
         * the numbering for client and server together.
         */
        static final int TRANSACTION_startSocialAuth = (android.os.IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_reportResult = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_reportError = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);

        public Stub() {
            // Registering the descriptor is what makes queryLocalInterface return this object,
            // which lets asInterface skip parcelling for in-process callers.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an
         * com.yandex.auth.IRemoteAuthenticationService interface,
         * generating a proxy if needed.
         */
        public static com.yandex.auth.RemoteAuthenticationService asInterface(
                android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A non-null result of the right type means the binder lives in this process and can
            // be called directly.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.yandex.auth.RemoteAuthenticationService))) {
                return ((com.yandex.auth.RemoteAuthenticationService) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
                int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers the framework's descriptor query without calling the implementation.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_startSocialAuth:
                    // Throws if the caller's token differs from the descriptor, so parcels meant
                    // for another interface are rejected.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String host = data.readString();
                    android.os.IBinder callbackBinder = data.readStrongBinder();
                    com.yandex.auth.social.IRemoteSocialAuthentication callback;
                    // A null binder from readStrongBinder becomes a null callback rather than a
                    // proxy.
                    if (callbackBinder == null) {
                        callback = null;
                    } else {
                        // Use the local object if present, otherwise wrap the remote binder
                        android.os.IInterface callbackInterface = callbackBinder.queryLocalInterface(
                                "com.yandex.auth.social.IRemoteSocialAuthentication");
                        callback = callbackInterface != null
                                && callbackInterface instanceof com.yandex.auth.social.IRemoteSocialAuthentication
                                ? (com.yandex.auth.social.IRemoteSocialAuthentication) callbackInterface
                                : new com.yandex.auth.social.IRemoteSocialAuthentication.Stub.Proxy(callbackBinder);
                    }
                    startSocialAuth(host, callback);
                    // Writes the success header that Proxy's readException reads before returning.
                    reply.writeNoException();
                    return true;

                case TRANSACTION_reportResult:
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String name = data.readString();
                    java.lang.String token = data.readString();
                    reportResult(name, token);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_reportError:
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String accountName = data.readString();
                    java.lang.String errorCode = data.readString();
                    reportError(accountName, errorCode);
                    reply.writeNoException();
                    return true;
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side implementation that forwards each call to the binder held in mRemote.
         */
        static final class Proxy implements RemoteAuthenticationService {

            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public final android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public final void startSocialAuth(
                    java.lang.String host,
                    com.yandex.auth.social.IRemoteSocialAuthentication callback
            ) throws android.os.RemoteException {
                // Both parcels come from the platform pool and go back to it in the finally block,
                // even if transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(host);
                    // The callback travels as its binder so the server side can call into this
                    // process; a null callback is sent as a null binder.
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    // Flags 0 makes this a blocking two-way call that waits for the reply parcel.
                    mRemote.transact(TRANSACTION_startSocialAuth, _data, _reply, 0);
                    // Reads the reply header and rethrows here any exception the server side
                    // recorded.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void reportResult(
                    java.lang.String name, java.lang.String token)
                    throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    // The token and the argument order must match what onTransact reads for
                    // TRANSACTION_reportResult: name first, then token.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    _data.writeString(token);
                    mRemote.transact(TRANSACTION_reportResult, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void reportError(
                    java.lang.String name, java.lang.String errorCode)
                    throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    // Same layout as reportResult, but sent under TRANSACTION_reportError with the
                    // error code as the second string.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    _data.writeString(errorCode);
                    mRemote.transact(TRANSACTION_reportError, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
