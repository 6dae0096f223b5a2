package com.prinevia.zdetection.api.v1;

import com.prinevia.zdetection.api.v1.enums.MalwareClassification;
import com.prinevia.zdetection.api.v1.enums.OutOfComplianceCharacteristic;

import org.json.JSONObject;

import java.util.List;

/**
 * Forensic details of a threat: the app, network and malware data recorded with it.
 */
public interface ThreatForensics {
    JSONObject forensicsJSON();

    String getAppName();

    String getPackageName();

    String getSSID();

    String getMalwareName();

    MalwareClassification getMalwareClassification(MalwareClassification.Family family);

    List<MalwareClassification> getMalwareClassifications();

    boolean hasMalwareClassification(MalwareClassification.Family family);

    List<String> getOocPolicyNames();

    List<OutOfComplianceCharacteristic> getOocPolicyCharacteristics(String policyName);
}
