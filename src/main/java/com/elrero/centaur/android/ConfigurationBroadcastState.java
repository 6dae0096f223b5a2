package com.elrero.centaur.android;

import android.content.Context;
import android.content.Intent;

import com.elrero.common.MiLog;

/**
 * Tracks one callback wait at a time. The state is static and shared by every instance, while
 * broadcastEndBy belongs to each instance.
 */
class ConfigurationBroadcastState
{
    private static final String TAG = "CfgBroadcastState";

    /**
     * toString gives the short label used in the state log lines.
     */
    public enum CFGSTATE
    {
        CFG_WAITING_FOR_CALLBACK("WAITING_FOR_CALLBACK"),
        CFG_NOT_WAITING("NOT_WAITING");

        CFGSTATE(String name){
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        private String name;
    }

    private final int waitMsec = 1000;     // time slice to wait for config
    private final int timeoutMsec = 5000;  // wait time (msec) for M@W to receive connection info
    private int broadcastEndBy;

    private static volatile CFGSTATE   broadcastState = CFGSTATE.CFG_NOT_WAITING;

    /**
     * Configurator sends broadcast to Mobile@Work with action com.elrero.tunnel.config.CALLME
     * calling for a service connection
     *
     * Stores expiry time in broadcastEndBy
     *
     */
    public void askEMMToCall(Context context, String reason)
    {
        MiLog.d(TAG, "CONFIG: report to EMM Client to call back for " + reason);
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(ConfigurationParserJSON.BROADCAST_ACTION);

        String emm_client_package_name = VPNConfigService.getMobileAtWork(context);
        // Returns without touching the state or the deadline. If the state was not waiting, a
        // following waitForConfig returns true at once.
        if (emm_client_package_name == null) {
            MiLog.e(TAG, "M@W is not installed");
            return;
        } else {
            MiLog.d(TAG, "CONFIG: ask '" + emm_client_package_name + "' for config");
            notifyIntent.setPackage(emm_client_package_name);
            notifyIntent.setClassName(emm_client_package_name, "com.elrero.acom.mdm.vpn.tunnel.MiTunnelVpnConfigurator$ConfigRequestReceiver");
        }

        // The deadline is 5000 ms after the broadcast. It is truncated to int, so the check in
        // waitForConfig must truncate the clock the same way.
        broadcastEndBy = (int) System.currentTimeMillis() + timeoutMsec;
        // The state is set before sending so that a fast callback, which moves the state off
        // waiting, is not overwritten afterwards.
        broadcastState = CFGSTATE.CFG_WAITING_FOR_CALLBACK;
        context.sendBroadcast(notifyIntent, ConfigurationParserJSON.BROADCAST_PERMISSION);
    }

    /**
     * This is used as part of the synchronization mechanism
     *
     * Call this method after sending a broadcast to EMM Client
     * asking for connection info. It will wait until EMM client calls
     * us to get the data or the wait times out
     *
     */
    public boolean waitForConfig()
    {
        MiLog.d(TAG, "CONFIG: waitForConfig from EMM client");

        try {
            MiLog.v(TAG, "CONFIG: " + broadcastEndBy + ":" + (int) System.currentTimeMillis());
            // The loop ends with true when another caller moves the state off waiting. The timeout
            // is checked only after each one-second sleep, so a callback is seen up to a second
            // late.
            while ( broadcastState == CFGSTATE.CFG_WAITING_FOR_CALLBACK ) {
                Thread.sleep(waitMsec);
                if ((int) System.currentTimeMillis() >= broadcastEndBy) {
                    MiLog.d(TAG, "CONFIG: waitForConfig timed out");
                    setBroadcastState( ConfigurationBroadcastState.CFGSTATE.CFG_NOT_WAITING );
                    return false;
                }
            }
            MiLog.d(TAG, "CONFIG: waitForConfig done");
            return true;
        }
        catch (Exception ex) {
            MiLog.d(TAG, "CONFIG: waitForConfig failed " + ex.getMessage());
            broadcastState = CFGSTATE.CFG_NOT_WAITING;
        }
        return false;
    }

    /**
     * Always stores newState. It returns true only when moving into waiting from a state that was
     * not waiting.
     */
    public static synchronized boolean setBroadcastState( CFGSTATE newState )
    {
        MiLog.v(TAG, "current state is " + broadcastState + ", new state set to " + newState);
        if( newState == CFGSTATE.CFG_NOT_WAITING ) {
            broadcastState = newState;
            return false;
        }
        if( broadcastState != CFGSTATE.CFG_WAITING_FOR_CALLBACK ) {
            broadcastState = newState;
            return true;
        } else {
            broadcastState = newState;
            return false;
        }
    }

    public static synchronized CFGSTATE getBroadcastState()
    {
        return broadcastState;
    }

} // end class ConfigurationBroadcastState
