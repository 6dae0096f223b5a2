package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;

import com.prinevia.EventHandler;
import com.prinevia.position.ZAddress;
import com.prinevia.position.ZPosition;
import com.prinevia.position.ZPositionManager;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Handles EVENT_UPDATE_LAST_KNOWN_LOCATION.
 */
public class LastKnownLocationHandler implements EventHandler {

    private static void log(String format, Object... args) {
        ZLog.i("GetLastLocation: " + format, args);
    }

    /**
     * The requested accuracy decides whether coordinates or a country/state/city address is
     * returned.
     */
    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String id) {

        ZipsInternal.location_type locationType = event.getActionGetLastKnownLocation().getAccuracy();
        log("handle(): accuracy:" + locationType);

        ZipsInternal.zCommandGetLastKnownLocation zLoc = buildLastKnownLocation(context, locationType);

        ZipsInternal.zIPSCommand.Builder commandBuilder = ZipsInternal.zIPSCommand.newBuilder()
                .setResponseGetLastKnownLocation(zLoc);

        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_UPDATE_LAST_KNOWN_LOCATION, commandBuilder.build());
    }

    @SuppressWarnings("MissingPermission")
    private ZipsInternal.zCommandGetLastKnownLocation buildLastKnownLocation(final Context context, ZipsInternal.location_type locationType) {
        ZPositionManager positionManager = ZDetectionInternal.getZPositionManager(context);
        List<String> providers = positionManager.getProviders();
        List<ZPosition> lastKnownPositions = new ArrayList<>();

        for (String provider : providers) {
            try {
                ZPosition position = positionManager.getLastKnownPosition(provider);
                if (position != null) {
                    lastKnownPositions.add(position);
                }
            } catch (SecurityException ex) {
                log("GetLastLocation-Exception: " + ex);
            }
        }

        ZipsInternal.zCommandGetLastKnownLocation.Builder builder = ZipsInternal.zCommandGetLastKnownLocation.newBuilder();

        //Test if no position was found
        if (lastKnownPositions.isEmpty()) {
            log("No last known location available!");

            ZipsInternal.zCommandGetLastKnownLocation zLoc = builder
                    .setLatitude(0)
                    .setLongitude(0)
                    .setTimestamp(System.currentTimeMillis())
                    .build();
            return zLoc;
        }

        //Sort the positions by time, oldest first
        Collections.sort(lastKnownPositions, new Comparator<ZPosition>() {
            // Compares explicitly instead of subtracting, since the difference of two long
            // timestamps cast to int could overflow and flip the sign.
            public int compare(ZPosition locA, ZPosition locB) {
                return locA.getTime() == locB.getTime() ? 0 : (locA.getTime() > locB.getTime() ? 1 : -1);
            }
        });

        // Choose between Street-level location vs Address
        if (locationType == ZipsInternal.location_type.STREET_LEVEL) {
            builder.setLatitude(lastKnownPositions.get(0).getLatitude());
            builder.setLongitude(lastKnownPositions.get(0).getLongitude());
            // The timestamp is the send time, not the time of the chosen fix.
            builder.setTimestamp(System.currentTimeMillis());
        } else {
            ZAddress addr = ZDetectionInternal.getZPositionManager(context).getZAddress(context, lastKnownPositions.get(0));
            // A failed address lookup leaves country, state and city unset, so only the timestamp
            // is sent.
            if (addr != null) {
                builder.setCountryName(addr.getCountry());
                builder.setStateName(addr.getState());
                builder.setCityName(addr.getCity());
            }
            builder.setTimestamp(System.currentTimeMillis());
        }

        ZipsInternal.zCommandGetLastKnownLocation zLoc = builder.build();
        return zLoc;
    }

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_UPDATE_LAST_KNOWN_LOCATION;
    }
}
