// Stand-in for the Samsung Knox SDK (a device SDK that no registry serves): one device-wide
// manager handing out the policy objects below, which keep what is set on them.
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.bluetooth.BluetoothPolicy;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.nfc.NfcPolicy;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.samsung.android.knox.wifi.WifiPolicy;

public class EnterpriseDeviceManager {
    /** The Knox API level this stand-in offers: the lowest one with the Mobile Threat Defense API the callers use. */
    private static final int API_LEVEL = 29;

    private static EnterpriseDeviceManager instance;

    private final Context context;

    private final ApplicationPolicy applicationPolicy;
    private final RestrictionPolicy restrictionPolicy = new RestrictionPolicy();
    private final Firewall firewall = new Firewall();
    private final WifiPolicy wifiPolicy = new WifiPolicy();
    private final BluetoothPolicy bluetoothPolicy = new BluetoothPolicy();
    private final NfcPolicy nfcPolicy = new NfcPolicy();
    private final PhoneRestrictionPolicy phoneRestrictionPolicy = new PhoneRestrictionPolicy();
    private final DeviceSecurityPolicy deviceSecurityPolicy = new DeviceSecurityPolicy();
    private final CertificateProvisioning certificateProvisioning = new CertificateProvisioning();

    private EnterpriseDeviceManager(Context context) {
        this.context = context;
        applicationPolicy = new ApplicationPolicy(context);
    }

    /** One device state per application: a new application (a new run of the program) starts afresh. */
    public static synchronized EnterpriseDeviceManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new EnterpriseDeviceManager(app);
        }
        return instance;
    }

    public static int getAPILevel() {
        return API_LEVEL;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return applicationPolicy;
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return restrictionPolicy;
    }

    public Firewall getFirewall() {
        return firewall;
    }

    public WifiPolicy getWifiPolicy() {
        return wifiPolicy;
    }

    public BluetoothPolicy getBluetoothPolicy() {
        return bluetoothPolicy;
    }

    public NfcPolicy getNfcPolicy() {
        return nfcPolicy;
    }

    public PhoneRestrictionPolicy getPhoneRestrictionPolicy() {
        return phoneRestrictionPolicy;
    }

    public DeviceSecurityPolicy getDeviceSecurityPolicy() {
        return deviceSecurityPolicy;
    }

    public CertificateProvisioning getCertificateProvisioning() {
        return certificateProvisioning;
    }
}
