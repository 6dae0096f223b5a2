// Stand-in for the Samsung Knox SDK (a device SDK that no registry serves): the interface through
// which the Knox network analytics framework hands flow records and profile changes to the app's
// bound service. Stub is the local binder the service returns.
package com.samsung.android.knox.net.nap.serviceprovider;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface INetworkAnalyticsService extends IInterface {
    void onDataAvailable(String profileName, List<String> records) throws RemoteException;

    int onDeactivateProfile(String profileName, int userId) throws RemoteException;

    int onActivateProfile(String profileName, int userId, String profileData) throws RemoteException;

    abstract class Stub extends Binder implements INetworkAnalyticsService {
        private static final String DESCRIPTOR = "com.samsung.android.knox.net.nap.serviceprovider.INetworkAnalyticsService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
