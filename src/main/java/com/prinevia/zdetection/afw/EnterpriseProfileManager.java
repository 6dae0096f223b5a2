/*
 * Lets the same app running in the personal and the work profile of one device exchange state over
 * UDP on the loopback interface. The constructor reads the user handle and the profile list and,
 * when any profile is listed, starts a thread that listens on a port chosen by profile. Each
 * datagram is decrypted with the socket keys and parsed as JSON. If its package matches, the
 * thread answers the sender with an encrypted ZiapProfile snapshot. requestProfile queries the
 * other side through ZiapProfileTask, which reuses getPackageName, getSocketKeys, encrypt and
 * decrypt from here, and stop ends the listener.
 */
package com.prinevia.zdetection.afw;

import android.content.Context;
import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.net.TrafficStatsCompat;

import com.prinevia.zdetection.apisecurity.ApiSecurity;
import com.prinevia.zips.ZIAPInterface;
import com.prinevia.zlog.ZLog;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterpriseProfileManager {

    /**
     * User id stored by the constructor; it also picks the PERSONAL or WORK label in log, which
     * shows PERSONAL until it is assigned, including for getUserHandle's own log lines.
     */
    private int myHandle;
    /**
     * Profiles listed by UserManager: 0 below Lollipop, where none are read, and more than 1 makes
     * isAfwConfigured true.
     */
    private int profileCount;
    private String packageName;
    /**
     * Built lazily by getSocketKeys and left null while creation fails, so every later call
     * retries.
     */
    private ApiSecurity.SocketKeys socketKeys;
    private Context context;

    /**
     * -1 marks the id as not read yet, for getUserHandle's cache.
     */
    private int userId = -1;

    /**
     * Volatile because the listener thread creates it while stop closes it from another thread;
     * closing it is what unblocks a waiting receive.
     */
    volatile DatagramSocket socket;
    /**
     * Checked by the loop once per datagram; clearing it alone does not wake a blocked receive.
     */
    private volatile boolean listening = false;
    private Thread listenThread = null;

    public EnterpriseProfileManager(Context context, String packageName) {
        this.profileCount = 1;
        this.context = context;
        List<UserHandle> profiles = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Profiles only added in Lollipop
            UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
            if (um != null) {
                profiles.addAll(um.getUserProfiles());
            }
        }
        myHandle = getUserHandle();
        // A device with only the personal profile gives 1 and still starts a listener, while
        // pre-Lollipop gives 0 and skips it.
        profileCount = profiles.size();
        log("EnterpriseProfileManager():");
        log("\tmyHandle=" + myHandle);
        log("\tprofiles=" + profileCount);
        log("\tpackageName=" + packageName);
        this.packageName = packageName;
        // A null or empty argument falls back to the app's own package, the same value ZiapProfile
        // reports.
        if (TextUtils.isEmpty(this.packageName)) {
            log("\tdefaulting to package name... ");
            this.packageName = context.getPackageName();
        }
        if (profileCount > 0) {
            startListening();
        }
    }

    private String getWorkKeyName() {
        return ZIAPInterface.getKeyMaterial("WorkManager");
    }

    /**
     * Reads UserHandle's hidden mHandle field by reflection and caches it in userId. The cache is
     * set to 0 before the attempt, so any failure, such as the field being absent, leaves 0 for
     * good and the process counts as the personal profile.
     */
    private int getUserHandle() {
        if (userId == -1) {
            userId = 0;
            // Read the user id from UserHandle's hidden mHandle field
            try {
                UserHandle uh = android.os.Process.myUserHandle();
                Field f = uh.getClass().getDeclaredField("mHandle");
                f.setAccessible(true);
                userId = f.getInt(uh);
                log("\tUser handle: " + uh);
            } catch (Exception e) {
                log("\tException: " + e);
            }
        }
        return userId;
    }

    /**
     * Main listener function
     */
    private void startListening() {
        log("\tstarting listen thread");
        listening = true;
        // Only one thread is ever created, because listenThread is never reset, not even by stop.
        if (listenThread == null) {
            listenThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    int listenPort;
                    log("\tlistenHandler:run()");

                    // Builds the keys before the socket opens; the loop fetches them again per
                    // message, which retries if this attempt failed.
                    getSocketKeys();

                    try {
                        // Work listens on 12222 and every other profile on 12223; ZiapProfileTask
                        // sends from personal to 12222 and otherwise to 12223, so each side
                        // reaches the other's listener.
                        if (isWorkProfile()) {
                            listenPort = 12222;
                        } else {
                            listenPort = 12223;
                        }
                        log("Listening on: " + listenPort);
                        socket = new DatagramSocket(listenPort);
                        TrafficStatsCompat.tagDatagramSocket(socket);
                        byte[] buffer = new byte[4096];
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

                        while (listening) {
                            // Restores the full 4096-byte buffer and length, since answering a
                            // request replaces the packet's data with the shorter reply.
                            packet.setData(buffer);
                            // Blocks until a datagram arrives and records the sender's address and
                            // port; bytes past 4096 are dropped.
                            socket.receive(packet);
                            String readStr = new String(packet.getData(), 0, packet.getLength());
                            if (TextUtils.isEmpty(readStr)) {
                                log("\tRead empty string.");
                                continue;
                            }

                            try {
                                readStr = decrypt(readStr, getSocketKeys());
                                if (readStr == null) {
                                    log("\tCould not decrypt message.");
                                    continue;
                                }
                                JSONObject json = new JSONObject(readStr);
                                log("read:" + readStr);

                                // A request naming another package gets no reply, so the requester
                                // waits out its receive timeout.
                                if (TextUtils.equals(json.getString("package"), packageName)) {
                                    ZiapProfile response = new ZiapProfile(context);
                                    log("\tWriting response");
                                    String encrypted = encrypt(response.toJson().toString(), getSocketKeys());
                                    if (encrypted == null) {
                                        log("\tCould not encrypt response.");
                                        continue;
                                    }
                                    packet.setData(encrypted.getBytes());
                                    // Goes to the address and port that receive recorded, so the
                                    // reply reaches the requesting socket.
                                    socket.send(packet);
                                }
                            } catch (JSONException e) {
                                // Bad JSON or a missing package key only skips this datagram; any
                                // other exception, including the one raised when stop closes the
                                // socket, reaches the outer catch and ends the thread.
                                log("\tException in read(): " + e);
                            }
                        }
                    } catch (Exception e) {
                        log("\tException in listen(): " + e);
                    } finally {
                        DatagramSocket s = socket;
                        if (s != null) {
                            s.close();
                        }
                    }
                    log("\tNot listening...");
                }
            });
            listenThread.start();
        }
    }

    /**
     * True only for more than one profile, e.g. 2 when a work profile exists beside the personal
     * one.
     */
    public boolean isAfwConfigured() {
        log("isAfwConfigured(): " + (profileCount > 1));
        return (profileCount > 1);
    }

    public boolean isPersonalProfile() {
        return (getUserHandle() == 0);
    }

    public boolean isWorkProfile() {
        return (getUserHandle() > 0);
    }

    public String getPackageName() {
        return packageName;
    }

    ApiSecurity.SocketKeys getSocketKeys() {
        if (socketKeys == null) {
            log("getSocketKeys(): " + packageName);
            try {
                // Key inputs are the material from getWorkKeyName and the Base64 bytes of
                // packageName.
                socketKeys = ApiSecurity.createSocketKeys(getWorkKeyName(), Base64.encode(packageName.getBytes(), Base64.DEFAULT));
            } catch (Exception e) {
                log("\tException with keys: " + e);
            }
        }
        return socketKeys;
    }

    private void log(String message, Object... args) {
        ZLog.i("EnterpriseProfileManager(" + (myHandle == 0 ? "PERSONAL" : "WORK")+ "):" + message, args);
    }

    /**
     * Returns null instead of throwing on encoding or crypto failure; every caller here checks for
     * null.
     */
    String encrypt(String payload, ApiSecurity.SocketKeys keys) {
        try {
            return ApiSecurity.encrypt(payload, keys).toString();
        } catch (UnsupportedEncodingException | GeneralSecurityException e) {
            log("\tException in encrypt(): " + e);
        }
        return null;
    }

    /**
     * Returns at once; the profile or exception reaches the callback later through
     * ZiapProfileTask.
     */
    public void requestProfile(ZiapProfileRequestIF request) {
        ZiapProfileTask zpf = new ZiapProfileTask(this, request);
        zpf.execute();
    }

    public void stop() {
        // Clear the flag first, then close the socket so a blocked receive throws and the thread
        // leaves its loop.
        listening = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                // Nothing to do.
            }
        }
        if (listenThread != null) {
            listenThread.interrupt();
        }
    }

    /**
     * Also catches IllegalArgumentException, so a payload that raises it yields null and the
     * listener moves on to the next datagram.
     */
    String decrypt(String payload, ApiSecurity.SocketKeys keys) {
        try {
            return ApiSecurity.decrypt(new ApiSecurity.EncryptedMessage(payload), keys);
        } catch (UnsupportedEncodingException | GeneralSecurityException | IllegalArgumentException e) {
            log("\tException in decrypt(): " + e);
        }
        return null;
    }
}
