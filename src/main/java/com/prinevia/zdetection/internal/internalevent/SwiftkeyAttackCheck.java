/*
 * Runs a language-pack integrity check on a new background thread when the traffic-tampering event
 * arrives, unless a dynamic rule exists for TRAFFIC_TAMPERING. The thread retries the check while
 * it returns a generic error. Only a hash mismatch with at least one non-blank differing package
 * leads to downloading the tampered archive and sending a threat-detected event through Zcloud.
 * Certificate errors, generic errors and OK results are only logged.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;

import com.prinevia.EventHandler;
import com.prinevia.LanguagePackChecker;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.internal.internalevent.EventHelper;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

public class SwiftkeyAttackCheck implements EventHandler {
    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_CHECK_TRAFFIC_TAMPERING;
    }

    @Override
    public void handle(final Context context, ZipsInternal.zIPSEvent event, String eventTrigger) {
        ZLog.i("[SWK] Running command: checkSamsungSwiftkeyAttack");
        // This is tested before the thread is created, so when a dynamic rule exists no thread
        // starts.
        if (ZDetectionInternal.hasDynamicType(ThreatType.TRAFFIC_TAMPERING)) {
            ZLog.i("Not running traffic tampering check, has dynamic rule");
            return;
        }
        // handle() returns as soon as the thread starts; nothing waits for or joins it, so the
        // outcome is visible only through logs and the threat event.
        new Thread() {
            @Override
            public void run() {
                LanguagePackChecker.ThreatResult result = new LanguagePackChecker.ThreatResult();
                // At most 10 attempts, with a 5 s sleep after each generic error. Ten errors in a
                // row mean 50 s of sleeping, and result still holds GENERIC_ERROR, which the
                // switch below logs.
                for (int i = 0; i < 10; i++) {
                    result = LanguagePackChecker.checkSamsungLanguagePacks();
                    if (result.status == LanguagePackChecker.ThreatResult.ThreatStatus.GENERIC_ERROR) {
                        ZLog.e("[SWK] Got SamsungSwiftkeyChecker.Result.STATUS.GENERIC_ERROR, retrying in 5 seconds.");
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException ignored) {
                        }
                    } else {
                        break;
                    }
                }
                String url = null;
                String bodyText = null;
                byte[] body = null;
                switch (result.status) {
                    case GENERIC_ERROR:
                        ZLog.e("[SWK] Generic http error while performing the check: " + result.error);
                        break;

                    // A certificate error never produces a threat event; whether result.body is
                    // null only changes the warning text.
                    case CERTIFICATE_ERROR:
                        if (result.body == null)
                            ZLog.w("[SWK] CERTIFICATE_ERROR ( possible captive portal )");
                        else
                            ZLog.w("[SWK] CERTIFICATE_ERROR, attack ( ignoring )");
                        break;

                    case HASH_MISMATCH:
                        ZLog.w("[SWK] HASH_MISMATCH, tampering detected", "diffs", result.differences.size());
                        bodyText = "";
                        for (String attackPackage : result.differences) {
                            ZLog.w(attackPackage);
                            bodyText += attackPackage + "\n";
                        }
                        // Stays false when the differences list is empty or every entry is
                        // whitespace, which leaves url null so no event is sent.
                        if (bodyText.trim().length() > 0) {
                            body = LanguagePackChecker.downloadTamperedArchive(result.differences);
                            url = "http://skslm.swiftkey.net/samsung/downloads/v1.3-USA/languagePacks.json";
                        }
                        break;

                    case OK:
                        ZLog.d("[SWK] No tampering detected.");
                        break;
                }
                // url is set only in the HASH_MISMATCH branch, so this is the only path that
                // reports. The event carries the downloaded archive bytes, the fixed source URL
                // and the differing packages, one per line.
                if (url != null && bodyText != null) {
                    ZipsZcloud.zIPSEvent threatEvent = EventHelper.getZIPSEvent(
                            body,
                            url,
                            bodyText);
                    Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, threatEvent);
                }
            }
        }.start();
    }
}
