package com.prinevia.dangerzone;

import android.net.TrafficStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneLocation;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZonePoint;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneRequestListener;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneRequestListener.DZ_REQUEST_TYPE;
import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.prinevia.zdetection.internal.DetectionLoginManager;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZDetectionUrls;
import com.prinevia.zlog.ZLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * One query of the DangerZone service (base URL STAT_DANGERZONE_URL): the access point in use
 * (GET wifi?ssid=&bssid=), the points in a region (GET region?ul_lat=&ul_lng=&lr_lat=&lr_lng=) or
 * the points near a location (GET near?lat=&lng=), each with filter=normal|high|paranoid. The
 * answer is a JSON array of points {ssid, bssid, capabilities, id, lat, lng, open,
 * markedDangerous, inScanList, details: [{count, timestamp, deviceId, threatType}]}. The listener
 * gets the points on the main thread, or onRequestError.
 */
public class DangerZoneRequest extends AsyncTask<Void, Void, List<DangerZonePoint>> {

    private final DZ_REQUEST_TYPE type;
    private final DangerZoneFilterMode filterMode;
    private final DangerZoneRequestListener listener;
    private String ssid;
    private String bssid;
    private DangerZoneLocation upperLeft;
    private DangerZoneLocation lowerRight;
    private double latitude;
    private double longitude;

    public DangerZoneRequest(DZ_REQUEST_TYPE type, DangerZoneFilterMode filterMode, DangerZoneRequestListener listener) {
        this.type = type;
        this.filterMode = filterMode;
        this.listener = listener;
    }

    private static void log(String s) {
        ZLog.i("DangerZoneRequest: " + s);
    }

    public void setBssid(String ssid, String bssid) {
        this.ssid = ssid;
        this.bssid = bssid;
    }

    public void setRegion(DangerZoneLocation upperLeft, DangerZoneLocation lowerRight) {
        this.upperLeft = upperLeft;
        this.lowerRight = lowerRight;
    }

    public void setLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    private String buildUrl(String base) {
        Uri.Builder builder = Uri.parse(base).buildUpon();
        if (type == DZ_REQUEST_TYPE.CURRENT) {
            builder.appendEncodedPath("wifi").appendQueryParameter("ssid", ssid).appendQueryParameter("bssid", bssid);
        } else if (type == DZ_REQUEST_TYPE.REGION) {
            builder.appendEncodedPath("region")
                    .appendQueryParameter("ul_lat", String.valueOf(upperLeft.getLatitude()))
                    .appendQueryParameter("ul_lng", String.valueOf(upperLeft.getLongitude()))
                    .appendQueryParameter("lr_lat", String.valueOf(lowerRight.getLatitude()))
                    .appendQueryParameter("lr_lng", String.valueOf(lowerRight.getLongitude()));
        } else {
            builder.appendEncodedPath("near")
                    .appendQueryParameter("lat", String.valueOf(latitude))
                    .appendQueryParameter("lng", String.valueOf(longitude));
        }
        return builder.appendQueryParameter("filter", filterMode.toString()).build().toString();
    }

    @Override
    protected List<DangerZonePoint> doInBackground(Void... voids) {
        String base = ZDetectionUrls.getUrl("STAT_DANGERZONE_URL");
        if (TextUtils.isEmpty(base)) {
            log("no DangerZone URL");
            return null;
        }
        HttpsURLConnection connection = null;
        try {
            TrafficStats.setThreadStatsTag(10003);
            String url = buildUrl(base);
            log(type + ": " + url);
            connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setSSLSocketFactory(PinnedCertStore.getInstance().getContext().getSocketFactory());
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("authorization", "token "
                    + DetectionLoginManager.getInstance().getAuthToken(ZDetectionInternal.getAppContext()));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                log("HTTP " + connection.getResponseCode());
                return null;
            }
            StringBuilder body = new StringBuilder();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = in.readLine()) != null) {
                    body.append(line);
                }
            }
            return parsePoints(new JSONArray(body.toString()));
        } catch (Exception e) {
            log("Exception: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static List<DangerZonePoint> parsePoints(JSONArray array) throws Exception {
        List<DangerZonePoint> points = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            DangerZoneWifiPoint point = new DangerZoneWifiPoint(
                    json.optString("ssid"), json.optString("bssid"), json.optString("capabilities"),
                    json.optString("id"), json.optString("lat"), json.optString("lng"),
                    json.optBoolean("open"), json.optBoolean("inScanList"));
            point.setMarkedDangerous(json.optBoolean("markedDangerous"));
            JSONArray details = json.optJSONArray("details");
            for (int j = 0; details != null && j < details.length(); j++) {
                JSONObject detail = details.getJSONObject(j);
                point.addDetail(detail.optInt("count"), detail.optString("timestamp"),
                        detail.optString("deviceId"), detail.optInt("threatType"));
            }
            points.add(point);
        }
        return points;
    }

    @Override
    protected void onPostExecute(List<DangerZonePoint> points) {
        if (listener == null) {
            return;
        }
        if (points == null) {
            listener.onRequestError(type);
        } else {
            listener.onRequestComplete(type, points);
        }
    }
}
