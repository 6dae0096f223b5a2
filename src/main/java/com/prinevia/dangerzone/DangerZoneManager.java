package com.prinevia.dangerzone;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.prinevia.position.ZPosition;
import com.prinevia.position.ZPositionListener;
import com.prinevia.position.ZPositionManager;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneController;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneListener;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneLocation;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZonePoint;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneRequestListener;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zdetection.utils.WifiSearcher;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.Zips;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs two checks against DangerZone. One checks the connected access point; the other, while
 * disconnected, checks nearby scan results at the device position. Settings live in the
 * "dangerzone_pref" preferences file, and the checks do nothing until start() sets initialized.
 */
public class DangerZoneManager implements DangerZoneController {

    private boolean proximityInitialized = false;
    private Context context = null;

    private DangerZoneListener listener = null;
    private WifiManager wifiManager = null;
    private boolean initialized = false;
    private String lastBssid = "";
    private boolean isPrimary = true;

    /**
     * Create a DangerZoneManager instance.
     * @param context
     */
    public DangerZoneManager(Context context) {
        log("DangerZoneManager()");
        this.context = context;
        this.wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

    }

    /**
     * Determine if the device is connected to an access point.
     * @return true if the device is connected to an access point.
     */
    private boolean isConnected() {
        String bssid = getCurrentBssid();
        log("isConnected(): bssid=" + bssid);
        // A null or empty BSSID and the all-zero BSSID both count as not connected.
        return TextUtils.isEmpty(bssid) == false && !TextUtils.equals(bssid, "00:00:00:00:00:00");
    }

    private void processWifiChange() {
        log("processWifiChange()");
        if (!this.initialized) {
            log("	Not initialized - skipping");
            return;
        }

        // The two states are exclusive. While connected the location listener is always removed,
        // so proximity checks only run off-network.
        if (isConnected()) {
            if (getRequestConnectMode()) {
                String bssid = getCurrentBssid();
                // lastBssid suppresses a repeat query when several events arrive for the same
                // access point. It is reset on disconnect, so reconnecting to the same point
                // queries again. It only changes while connect mode is on.
                if (!TextUtils.equals(bssid, this.lastBssid)) {
                    log("BSSID changed. check current network DZ matches.");
                    checkCurrentWiFi();
                } else {
                    log("BSSID did not change on this network event. Bypassing search.");
                }
                this.lastBssid = bssid;
            }
            disableProximity();
        } else {
            this.lastBssid = "";
            if (getRequestProximityMode()) {
                enableProximity();
            } else {
                disableProximity();
            }
        }
    }

    public void checkCurrentWiFi() {
        if (!this.initialized) {
            log("	Not initialized - skipping");
            return;
        }
        // Returns without any callback if not initialized or if collection for
        // DANGERZONE_CONNECTED is off.
        if (!ZipsStatistics.getInstance(this.context).getCollectStat(ThreatType.DANGERZONE_CONNECTED)) {
            log("	collection for dz connected is disabled.");
            return;
        }
        WifiInfo wifiInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        if (wifiInfo != null) {
            //check if the current network is whitelisted.
            String bssid = ZDetectionInternal.isLocationEnabled(this.context) ? wifiInfo.getBSSID() : "";
            if (Zips.isNetworkWhitelisted(bssid, wifiInfo.getSSID(),ThreatType.DANGERZONE_CONNECTED.getValue())) {
                log("Network is whitelisted for threat: " + ThreatType.DANGERZONE_CONNECTED.name());
                return;
            }
            checkWiFi(wifiInfo, new DangerZoneRequestListener() {
                @Override
                public void onRequestComplete(
                        DZ_REQUEST_TYPE type,
                        List<DangerZonePoint> results
                ) {
                    log("onRequestComplete: " + results.size());
                    // Stops at the first dangerous point, so one check yields at most one listener
                    // call and one server notification. Here listener is the manager's field, not
                    // the request listener.
                    for (DangerZonePoint dp : results) {
                        if (dp.isDangerous()) {
                            ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "DangerZone connection warning: " + dp.getSsid());
                            if (listener != null) listener.onDangerousConnection(wifiInfo);
                            notifyDangerZoneConnected(dp.getBssid());
                            break;
                        }
                    }
                }

                @Override
                public void onRequestError(
                        DZ_REQUEST_TYPE type
                ) {
                    log("onRequestError:");
                }
            });
        }
    }

    /**
     * Check a Wifi Network to see if it is in DangerZone.
     * @param wifiInfo The wifi information to check.
     * @param listener The callback for this request.
     */
    @Override
    public void checkWiFi(WifiInfo wifiInfo, DangerZoneRequestListener listener) {
        log("checkWiFi(): " + wifiInfo);
        if (!this.initialized) {
            log("	Not initialized - skipping");
            return;
        }
        // A request needs both SSID and BSSID; otherwise the caller's listener is never called.
        // The BSSID is upper-cased before sending.
        if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID()) && !TextUtils.isEmpty(wifiInfo.getBSSID())) {
            // Unlike region requests, these tasks are not tracked, so overlapping CURRENT requests
            // are never cancelled.
            try {
                DangerZoneRequest requestTask = new DangerZoneRequest(DangerZoneRequestListener.DZ_REQUEST_TYPE.CURRENT, getFilterMode(), listener);
                requestTask.setBssid(wifiInfo.getSSID(), wifiInfo.getBSSID().toUpperCase());
                requestTask.execute();
            } catch (Exception e) {
                log("	Caught " + e);
            }
        }
    }

    /**
     * @return true if this profile is using the Android primary network profile.
     */
    @Override
    public boolean getIsPrimaryProfile() {
        return this.isPrimary;
    }

    /**
     * This method will check a range of network access points in DangerZone.
     *
     * @param upperLeft  The upper left point of the desired region.
     * @param lowerRight The lower right point of the desired region.
     * @param listener   The callback for this request.
     */
    @Override
    public void getPointsByBounds(DangerZoneLocation upperLeft, DangerZoneLocation lowerRight, DangerZoneRequestListener listener) {
        // Only one region request runs at a time: an unfinished previous one is cancelled with
        // interruption before its replacement starts. Locking on this guards requestTask against
        // concurrent callers.
        synchronized (this) {
            // cancel previous request if still running.
            if (this.requestTask != null && this.requestTask.getStatus() != AsyncTask.Status.FINISHED) {
                log("	cancelling previous request.");
                this.requestTask.cancel(true);
            }
            // start new request.
            this.requestTask = new DangerZoneRequest(DangerZoneRequestListener.DZ_REQUEST_TYPE.REGION, getFilterMode(), listener);
            this.requestTask.setRegion(upperLeft, lowerRight);
            this.requestTask.execute();
        }
    }

    /**
     * @return true if running the search on connect mode.
     */
    @Override
    public boolean getRequestConnectMode() {
        // Connect mode defaults to on when never set.
        return this.context.getSharedPreferences("dangerzone_pref", Context.MODE_PRIVATE).getBoolean("check_on_connect_mode", true);
    }

    /**
     * @return true if running the proximity search service.
     */
    @Override
    public boolean getRequestProximityMode() {
        // Proximity mode defaults to off when never set.
        return this.context.getSharedPreferences("dangerzone_pref", Context.MODE_PRIVATE).getBoolean("proximity_mode", false);
    }

    /**
     * Enable or disable on the primary network profile.
     *
     * @param enabled enable or disable this service when on the primary profile.
     */
    @Override
    public void setIsPrimaryProfile(boolean enabled) {
        log("setIsPrimaryProfile(" + enabled + ")");
        // Only a false-to-true change re-evaluates the network, and it does so before isPrimary is
        // stored.
        if (!this.isPrimary && enabled) {
            log("	isPrimary toggled from false to true.. Running a check.");
            processWifiChange();
        }
        this.isPrimary = enabled;
    }

    /**
     * Set the observer of DangerZone events.
     *
     * @param listener The observer of DangerZone events.
     */
    @Override
    public void setListener(DangerZoneListener listener) {
        this.listener = listener;
    }

    /**
     * Enable or disable the change DangerZone connect network change handler service.
     *
     * @param enabled true to enable the service and false to disable it.
     */
    @Override
    public void setRequestConnectMode(boolean enabled) {
        log("setRequestConnectMode(): " + enabled);
        SharedPreferences prefs = this.context.getSharedPreferences("dangerzone_pref", Context.MODE_PRIVATE);
        // check if disabled to enabled and then run the search immediately if connected.
        boolean currMode = prefs.getBoolean("check_on_connect_mode", false);
        prefs.edit().putBoolean("check_on_connect_mode", enabled).apply();
        if (enabled && !currMode) {
            checkCurrentWiFi();
        }
    }

    /**
     * Enable or disable the change DangerZone proximity service.
     *
     * @param enabled true to enable and false to disable it.
     */
    @Override
    public void setRequestProximityMode(boolean enabled) {
        log("setRequestProximityMode(): " + enabled);
        this.context.getSharedPreferences("dangerzone_pref", Context.MODE_PRIVATE).edit().putBoolean("proximity_mode", enabled).apply();
        // start proximity  running so we get results.
        if (enabled) {
            // Enabling while connected only stores the flag; the listener is registered later by a
            // disconnect event.
            if (this.initialized && !isConnected()) {
                enableProximity();
            }
        }
        // stop proximity running so we don't get updates.
        else {
            disableProximity();
        }
    }

    /**
     * Start the service. This will cause the lib to start any active listeners specified by the
     * profile
     */
    @Override
    public void start() {
        log("start()");
        // Repeated calls do nothing until stop() clears initialized. The flag is set first because
        // checkCurrentWiFi() returns early without it.
        if (!this.initialized) {
            this.initialized = true;

            if (getRequestConnectMode() && isConnected()) {
                log("	Checking current network as part of initialization");
                checkCurrentWiFi();
            } else {
                log("	Bypassing current network check.");
            }

            if (getRequestProximityMode() && !isConnected()) {
                log("	Enabling proximity check from init.");
                enableProximity();
            } else {
                log("	Disabling proximity check from init.");
                disableProximity();
            }
        }
    }

    /**
     * Stop the service. This will cause the lib to stop any active listeners.
     */
    @Override
    public void stop() {
        log("stop()");
        // initialized is cleared either way, so a later start() re-runs the initial checks.
        if (initialized)
            disableProximity();
        initialized = false;
    }

    /**
     * Notify the server when a DangerZone wireless network has been connected to.
     *
     * @param bssid
     */
    private void notifyDangerZoneConnected(
            String bssid
    ) {
        // only send if we dont have an existing detected yet.
        if (ThreatUtil.getActiveThreats(ThreatType.DANGERZONE_CONNECTED).size() == 0) {
            try {
                ZipsZcloud.zEventThreatDetected threatDetected = ZipsZcloud.zEventThreatDetected.newBuilder()
                		.setType(ZipsZcloud.threat_type.DANGERZONE_CONNECTED)
                		.build();
                
                ZipsZcloud.zIPSEvent theEvent = ZipsZcloud.zIPSEvent.newBuilder()
                		.setThreatDetected(threatDetected)
                		.build();
                
                Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, theEvent);
            } catch (Exception ex) {
            }
        }
    }

    private static void log(String s) {
        ZLog.i("DangerZoneManager: " + s);
    }

    /**
     * Used to listen to proximity location events.
     */
    private final ZPositionListener positionListener = new ZPositionListener() {

        @Override
        public void onPositionChanged(ZPosition position) {
            log("onLocationChanged: " + position);

            boolean isConnected = isConnected();

            log("	isPrimary=" + isPrimary);
            log("	isConnected=" + isConnected);

            // Location updates are acted on only when off-network and on the primary profile.
            if (!isConnected && isPrimary) {
                checkPosition(position);
            }
            else {
                log("	Ignoring the location changed event.");
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            log("onProviderDisabled: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            log("onProviderEnabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            log("onStatusChanged: " + provider);
        }

    };

    /**
     * Get the filter mode for the API request dz feature.
     */
    private DangerZoneFilterMode getFilterMode() {
        SharedPreferences pref = this.context.getSharedPreferences("dangerzone_pref", Context.MODE_PRIVATE);
        // With no stored value the mode is PARANOID; an unrecognised stored value reads as NORMAL.
        String mode = pref.getString("filter_mode", "paranoid");
        log("getRequestFilterMode(): " + mode);
        return DangerZoneFilterMode.fromString(mode);
    }

    /**
     * @return the current access point BSSID or "" if not on a network.
     */
    private String getCurrentBssid() {
        WifiManager wm = (WifiManager)this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wm != null ? wm.getConnectionInfo() : null;
        log("getCurrentSSBID(): wifiInfo=" + wifiInfo);
        // Returns "" when no Wi-Fi service or connection info is available.
        if (wifiInfo == null) return "";
        return wifiInfo.getBSSID();
    }

    // check the new location against the active DangerZone MAC addresses.
    private void checkPosition(ZPosition position) {
        log("checkPosition(): location=" + position);
        if (!ZipsStatistics.getInstance(this.context).getCollectStat(ThreatType.DANGERZONE_NEARBY)) {
            log("	collection for dz nearby is disabled.");
            return;
        }
        // process the nearby request async.
        DangerZoneRequestListener listener = new DangerZoneRequestListener() {

                  // return true if we've processed results.
            private boolean handleResult(List<DangerZonePoint> results, ZPosition position, ScanResult result) {
                // Called once per scan result. A result is reported when its BSSID equals any
                // returned point's BSSID, ignoring case.
                if (result != null && !TextUtils.isEmpty(result.BSSID)) {
                    // create a list of all hits.
                    List<ScanResult> resultList = new ArrayList<>();
                    // see if we have any matching entries.
                    for (DangerZonePoint point : results) {
                        if (TextUtils.equals(result.BSSID.toLowerCase(), point.getBssid().toLowerCase())) {
                            resultList.add(result);
                        }
                    }
                    // notify if we've found any.
                    if (resultList.size() > 0) {
                        ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "DangerZone nearby warning: " + resultList.size() + " results.");
                        if (DangerZoneManager.this.listener != null) {
                            DangerZoneManager.this.listener.onDangerousProximity(position, resultList);
                        }
                        reportNearbyNetworks(resultList);
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onRequestComplete(
                    DZ_REQUEST_TYPE type,
                    List<DangerZonePoint> results
            ) {
                log("onRequestComplete: " + results.size());
                // Matching uses the scan results present when the request completes, but the
                // position captured when it was made.
                WifiSearcher searcher = new WifiSearcher(context);
                if (searcher.hasScanPermissions()) {
                    searcher.checkScanResults(
                        scanResult -> handleResult(results, position, scanResult)
                    );
                } else {
                    log("	No location permissions. ");
                }
            }

            @Override
            public void onRequestError(
                    DZ_REQUEST_TYPE type
            ) {
                log("onRequestError: ");
            }
        };
        DangerZoneRequest requestTask = new DangerZoneRequest(DangerZoneRequestListener.DZ_REQUEST_TYPE.NEAR, getFilterMode(), listener);
        requestTask.setLocation(position.getLatitude(), position.getLongitude());
        requestTask.execute();
    }

    /**
     * Enable the proximity service listener.
     */
    private void enableProximity() {
        log("enableProximity()");
        log("	proximityInitialized=" + proximityInitialized);
        log("	getRequestProximityMode=" + getRequestProximityMode());

        // proximityInitialized prevents registering the listener twice. It is set only once a
        // provider is found, so a later call retries when none was available.
        if (getRequestProximityMode() && !proximityInitialized) {
            ZPositionManager locationManager = ZDetectionInternal.getZPositionManager(this.context);
            if (locationManager == null) {
                log("	No location service.");
            } else {
                try {
                    String provider = locationManager.getBestProvider();
                    log("	provider:" + provider);

                    if (!TextUtils.isEmpty(provider)) {
                        // Updates arrive at most every 10 minutes (600000 ms).
                        locationManager.requestUpdates(
                                positionListener,
                                TimeUnit.MINUTES.toMillis(10),
                                500
                        );

                        this.proximityInitialized = true;
                    }
                } catch (SecurityException ex) {
                    log("	Exception:" + ex);
                    // A missing location permission is shown to the user as a short toast; other
                    // failures are only logged.
                    Toast.makeText(this.context, "Location Exception: " + ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    log("	Exception: " + ex);
                }
            }
        }
    }

    private void reportNearbyNetworks(List<ScanResult> resultList) {
        try {
            StringBuilder previousNetworks = new StringBuilder();
            // Earlier reported SSIDs are joined with no separator after commas become spaces, and
            // new SSIDs are matched by substring. Example: active threats "home,cafe" and "lib"
            // give "home cafelib"; scan SSIDs "cafe" and "park" then send only "park".
            List<Threat> threats = ThreatUtil.getActiveThreats(ThreatType.DANGERZONE_NEARBY);
            for (Threat threat : threats) {
                previousNetworks.append(threat.getDangerZoneNearbyNetwork().replaceAll(",", " "));
            }
            String previousNetworksStr = previousNetworks.toString();

            String newNetworks = "";
            for (ScanResult sr : resultList) {
                if (!TextUtils.isEmpty(sr.SSID) && !previousNetworksStr.contains(sr.SSID)) {
                    if (!TextUtils.isEmpty(newNetworks)) {
                        newNetworks += ",";
                    }
                    newNetworks += sr.SSID;
                }
            }
            // Nothing is sent when every SSID was already reported or is empty.
            if (!TextUtils.isEmpty(newNetworks)) {
                ZipsZcloud.zEventThreatDetected threatDetected = ZipsZcloud.zEventThreatDetected.newBuilder()
                		.setType(ZipsZcloud.threat_type.DANGERZONE_NEARBY)
                		.setDangerzoneNearbyWifi(newNetworks)
                		.build();
                
                ZipsZcloud.zIPSEvent theEvent = ZipsZcloud.zIPSEvent.newBuilder()
                		.setThreatDetected(threatDetected)
                		.build();
                
                Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED,theEvent);
            }
        } catch (Exception ex) {
            // catch any exceptions.
        }
    }

    /**
     * Disable the proximity service listener.
     */
    private void disableProximity() {
        log("disableProximityService()");
        log("	proximityInitialized=" + proximityInitialized);

        // The flag is cleared even when no manager exists or removal throws, so enableProximity()
        // can register again.
        if (proximityInitialized) {
            ZPositionManager locationManager = ZDetectionInternal.getZPositionManager(this.context);
            if (locationManager == null) {
                log("	No location service.");
            } else {
                try {
                    locationManager.removeUpdates(positionListener);
                } catch (SecurityException ex) {
                    log("	Exception:" + ex);
                }
            }
        }
        this.proximityInitialized = false;
    }

    /**
     * Holds only the most recent REGION request; guarded by synchronized(this) in
     * getPointsByBounds().
     */
    private DangerZoneRequest requestTask;

}
