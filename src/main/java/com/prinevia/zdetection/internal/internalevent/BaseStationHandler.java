package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import com.prinevia.EventHandler;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles EVENT_GET_BASE_STATION.
 */
public class BaseStationHandler implements EventHandler {

    static void log(String message) {
        ZLog.i("GetBaseStation: " + message);
    }

    /**
     * Returns a flat JSON object describing the serving cell, or {"type":"none"} when no
     * registered cell could be read.
     */
    @SuppressWarnings("MissingPermission")
    private static String buildCellInfoJson(Context context) throws JSONException {
        JSONObject json = new JSONObject();
        // getAllCellInfo exists only from API 17, so older devices always report type "none".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            List<CellInfo> cellInfoList = null;
            // Without location permission this throws SecurityException and the list stays null,
            // which leads to the "none" result.
            try {
                // cellInfoList can be null
                cellInfoList = telephonyManager.getAllCellInfo();
            } catch (SecurityException ex) {
                log("\tFailed -- COURSE_LOCATION is not granted permission");
            }

            if (cellInfoList != null && cellInfoList.size() > 0) {

                // ignore those not registered
                for (CellInfo cellInfo : cellInfoList) {
                    // keep only the first registered cell
                    if (json.has("type")) {
                        break;
                    }
                    if (cellInfo instanceof CellInfoGsm) {

                        if (cellInfo.isRegistered()) {
                            CellIdentityGsm cellIdentityGsm = ((CellInfoGsm) cellInfo).getCellIdentity();
                            json.put("type", "GSM");
                            json.put("mcc", cellIdentityGsm.getMcc());
                            json.put("mnc", cellIdentityGsm.getMnc());
                            json.put("lac", cellIdentityGsm.getLac());
                            json.put("cid", cellIdentityGsm.getCid());
                        } else {
                            log("\tGSM not registered.");
                        }
                    } else if (cellInfo instanceof CellInfoLte) {

                        if (cellInfo.isRegistered()) {
                            CellIdentityLte cellIdentityLte = ((CellInfoLte) cellInfo).getCellIdentity();
                            json.put("type", "LTE");
                            json.put("mcc", cellIdentityLte.getMcc());
                            json.put("mnc", cellIdentityLte.getMnc());
                            json.put("ci", cellIdentityLte.getCi());
                            json.put("pci", cellIdentityLte.getPci());
                            json.put("tac", cellIdentityLte.getTac());
                        } else {
                            log("\tLTE not registered.");
                        }
                    } else if (cellInfo instanceof CellInfoCdma) {

                        if (cellInfo.isRegistered()) {
                            CellIdentityCdma cellIdentityCdma = ((CellInfoCdma) cellInfo).getCellIdentity();
                            json.put("type", "CDMA");
                            json.put("network_id", cellIdentityCdma.getNetworkId());
                            json.put("system_id", cellIdentityCdma.getSystemId());
                            json.put("basestation_id", cellIdentityCdma.getBasestationId());
                            json.put("longitude", cellIdentityCdma.getLongitude());
                            json.put("latitude", cellIdentityCdma.getLatitude());
                        } else {
                            log("\tCDMA not registered.");
                        }
                    } else if (cellInfo instanceof CellInfoWcdma) { // WCDMA = UMTS
                        if (cellInfo.isRegistered()) {
                            CellIdentityWcdma cellIdentityWcdma = ((CellInfoWcdma) cellInfo).getCellIdentity();
                            json.put("type", "WCDMA");
                            json.put("mcc", cellIdentityWcdma.getMcc());
                            json.put("mnc", cellIdentityWcdma.getMnc());
                            json.put("lac", cellIdentityWcdma.getLac());
                            json.put("cid", cellIdentityWcdma.getCid());
                            json.put("psc", cellIdentityWcdma.getPsc());
                        } else {
                            log("\tWCDMA not registered.");
                        }
                    } else {
                        // Other cell kinds are only logged and add nothing to the JSON.
                        log("\tUnknown CellIdentify: " + cellInfo.toString());
                    }
                }

            } else {
                log("\tCellInfo: " + cellInfoList);
            }
        }
        // No type has been set when the list was null or empty, held only unregistered or unknown
        // cells, or the API level was below 17.
        if (!json.has("type")) {
            //Unknown type
            json.put("type", "none");
        }

        log("\tJSON:" + json.toString());
        return json.toString();
    }

    /**
     * A JSONException from building the cell JSON propagates out of handle, and nothing is sent.
     */
    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String id) throws JSONException {
        log("handle()");

        ZipsInternal.zCommandGetBaseStation commandBuilder = getBaseStation(context);

        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_GET_BASE_STATION, ZipsInternal.zIPSCommand.newBuilder().setResponseGetBaseStation(commandBuilder).build());
    }

    /**
     * Public entry point that returns the cell JSON stamped with the build time in epoch
     * milliseconds.
     */
    public static ZipsInternal.zCommandGetBaseStation getBaseStation(Context context) throws JSONException {
        ZipsInternal.zCommandGetBaseStation.Builder baseStationBuilder = ZipsInternal.zCommandGetBaseStation.newBuilder();

        String baseStationStr = buildCellInfoJson(context);

        baseStationBuilder
                .setTimestamp(System.currentTimeMillis())
                .setBaseStation(baseStationStr);

        return baseStationBuilder.build();
    }

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_GET_BASE_STATION;
    }
}
