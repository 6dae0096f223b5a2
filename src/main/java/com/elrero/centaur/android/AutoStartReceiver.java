/*
 * Starts the tunnel service when a broadcast arrives, unless a restart is already in progress or
 * the user has turned the tunnel off.
 */
package com.elrero.centaur.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elrero.common.MiLog;

public class AutoStartReceiver extends BroadcastReceiver {
	
	private static String TAG = "MIVpnAutoStart";

	@Override
	public void onReceive(Context ctx, Intent inIntent) {
		MiLog.v(TAG, "Received Auto Start command");
		if (inIntent != null && inIntent.getAction() != null) {
			MiLog.v(TAG, "Auto Started by: " + inIntent.getAction());
		}
		
		// Skips starting while MIVpnService reports that it is restarting.
		if (MIVpnService.isRestarting()) {
			MiLog.d(TAG, "Tunnel is in retry mode. Returning from Auto Start");
			return;
		}
		
		// If user has disabled Tunnel, then do not start the service.
		if (MainActivity.getEnableTunnel(ctx)) {
			MiLog.d(TAG, "Auto Start is checking Tunnel Service state");
			// GlobalState.startService performs the start; the receiver only decides whether to
			// call it.
			GlobalState.startService(ctx, MIVpnService.class);
		}
		else {
			MiLog.d(TAG, "Tunnel is disabled by user, no further action.");
		}
	}
}
