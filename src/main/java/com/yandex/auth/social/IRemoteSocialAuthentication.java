/*
 * Binder interface for asking another process whether it can run a social authentication for a
 * code, and for starting that authentication. Proxy packs each call into a Parcel, transacts with
 * the remote binder and reads the reply. Stub does the reverse in onTransact, dispatching on the
 * transaction code to its own implementation. Both sides must agree on the descriptor and the two
 * transaction codes.
 */
package com.yandex.auth.social;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteSocialAuthentication extends IInterface {
	public static abstract class Stub extends Binder implements IRemoteSocialAuthentication {
                
	    // Construct the stub and attach it to the interface.
	    public Stub() {
	        this.attachInterface(this, descriptor);
	    }
		
        public static final class Proxy implements IRemoteSocialAuthentication {
            private IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return remote;
            }

            @Override
            public final boolean canAuthenticate(String token) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean canAuthenticate = false;
                try {
                    // The descriptor written first is what the receiving Stub's enforceInterface
                    // checks, so a call meant for another interface is refused.
                    data.writeInterfaceToken(descriptor);
                    data.writeString(token);
                    remote.transact(TRANSACTION_canAuthenticate, data, reply, 0);
                    // readException rethrows any exception the remote side wrote; otherwise the
                    // reply holds one int, where non-zero means true.
                    reply.readException();
                    canAuthenticate = reply.readInt() != 0;
                } finally {
                    // Both parcels come from the shared pool and are recycled even when transact
                    // or readException throws.
                    reply.recycle();
                    data.recycle();
                }
                
                return canAuthenticate;
            }

            @Override
            public final void authenticate(String token) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(descriptor);
                    data.writeString(token);
                    remote.transact(TRANSACTION_authenticate, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

		@Override
		public IBinder asBinder() {
			return this; 
		}


		/**
		 * Proxy and Stub read these same constants, so the two calls must be numbered identically
		 * on both ends of the binder.
		 */
		static final int TRANSACTION_canAuthenticate = (FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_authenticate = (FIRST_CALL_TRANSACTION + 1);

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case TRANSACTION_canAuthenticate:
				data.enforceInterface(descriptor);
				boolean canAuthenticate = this.canAuthenticate(data.readString());
				reply.writeNoException();
				reply.writeInt(canAuthenticate ? 1 : 0);
				return true;

			case TRANSACTION_authenticate:
				data.enforceInterface(descriptor);
				this.authenticate(data.readString());
				reply.writeNoException();
				return true;
				
			// INTERFACE_TRANSACTION answers a descriptor query; any other unknown code falls
			// through to Binder's default handling.
			case INTERFACE_TRANSACTION:
			    reply.writeString(descriptor);
			    return true;
			}
			
			return super.onTransact(code, data, reply, flags);
		}
	}
	
	final static String descriptor = "com.yandex.auth.social.IRemoteSocialAuthentication";

	boolean canAuthenticate(String token) throws RemoteException;
	
	void authenticate(String token) throws RemoteException;
}
