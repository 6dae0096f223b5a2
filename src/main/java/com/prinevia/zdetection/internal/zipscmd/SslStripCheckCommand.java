package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;
import android.net.Uri;

import com.prinevia.Protocol.CommandResult;
import com.prinevia.Protocol.CommandResultEnvelope;
import com.prinevia.Protocol.EventName;
import com.prinevia.Protocol.EventType;
import com.prinevia.Protocol.ZipsEventEnvelope;
import com.prinevia.Protocol.ZipsEventHeader;
import com.prinevia.ZcloudCommandHandler;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Responsible for making an HTTP call to the zconsole url it is given.
 * Then it will scan the reply received in the HTTP check and look for a phrase
 * contained in the original http check request.  If that phrase is not contained in the reply then
 * it must have been ssl stripped in transit (or phished)
 */
public class SslStripCheckCommand implements ZcloudCommandHandler {

    private static void scheduleSslCheck(final String commandId, final String url, final int retries) {

        final String acceptUrl = url.replace("ssl_test", "ssl_accept").replace("http://", "https://");
        //get path from url
        final String encodedPath = Uri.parse(acceptUrl).getEncodedPath();

        // Attempts are numbered 0 to 5, so at most six are made; retry 6 returns without running.
        if (retries > 5) {
            ZLog.i("ssl strip reached max retry count", "retries", retries);
            return;
        }

        ZLog.i("Running command: Check ssl strip", "url", url, "retries", retries);

        // Put the HTTP call on a background thread
        Thread listener = new Thread() {
            @Override
            public void run() {
                try {
                    performal(commandId, url, acceptUrl, encodedPath);
                } catch (Exception x) {
                    // Schedule another one
                    try {
                        // A new attempt starts on a new thread after a delay that grows with each
                        // try.
                        Thread.sleep(30 * 1000L * (retries + 1));
                        scheduleSslCheck(commandId, url, retries + 1);
                    } catch (Exception ignored) {}
                }
            }
        };

        // Start our listener thread
        listener.start();

    }

    @Override
    public ZipsZcloud.zips_command_names forCommand() {
        return ZipsZcloud.zips_command_names.COMMAND_CHECK_SSL_STRIP;
    }

    @Override
    public void handle(Context ctx, ZipsZcloud.zIPSCommand command, String commandId) {
        final String url = command.getCheckSslStrip().getUrl();
        scheduleSslCheck(commandId, url, 0);
    }

    /**
     * Does the actual work.  Run this on a background thread.
     * @param commandId - command id
     * @param url - url to fetch
     * @param acceptUrl - the https url expected in the reply
     * @param encodedPath - http and https will be removed by console route, but this will catch that case
     */
    private static void performal(final String commandId, final String url, final String acceptUrl, final String encodedPath) throws IOException {
        URL u;
        u = new URL(url);
        URLConnection c = u.openConnection();
        // Connect and read each time out after 30 seconds.
        c.setReadTimeout(30 * 1000);    //30 seconds
        c.setConnectTimeout(30 * 1000);
        BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream()));

        try {
            String line;

            // Used to store response
            StringBuilder sb = new StringBuilder();

            // Append headers
            Map<String,List<String>> headers = c.getHeaderFields();
            Iterator iterator = headers.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry)iterator.next();
                List<String> values = (List<String>)pair.getValue();
                for (String value : values) {
                    // Headers are appended with no separator, ahead of the body lines.
                    sb.append(pair.getKey() + ": " + value);
                }
            }

            // Used for sanity check
            boolean foundAtLeastOne = false;

            // Used to ensure badly behaved sites don't crash us by streaming endlessly
            int linesSeen = 0;

            // Loop through the data
            while ((line = reader.readLine()) != null) {
                ZLog.d("SSLStrip received http line", "line", line);

                // Terminate if we haven't seen eof at 1k lines
                if (++linesSeen > 1000) {
                    ZLog.w("SSLStrip - received more than 1000 lines, giving up");
                    break;
                }

                // Append data
                sb.append(line);

                // If we found the magic string, determine if it's an https string
                if (line.contains(encodedPath)) {

                    foundAtLeastOne = true;

                    if (line.contains(acceptUrl)) {
                        ZLog.i("SSLStrip found expected url, ssl strip not active", "url", acceptUrl);
                    } else {
                        ZLog.w("SSLStrip - found bad http url, sslstrip is in progress, sending threat to zconsole");
                        ZipsZcloud.zEventThreatDetected threatDetailedInfo = ZipsZcloud.zEventThreatDetected.newBuilder()
                                .setType(ZipsZcloud.threat_type.SSL_STRIP)
                                .setSslStripReply(sb.toString())
                                .build();

                        //notify ZIPS CloudService internal that a threat was detected
                        ZipsZcloud.zIPSEvent appOutOfComplianceEvent = ZipsZcloud.zIPSEvent.newBuilder()
                                .setThreatDetected(threatDetailedInfo)
                                .build();
                        // One threat event is sent for every mismatched line, so one reply can
                        // raise several.
                        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, appOutOfComplianceEvent);
                    }

                }
            }

            // No line with the accept path only gets a warning; no threat is reported.
            if (!foundAtLeastOne) {
                ZLog.w("Did not find correct string in ssl strip test - possible a captive portal or phishing attempt");
            }

            // Send response
            ZLog.i("SSLStrip - Complete - sending http content to zconsole");
            ZipsEventHeader evtHdr = ZipsEventHeader.newBuilder()
                    .setEventType(EventType.GENERIC_EVENT)
                    .setEventName(EventName.EVENT_COMMAND_QUEUE_ITEM_EXECUTED_ACK)
                    .build();

            ZipsZcloud.SuccessSSLCheckSummary summary = ZipsZcloud.SuccessSSLCheckSummary.newBuilder().
                    setHttpResponseDump(sb.toString()).
                    setReturnedServerData("").
                    build();

            // The ack always carries result code 0, even after a threat was reported.
            CommandResult cmdResult = CommandResult.newBuilder().
                    setCommandId(commandId).
                    setResultCode(0).
                    setSslCheckSummary(summary).
                    build();

            CommandResultEnvelope ack = CommandResultEnvelope.newBuilder().
                    setCommandResult(cmdResult).
                    build();

            ZipsEventEnvelope result = ZipsEventEnvelope.newBuilder().
                    setHeader(evtHdr).
                    setCommandResultEnvelope(ack).
                    build();

            // If this send throws, the whole check is retried and the ack may be sent again.
            Zcloud.notifyEventObj(result);


        } finally {
            reader.close();
        }
    }
}
