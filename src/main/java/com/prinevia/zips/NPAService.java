/*
 * An Android bound Service that exposes a Knox network analytics service-provider binder. Records
 * arrive in batches as JSON strings. Each record is parsed and its fields are copied into a
 * network-flow-event command passed to Zcloud.notifyZipsCommand. Deactivating a profile stops the
 * collection named Z_NETWORK_COLLECTION, and activating one does nothing.
 */
package com.prinevia.zips;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.net.nap.serviceprovider.INetworkAnalyticsService;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.internal.ZipsInternal;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NPAService extends Service {
    private INetworkAnalyticsService.Stub createBinder() {
        return new INetworkAnalyticsService.Stub() {
            public void onDataAvailable(String profileName, List<String> records) {
                // Records are handled one by one. A record that fails to parse, or lacks any of
                // the keys read below, throws JSONException and is dropped, while the remaining
                // records are still processed.
                for (String jsonRaw:records) {
                    try {
                        // The keys are the record's lowercase names. The end value becomes the
                        // command's timestamp and is read as an int.
                        JSONObject jobject = new JSONObject(jsonRaw);
                        // Convert each record into a network flow event command.
                        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_NETWORK_FLOW_EVENT,
                                ZipsInternal.zIPSCommand.newBuilder()
                                    .setResponseNetworkFlowEvent(ZipsInternal.zCommandNetworkFlowEvent.newBuilder()
                                        .setUid(jobject.getInt("uid"))
                                        .setPid(jobject.getInt("pid"))
                                        .setPuid(jobject.getInt("puid"))
                                        .setPpid(jobject.getInt("ppid"))
                                        .setSport(jobject.getInt("sport"))
                                        .setDport(jobject.getInt("dport"))
                                        .setProtocol(jobject.getInt("protocol"))
                                        .setSrc(jobject.getString("src"))
                                        .setDst(jobject.getString("dst"))
                                        .setProcName(jobject.getString("procname"))
                                        .setParentProcName(jobject.getString("parentprocname"))
                                        .setHostname(jobject.getString("hostname"))
                                        .setIface(jobject.getString("iface"))
                                        .setTimestamp(jobject.getInt("end"))
                                    ).build());
                    } catch (JSONException e) {
                        e.toString();
                    }
                }
            }

            public int onDeactivateProfile(String profileName, int userId) {
                // Stops the collection regardless of which profileName or userId is being
                // deactivated, then reports 0.
                EnterpriseKnoxManager.getInstance(ZDetectionInternal.getAppContext()).getNetworkAnalytics().stop("Z_NETWORK_COLLECTION");
                return 0;
            }

            public int onActivateProfile(String profileName, int userId, String profileData) {
                // Nothing to do when the profile is activated.
                return 0;
            }

        };
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Each bind returns a new stub; the stubs hold no state of their own.
        return createBinder();
    }
}
