// Stand-in for the Samsung Knox SDK (a device SDK that no registry serves): the interface through
// which the Knox VPN framework drives a vendor VPN app's bound service. Stub is the local binder
// the service returns.
package com.samsung.android.knox.net.vpn.serviceprovider;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.samsung.android.knox.keystore.CertificateInfo;

import java.util.List;

public interface IKnoxVpnService extends IInterface {
    int createConnection(String profileJson) throws RemoteException;

    int removeConnection(String profileName) throws RemoteException;

    List<String> getAllConnections() throws RemoteException;

    String getConnection(String profileName) throws RemoteException;

    boolean setUserCertificate(String certAlias, byte[] data, String password) throws RemoteException;

    boolean setCACertificate(String certAlias, byte[] data) throws RemoteException;

    CertificateInfo getUserCertificate(String certAlias) throws RemoteException;

    CertificateInfo getCACertificate(String certAlias) throws RemoteException;

    int startConnection(String profileName) throws RemoteException;

    int stopConnection(String profileName) throws RemoteException;

    int getState(String profileName) throws RemoteException;

    String getErrorString(String profileName) throws RemoteException;

    int setVpnModeOfOperation(String profileName, int mode) throws RemoteException;

    int getVpnModeOfOperation(String profileName) throws RemoteException;

    boolean setServerCertValidationUserAcceptanceCriteria(String profileName, boolean userAcceptance,
            List certInfoList, int saveDurationSeconds) throws RemoteException;

    boolean setAutoRetryOnConnectionError(String profileName, boolean retry) throws RemoteException;

    abstract class Stub extends Binder implements IKnoxVpnService {
        private static final String DESCRIPTOR = "com.samsung.android.knox.net.vpn.serviceprovider.IKnoxVpnService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
