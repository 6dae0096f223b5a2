/*
 * Reports malicious websites to the event pipeline. Each method puts the URL in a host-attack
 * record, places that record in a threat-detected event, wraps the result in a zIPSEvent and
 * passes it to Zcloud.notifyZipsEvent. The two methods differ only in the threat type: opened
 * versus visited. A null or empty URL sends nothing and logs an error.
 */
package com.prinevia.zdetection.api.v1;

import android.text.TextUtils;

import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

public class ZThreatReporter {
    /**
     * Reports that a hyperlink determined malicious was opened.
     *
     * @param urlOpened The url that was determined malicious
     */
    public void maliciousUrlOpened(String urlOpened){
        // TextUtils.isEmpty is true for both null and "", so both skip reporting.
        if (!TextUtils.isEmpty(urlOpened)) {
            ZipsZcloud.zEventThreatDetected.Builder eventBuilder = ZipsZcloud.zEventThreatDetected.newBuilder().
                    setType(ZipsZcloud.threat_type.MALICIOUS_WEBSITE_OPENED);

            // The suspected URL is the only field set on the host attack.
            ZipsZcloud.zEventThreatDetected.zHostAttack attack = ZipsZcloud.zEventThreatDetected.zHostAttack.newBuilder()
                    .setSuspectedUrl(urlOpened).build();
            eventBuilder.setHostAttack(attack);

            ZipsZcloud.zEventThreatDetected zEventThreatDetected = eventBuilder.build();
            // The threat-detected payload is wrapped in the outer zIPSEvent that notifyZipsEvent
            // expects.
            ZipsZcloud.zIPSEvent ipsEvent = ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(zEventThreatDetected).build();
            Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ipsEvent);
        }else{
            ZLog.e("maliciousUrlOpened - url was blank");
        }
    }

    /**
     * Reports that a hyperlink determined malicious was visited.
     *
     * @param urlVisited The url that was determined malicious
     */
    public void maliciousUrlVisited(String urlVisited){
        if (!TextUtils.isEmpty(urlVisited)) {
            // MALICIOUS_WEBSITE marks a visit; the opened case above uses MALICIOUS_WEBSITE_OPENED
            // instead.
            ZipsZcloud.zEventThreatDetected.Builder eventBuilder = ZipsZcloud.zEventThreatDetected.newBuilder().
                    setType(ZipsZcloud.threat_type.MALICIOUS_WEBSITE);

            ZipsZcloud.zEventThreatDetected.zHostAttack attack = ZipsZcloud.zEventThreatDetected.zHostAttack.newBuilder()
                    .setSuspectedUrl(urlVisited).build();
            eventBuilder.setHostAttack(attack);

            ZipsZcloud.zEventThreatDetected zEventThreatDetected = eventBuilder.build();
            ZipsZcloud.zIPSEvent ipsEvent = ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(zEventThreatDetected).build();
            Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ipsEvent);
        }else{
            // A blank URL is only logged; the caller gets no signal that nothing was reported.
            ZLog.e("maliciousUrlVisited - url was blank");
        }
    }
}
