/*
 * Holds one access point's identity, location and flags, and builds up its threat history as
 * details arrive. Each addDetail call looks up the threat type's severity through the threat
 * response manager and sorts the count into elevated or critical totals. Once the point counts as
 * dangerous, either through those totals or the manual mark, it also keeps the latest attack time
 * seen. Latitude and longitude are kept as strings and parsed only when read.
 */
package com.prinevia.dangerzone;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZonePoint;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zlog.ZLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Network attach point.
 */
public class DangerZoneWifiPoint implements DangerZonePoint {

    private String ssid = "";
    private String bssid = "";
    private String capabilities = "";
    private String id = "";
    private String latitude = "";
    private String longitude = "";
    private boolean open = false;
    private boolean markedDangerous = false;
    private boolean inScanList = false;

    // these values are calculated dynamically.
    private int totalCount = 0;
    /**
     * elevatedCount collects IMPORTANT-severity counts and criticalCount collects CRITICAL ones;
     * counts of any other severity only raise totalCount.
     */
    private int elevatedCount = 0;
    private int criticalCount = 0;
    private Date lastAttackDate = null;

    // ctor
    DangerZoneWifiPoint(
            String ssid, String bssid, String capabilities, String id,
            String lat, String lng, boolean open, boolean inScanList
    ) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.capabilities = capabilities;
        this.id = id;
        this.latitude = lat;
        this.longitude = lng;
        this.open = open;
        this.inScanList = inScanList;
    }

    @Override
    public String getBssid() {
        return this.bssid;
    }

    @Override
    public String getCapabilities() {
        return this.capabilities;
    }

    @Override
    public int getCriticalCount() {
        return this.criticalCount;
    }

    @Override
    public int getElevatedCount() {
        return this.elevatedCount;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public Date getLastAttackDate() {
        return this.lastAttackDate;
    }

    @Override
    public double getLat() {
        // Parses the stored string on every call, so a non-numeric value such as an empty string
        // throws NumberFormatException.
        return Double.valueOf(this.latitude);
    }

    @Override
    public double getLng() {
        return Double.valueOf(this.longitude);
    }

    @Override
    public String getSsid() {
        return this.ssid;
    }

    @Override
    public boolean isDangerous() {
        // totalCount plays no part here, so a point whose details were all of other severities
        // stays non-dangerous unless marked.
        return this.markedDangerous || this.elevatedCount > 0 || this.criticalCount > 0;
    }

    @Override
    public boolean isInScanList() {
        return this.inScanList;
    }

    @Override
    public boolean isOpen() {
        return this.open;
    }

    @Override
    public String toString() {
        return "DangerZoneWifiPoint: [" + this.ssid + "," + this.bssid + "," + this.capabilities + "," + this.id + ",elevated=" + this.elevatedCount + ",critical=" + this.criticalCount + " lastAttack=" + getLastAttackDate() + "]";
    }

    /**
     * Marking the point makes isDangerous true no matter what the counts are, and from then on
     * addDetail records attack dates for every detail.
     */
    void setMarkedDangerous(boolean val) {
        this.markedDangerous = val;
    }

    void addDetail(int count, String txTimestampStr, String deviceIdstr, int threatType) {
        log("	addDetail: count=" + count + " time=" + txTimestampStr + " threat=" + ThreatType.getThreatType(threatType));
        // The else-if counts each detail in at most one severity bucket; for example, addDetail(3,
        // ...) with an IMPORTANT type raises totalCount and elevatedCount by 3 each.
        this.totalCount += count;
        // ignore info level threats.
        if (isImportantThreat(threatType)) {
            this.elevatedCount += count;
        } else if (isCriticalThreat(threatType)) {
            this.criticalCount += count;
        }
        // update the last transaction data
        if (isDangerous()) {
            // The check runs after the counts are updated, so the detail that first makes the
            // point dangerous also supplies its date.
            try {
                Date date;
                // Tries epoch milliseconds first; for example, "1000" becomes one second after the
                // epoch. Text with a zone offset such as +02:00 falls through to the pattern
                // below.
                try {
                    // try to parse the timestamp as epoch milliseconds.
                    date = new Date(Long.parseLong(txTimestampStr));
                } catch (NumberFormatException ex) {
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
                    log("	Parsing with SimpleDateFormat: " + txTimestampStr);
                    date = dateFormat.parse(txTimestampStr);
                }
                // if current date is null then set it
                if (this.lastAttackDate == null) {
                    this.lastAttackDate = date;
                } else {
                    // Only a strictly later date replaces the stored one, so details may arrive in
                    // any order.
                    if (date.after(this.lastAttackDate)) {
                        this.lastAttackDate = date;
                    }
                }
            } catch (Exception ex) {
                log("	Exception: " + ex);
                // When a timestamp cannot be parsed, the current time is stored, and this replaces
                // even a later date that was already set.
                this.lastAttackDate = new Date(System.currentTimeMillis());
            }
        }
    }

    static void log(String s) {
            ZLog.i("DangerZoneWifiPoint: " + s);
    }

	/**
	 * Severity comes from the shared threat response manager, so the same threat type may be
	 * classified differently if that manager's settings change.
	 */
	private boolean isImportantThreat(int type) {
	    return ZDetectionInternal.getThreatResponseManager().getThreatSeverity(type) == ThreatSeverity.IMPORTANT;
	}

    private boolean isCriticalThreat(int type) {
        return ZDetectionInternal.getThreatResponseManager().getThreatSeverity(type) == ThreatSeverity.CRITICAL;
    }

}
