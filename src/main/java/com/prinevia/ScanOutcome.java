package com.prinevia;

import android.net.wifi.ScanResult;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * wrapper class of a Detector scan outcome.
 * this can be wrapping either results or an error.
 */
class ScanOutcome {
    /**
     * list of results. can be empty in case of errors.
     */
    private List<ScanResult> results = new ArrayList<>();

    /**
     * status of the operation.
     */
    public ScanStatus status;

    /**
     * optional exception thrown.
     */
    public Exception exception;

    /**
     * Enum holding the scan status.
     */
    enum ScanStatus {
        /**
         * WiFI is not enabled.
         */
        WIFI_DISABLED,

        /**
         * The decoy network could not be created.
         */
        CANT_CREATE_DECOY_NETWORK,

        /**
         * an exception occurred.
         */
        EXCEPTION,

        /**
         * the Scan list return was empty.
         */
        EMPTY_SCAN_LIST,

        /**
         * no error status. we can check the results though.
         */
        NONE
    }

    /**
     * Hidden Constructor.
     */
    private ScanOutcome(List<ScanResult> results, ScanStatus status, Exception exception) {
        // Results are copied, so later changes to the caller's list do not affect this outcome.
        // Null or empty input leaves the list empty.
        if (results != null && results.size() > 0)
            this.results.addAll(results);
        // A null status becomes NONE, so status is never null.
        this.status = (status == null) ? ScanStatus.NONE : status;
        this.exception = exception;
    }

    /**
     * get the first BSSID if scan results is available.
     * @return empty string or the first available BSSID of the list.
     */
    public String getFirstBssid() {
        return (results.size() > 0) ? results.get(0).BSSID : "";
    }

    public List<ScanResult> getResults() {
        // Returns the internal list itself, so callers can change this outcome's results.
        return results;
    }

    public int getFirstFrequency() {
        // -1 stands for no results, in the same way that the other getFirst methods return "".
        return (results.size() > 0) ? results.get(0).frequency : -1;
    }

    public String getFirstSsid() {
        return (results.size() > 0) ? results.get(0).SSID : "";
    }

    /**
     * test if there was any error or not.
     * @return true if this outcome has any error.
     */
    public boolean hasError() {
        // EMPTY_SCAN_LIST also counts as an error here, although KarmaDetector handles it the same
        // as NONE.
        return (status != ScanStatus.NONE);
    }

    /**
     * test if this outcome has any results.
     *
     * @return true if this has any result. false if not.
     */
    boolean hasResults() {
        return results.size() > 0;
    }

    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();
        if (hasError()) {
            builder.append("ERROR ").append(status.toString());
            if (exception != null) {
                builder.append(" : ").append(exception.toString());
            }
        }
        else {
            builder.append(" isRogueApInScanList=").append(hasResults());
            builder.append(" Network:");
            if (hasResults()) {
                for (ScanResult result : results) {
                    builder.append(" SSID=").append(result.SSID).append(" BSSID=").append(result.BSSID).append(" Frequency=").append(result.frequency);
                }
            }
        }

        return builder.toString();
    }

    public String getBssidForSsid(String decoyNetwork) {
        for (ScanResult result : results ) {
            // This is an exact, case-sensitive match. The first result with the SSID wins, and ""
            // means none matched.
            if (TextUtils.equals(decoyNetwork, result.SSID)) {
                return result.BSSID;
            }
        }
        return "";
    }

    /**
     * create an outcome based on an Error status.
     *
     * @param status    status other than valid results..
     * @param e         an exception in case an error occurred.
     * @return the ScanOutcome.
     */
    public static ScanOutcome ofError(ScanStatus status, Exception e) {
        // Outcomes from ofError always have an empty result list.
        return new ScanOutcome(null, status, e);
    }

    /**
     * Create a ScanOutcome based on scan results.
     *
     * @param results list of scan results.
     * @return the ScanOutcome.
     */
    public static ScanOutcome ofResults(List<ScanResult> results) {
        return new ScanOutcome(results, ScanStatus.NONE, null);
    }
}
