/*
 * Keeps the latest protection status and detection state reported by the detection library. Each
 * setter stores the new value and returns whether it differs from the previous one, so callers can
 * react only on changes. toString renders both values for logging and tolerates either one being
 * absent.
 */
package com.elrero.centaur.android;

import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zprotect.ZProtectStatus;

public final class MTDStatus {

    private ZProtectStatus mtdProtectStatus;
    private DetectionState detectionState;

    public MTDStatus() {
        // Starts from a not-running, not-detecting, no-error state rather than null. As a result,
        // a first setDetectionState carrying that same state reports no change.
        detectionState = new DetectionState(ZCloudState.NOT_RUNNING, ZEngineState.NOT_DETECTING, ZErrorState.NO_ERROR);
    }

    public boolean setMtdProtectStatus(ZProtectStatus mtdProtectStatus) {
        // The stored status is null until the first call, so the first call always returns true,
        // even when the argument is null.
        boolean needs = (this.mtdProtectStatus == null) || !this.mtdProtectStatus.equals(mtdProtectStatus);
        this.mtdProtectStatus = mtdProtectStatus;
        return needs;
    }

    public boolean setDetectionState(DetectionState detectionState) {
        // True when nothing was stored or the new state is not equal to the stored one; the value
        // is replaced either way.
        boolean needs = (this.detectionState == null) || !this.detectionState.equals(detectionState);
        this.detectionState = detectionState;
        return needs;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Phishing fields are printed only once a protect status has been received; otherwise a
        // placeholder message is printed.
        if (mtdProtectStatus != null) {
            sb.append(" isPhishingEnabled=").append(mtdProtectStatus.getPhishingStatus().isPhishingEnabled());
            sb.append(" hasPhishingDatabases=").append(mtdProtectStatus.getPhishingStatus().hasPhishingDatabases());
            sb.append(" isPhishingActive=").append(mtdProtectStatus.getPhishingStatus().isPhishingActive());
        } else {
            sb.append("mtdProtectStatus not received");
        }
        if (detectionState != null) {
            sb.append(" cloudState=").append(detectionState.cloudState);
            sb.append(" engineState=").append(detectionState.engineState);
            sb.append(" errorState=").append(detectionState.errorState);
        } else {
            sb.append("detectionState not received");
        }
        return sb.toString();
    }

    public ZProtectStatus getMtdProtectStatus() {
        return mtdProtectStatus;
    }

    public DetectionState getDetectionState() {
        return detectionState;
    }
}
