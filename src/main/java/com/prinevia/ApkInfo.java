/*
 * Wraps a protobuf-decoded ApkInformation message and exposes its risk scale, malware name,
 * malware flag and APK hash through plain getters.
 */
package com.prinevia;

import com.prinevia.zips.internal.ZipsInternal;

public class ApkInfo {
    private ZipsInternal.ApkInformation info;

    private ApkInfo(ZipsInternal.ApkInformation info) {
        this.info = info;
    }

    /**
     * Throws InvalidProtocolBufferException when the bytes are not a valid encoded message, and no
     * wrapper is built then.
     */
    public static ApkInfo parse(byte[] bytes) throws com.google.protobuf.InvalidProtocolBufferException {
        ZipsInternal.ApkInformation info = ZipsInternal.ApkInformation.parseFrom(bytes);
        return new ApkInfo(info);
    }

    public int getRiskScale() {
        return info.getApplicationRiskScale();
    }

    public String getMalwareName() {
        return info.getMalwareName();
    }

    public boolean isMalware() {
        return info.getIsMalware();
    }

    public String getApkHash() {
        return info.getApkHash();
    }
}
