/*
 * Runs one request to the other profile's listener off the main thread and hands the outcome to a
 * ZiapProfileRequestIF. doInBackground encrypts a JSON request holding the package name, sends it
 * over loopback UDP, waits for one reply, decrypts it and parses a ZiapProfile. onPostExecute then
 * calls onResult, or onException if any step failed.
 */
package com.prinevia.zdetection.afw;

import android.net.TrafficStats;
import android.os.AsyncTask;

import com.prinevia.zlog.ZLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

class ZiapProfileTask extends AsyncTask<Void, Void, Void> {
    private EnterpriseProfileManager manager;
    private ZiapProfileRequestIF request;
    /**
     * Set on both paths; on failure it holds a default profile that is never delivered.
     */
    private ZiapProfile profile;
    private Exception error;

    ZiapProfileTask(EnterpriseProfileManager manager, ZiapProfileRequestIF request) {
        super();
        this.manager = manager;
        this.request = request;
    }

    private void log(String message, Object... args) {
        ZLog.i("ZiapProfileTask :" + message, args);
    }

    private JSONObject buildRequest() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("package", manager.getPackageName());
        return json;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        log("\tdoInBackground()");
        manager.getSocketKeys();
        DatagramSocket datagramSocket = null;
        try {
            TrafficStats.setThreadStatsTag(0x2712); // 10002

            InetAddress loopbackAddress = InetAddress.getByName("127.0.0.1");

            datagramSocket = new DatagramSocket();
            // Receive waits at most 750 ms, so a silent or absent peer ends in a timeout
            // exception.
            datagramSocket.setSoTimeout(750);

            JSONObject json = buildRequest();

            log("\tJSON request: " + json.toString());
            String encrypted = manager.encrypt(json.toString(), manager.getSocketKeys());
            if (encrypted == null) {
                throw new IllegalStateException("Could not encrypt request");
            }
            byte[] buf = encrypted.getBytes();
            // Personal sends to 12222, where the work listener is, and any other profile to 12223,
            // the personal listener.
            DatagramPacket send = new DatagramPacket(buf, buf.length, loopbackAddress, manager.isPersonalProfile() ? 12222 : 12223);
            datagramSocket.send(send);

            buf = new byte[4096];
            DatagramPacket recv = new DatagramPacket(buf, buf.length);
            datagramSocket.receive(recv);
            String payload = new String(recv.getData(), 0, recv.getLength());
            log("\tRead Response: " + payload);

            payload = manager.decrypt(payload, manager.getSocketKeys());
            if (payload == null) {
                throw new IllegalStateException("Could not decrypt response");
            }

            json = new JSONObject(payload);
            profile = ZiapProfile.fromJson(json);
        } catch (Exception e) {
            // Any failure, whether timeout, crypto or JSON, is kept in error for onPostExecute.
            log("\t\tIOException: " + e);
            // Create a default profile
            profile = ZiapProfile.fromJson(new JSONObject());
            error = e;
        } finally {
            // Closed on every path, since each request opens a fresh socket.
            if (datagramSocket != null) {
                datagramSocket.close();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Runs on the main thread; with a null request the outcome is dropped.
        if (request != null) {
            if (error != null) {
                request.onException(error);
            } else {
                request.onResult(profile);
            }
        }
    }
}
