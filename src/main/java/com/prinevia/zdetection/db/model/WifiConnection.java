/*
 * Holds one Wi-Fi network record (BSSID, SSID, gateway, two DNS servers, connect and disconnect
 * times and an attack flag) and switches its text fields between plain and encrypted form in
 * place. The isEncrypted flag records which form the fields are in. The no-argument constructor
 * marks the object encrypted, and the five-argument one builds a plain record. encrypt() and
 * decrypt() act only when the flag is in the opposite state, so repeated calls do nothing. The
 * BSSID uses aes_encrypt with passphrase and salt plus Base64, while the other fields use
 * ZIAPAndroidInterface.encrypt/decrypt with the passphrase alone.
 */
package com.prinevia.zdetection.db.model;

import android.text.TextUtils;
import android.util.Base64;

import com.prinevia.zdetection.WifiHelper;
import com.prinevia.zips.ZIAPAndroidInterface;
import com.prinevia.zlog.ZLog;

public class WifiConnection {
    public Long _id;

    public String bssid;
    public String ssid;
    public String gw;      // gateway
    /**
     * Set to the current wall-clock time in milliseconds by the five-argument constructor.
     */
    public long   connectTime;
    public long   disconnectTime;

    public String dns1;
    public String dns2;

    public boolean wasAttacked;

    private final String passphrase = "znetworkkey"; // 11
    private final String salt = "/Xe*>$m*|}({5+V";

    /**
     * Guards encrypt() and decrypt(); true whenever the fields are expected to hold ciphertext.
     */
    private boolean isEncrypted = true;

    public WifiConnection() {
        isEncrypted = true;
    }

    public void decrypt() {
        if (isEncrypted) {
            // The flag is cleared before any field is converted, so an exception partway through
            // leaves the object marked plain with some fields still encrypted.
            isEncrypted = false;
            info("decrypt()");

            if (!TextUtils.isEmpty(bssid)) {
                // The stored BSSID is Base64 text, so it is decoded to raw bytes before
                // aes_decrypt gets them.
                byte[] rowdBytes = Base64.decode(bssid, Base64.DEFAULT);

                byte[] descryptBssid =  ZIAPAndroidInterface.aes_decrypt(passphrase.getBytes(),
                        passphrase.getBytes().length,
                        salt.getBytes(),
                        rowdBytes,
                        rowdBytes.length);

                bssid = new String(descryptBssid);
            }
            // Null or empty fields are skipped and keep their value in both directions.
            if (!TextUtils.isEmpty(ssid)) {
                ssid    = new String(ZIAPAndroidInterface.decrypt(ssid.getBytes(), passphrase));
            }
            if (!TextUtils.isEmpty(gw)) {
                gw      = new String(ZIAPAndroidInterface.decrypt(gw.getBytes(), passphrase));
            }
            if (!TextUtils.isEmpty(dns1)) {
                dns1    = new String(ZIAPAndroidInterface.decrypt(dns1.getBytes(), passphrase));
            }
            if (!TextUtils.isEmpty(dns2)) {
                dns2    = new String(ZIAPAndroidInterface.decrypt(dns2.getBytes(), passphrase));
            }
        }
    }

    public void encrypt() {
        if (!isEncrypted) {
            info("encrypt()");
            // Mirrors decrypt(): the flag flips first, then each non-empty field is converted.
            isEncrypted = true;

            if (!TextUtils.isEmpty(bssid)) {
                byte[] encryptBssid =  ZIAPAndroidInterface.aes_encrypt(passphrase.getBytes(),
                        passphrase.getBytes().length,
                        salt.getBytes(),
                        bssid.getBytes(),
                        bssid.length());
                // Base64.DEFAULT wraps lines and ends with a newline, so the stored BSSID text
                // carries that newline; decrypt() decodes it with the same flag.
                bssid = new String(Base64.encode(encryptBssid, Base64.DEFAULT));
            }

            if (!TextUtils.isEmpty(ssid)) {
                ssid = ZIAPAndroidInterface.encrypt(ssid.getBytes(), passphrase);
            }
            if (!TextUtils.isEmpty(gw)) {
                gw = ZIAPAndroidInterface.encrypt(gw.getBytes(), passphrase);
            }
            if (!TextUtils.isEmpty(dns1)) {
                dns1 = ZIAPAndroidInterface.encrypt(dns1.getBytes(), passphrase);
            }
            if (!TextUtils.isEmpty(dns2)) {
                dns2 = ZIAPAndroidInterface.encrypt(dns2.getBytes(), passphrase);
            }
        }
    }

    /**
     * Gives the BSSID in its encrypted form without changing the object: the stored value if
     * already encrypted, otherwise a fresh aes_encrypt plus Base64, the same steps as encrypt(). A
     * null or empty plain BSSID is returned unchanged.
     */
    public String getEncryptedBssid(){
        if(isEncrypted){
            return bssid;
        }

        if (!TextUtils.isEmpty(bssid)) {


            byte[] encryptBssid =  ZIAPAndroidInterface.aes_encrypt(passphrase.getBytes(),
                                                                    passphrase.getBytes().length,
                                                                    salt.getBytes(),
                                                                    bssid.getBytes(),
                                                                    bssid.length());

            return new String(Base64.encode(encryptBssid, Base64.DEFAULT));

        }


        return bssid;
    }


    protected void info(String msg) {
        ZLog.i(WifiConnection.class.getSimpleName() + ": " + msg);
    }

    /**
     * Prints the fields in whatever form they currently hold, ciphertext included.
     */
    @Override
    public String toString() {
        return WifiConnection.class.getSimpleName()
                + " isEncrypted="
                + Boolean.valueOf(isEncrypted)
                + "["
                + bssid + "," + ssid + "," + gw + "," + dns1 + "," + dns2
                + "]";
    }

    public WifiConnection(
            String bssid,
            String ssid,
            String gw,
            String dns1,
            String dns2
    ) {
        // The BSSID comes from WifiHelper.convertToSafeBSSID given the raw BSSID and gateway; an
        // empty SSID then falls back to that converted value, not the raw one.
        this.bssid = WifiHelper.convertToSafeBSSID(bssid, gw);
        this.ssid = TextUtils.isEmpty(ssid) ? this.bssid : ssid;

        this.gw = gw;
        disconnectTime = 0;
        connectTime = System.currentTimeMillis();

        this.dns1 = dns1;
        this.dns2 = dns2;
        isEncrypted = false; // not encrypted.
    }
}
