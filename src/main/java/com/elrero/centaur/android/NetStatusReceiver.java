/*
 * Reacts to connectivity broadcasts for the VPN service passed to the constructor. Intents without
 * extras are ignored, debug logging dumps every extra, changes whose network type is TYPE_VPN are
 * dropped, and any other change starts a new thread calling HandleNetworkChange, keeping that work
 * off the thread running onReceive.
 */
package com.elrero.centaur.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.elrero.common.MiLog;

import java.util.Set;

public class NetStatusReceiver extends BroadcastReceiver {
    private static final String TAG = "NetworkChangeReceiver";
    private MIVpnService vpnService;

    public NetStatusReceiver(MIVpnService self) {
        vpnService = self;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            MiLog.i(TAG, "Network change intent is null");
            return;
        }

        if (MiLog.isDebugEnabled()) {
            Set<String> keys = extras.keySet();
            StringBuilder msg = new StringBuilder();
            msg.append("Network change:" + intent.getAction() + "\n");
            for (String key : keys) {
                msg.append("   " + key);
                msg.append("=");
                msg.append(extras.get(key));
                msg.append("\n");
            }
            MiLog.d(TAG, msg.toString());
        }

        // A missing type extra reads as 0, which is not TYPE_VPN, so such intents still trigger
        // handling.
        if (extras.getInt(ConnectivityManager.EXTRA_NETWORK_TYPE) ==
                ConnectivityManager.TYPE_VPN) {
            // VPN network change, ignore it
            MiLog.d(TAG, "VPN network change, no further action");
            return;
        }

        (new Thread("Network Change Thread") {
            @Override
            public void run() {
                // Each qualifying broadcast starts its own thread, so these calls can overlap.
                vpnService.HandleNetworkChange();
            }
        }).start();

    }
}
