/*
 * Binder interface for a VPN configuration service with two calls: reading the current
 * configuration state as a string and applying a new configuration string. Stub is the
 * service-side base class that unpacks incoming transactions and dispatches them to the
 * implementer. asInterface hands clients either the local Stub or a Proxy that packs each call
 * into a Parcel and sends it through the binder. Both sides tag every call with the same
 * descriptor, and transaction codes 1 and 2 must match between Proxy and onTransact.
 */
package com.elrero.centaur.android.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IVPNConfigService extends IInterface {
  String getConfigState() throws RemoteException;
  void applyConfig(String config) throws RemoteException;
  abstract class Stub extends Binder implements IVPNConfigService {
      public static IVPNConfigService asInterface(IBinder binder) {
      if (binder == null)
        return null;
      IInterface iin = binder.queryLocalInterface("com.elrero.centaur.android.aidl.IVPNConfigService");
      // In the same process, queryLocalInterface returns the object registered by attachInterface
      // in the Stub constructor, so calls skip parceling; otherwise a Proxy wraps the remote
      // binder.
      if (iin != null && iin instanceof IVPNConfigService)
        return (IVPNConfigService)iin;
      return new Proxy(binder);
    }
    
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      String config;
      switch (code) {
        // INTERFACE_TRANSACTION
        case 1598968902:
          reply.writeString("com.elrero.centaur.android.aidl.IVPNConfigService");
          return true;
        case 2:
          // enforceInterface checks the token that the Proxy wrote with writeInterfaceToken before
          // any argument is read.
          data.enforceInterface("com.elrero.centaur.android.aidl.IVPNConfigService");
          config = data.readString();
          applyConfig(config);
          reply.writeNoException();
          return true;
        case 1:
          // Code 1 (getConfigState) leaves the switch and is handled after it.
          break;
        default:
          return super.onTransact(code, data, reply, flags);
      } 
      data.enforceInterface("com.elrero.centaur.android.aidl.IVPNConfigService");
      config = getConfigState();
      reply.writeNoException();
      // The exception status is written before the result, so Proxy's readException consumes it
      // first.
      reply.writeString(config);
      return true;
    }
    
    private static class Proxy implements IVPNConfigService {
      public static IVPNConfigService sDefaultImpl;

      private IBinder mRemote;
      
      Proxy(IBinder remote) {
        this.mRemote = remote;
      }
      
      public IBinder asBinder() {
        return this.mRemote;
      }
      
      public String getConfigState() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.elrero.centaur.android.aidl.IVPNConfigService");
          boolean handled = this.mRemote.transact(1, data, reply, 0);
          // If the remote side did not handle the code and a default implementation was
          // registered, the call is answered locally instead.
          if (!handled && Stub.getDefaultImpl() != null)
            return Stub.getDefaultImpl().getConfigState(); 
          reply.readException();
          return reply.readString();
        } finally {
          // Both parcels come from a pool and are recycled in finally, even when the transaction
          // throws.
          reply.recycle();
          data.recycle();
        } 
      }
      
      public void applyConfig(String config) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.elrero.centaur.android.aidl.IVPNConfigService");
          data.writeString(config);
          boolean handled = this.mRemote.transact(2, data, reply, 0);
          if (!handled && Stub.getDefaultImpl() != null) {
            Stub.getDefaultImpl().applyConfig(config);
            return;
          } 
          reply.readException();
          return;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public String getInterfaceDescriptor() {
        return "com.elrero.centaur.android.aidl.IVPNConfigService";
      }
    }
    
    private static final String DESCRIPTOR = "com.elrero.centaur.android.aidl.IVPNConfigService";
    
    static final int TRANSACTION_getConfigState = 1;
    
    static final int TRANSACTION_applyConfig = 2;
    
    public static boolean setDefaultImpl(IVPNConfigService impl) {
      // Only the first non-null implementation is kept; later calls return false.
      if (Proxy.sDefaultImpl == null && impl != null) {
        Proxy.sDefaultImpl = impl;
        return true;
      } 
      return false;
    }
    
    public static IVPNConfigService getDefaultImpl() {
      return Proxy.sDefaultImpl;
    }
    
    public Stub() {
      attachInterface(this, "com.elrero.centaur.android.aidl.IVPNConfigService");
    }
    
    public IBinder asBinder() {
      return this;
    }
  }
  
  /**
   * A no-op implementation: it has no binder and answers getConfigState with null.
   */
  class Default implements IVPNConfigService {
    public IBinder asBinder() {
      return null;
    }
    
    public String getConfigState() throws RemoteException {
      return null;
    }
    
    public void applyConfig(String config) throws RemoteException {}
  }
}
