/*
 * Tracks Wi-Fi connect and disconnect events on one shared instance, and sends threat events
 * through Zcloud for changed gateways, changed DNS servers and unsecured networks. onWifiConnected
 * compares a new connection with currentConnection on the same bssid, then looks up the stored
 * WifiConnection row by encrypted bssid. For a new or returning network it runs the security,
 * karma and danger-zone checks, then saves the row and remembers its bssid for onWifiDisconnected.
 * onWifiDisconnected stamps that row's disconnect time, which makes the next connect to the
 * network run the checks again. Connects that run the checks, and every disconnect, schedule a
 * delayed NetworkMitigationTask on a one-thread scheduler, and each new schedule cancels the
 * pending one.
 */
package com.prinevia;

import android.content.ContentValues;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.text.TextUtils;

import com.prinevia.dangerzone.DangerZoneManager;
import com.prinevia.zdetection.WifiHelper;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.db.model.WifiConnection;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ChromeUtil;
import com.prinevia.zdetection.utils.WifiSearcher;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.Zips;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class WifiTracker
{
	/**
	 * This is the single instance; the constructor is private, so all connection, unsecure-report
	 * and mitigation state lives in this object.
	 */
	public final static WifiTracker INSTANCE = new WifiTracker();

	// Used to keep track of the last bssid which was connected to.
	// It is looked up again when the disconnect arrives.
	private String lastWifiBssid = null;

	// Bssid of the last network reported as UNSECURED_WIFI_NETWORK.
	// A new event is sent for another bssid, or for the same one once no
	// unsecure threat is active any more.
	private String lastReportedUnsecureBssid = null;

	/**
	 * A one-thread scheduler that runs NetworkMitigationTask after its delay.
	 */
	private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	/**
	 * This field is only read and replaced inside scheduleMitigation, while holding this object's
	 * lock.
	 */
	private Future pendingMitigation = null;

	// The current connection, compared to a new one on the same bssid
	// to know if gw or dns has changed.
	private WifiConnection currentConnection = null;


	private WifiTracker()
	{
	}

	private static void logInfo(String msg, Object... args)
	{
		ZLog.i("ZWifiTracker: " + msg, args);
	}

	static boolean isEmptyAddress(String ipAddress)
	{
		return ipAddress == null || ipAddress.trim().length() == 0 || ipAddress.trim().equals("0.0.0.0");
	}

	/**
	 * This returns true only when neither address is empty, so a change from or to an unset
	 * address is not reported.
	 */
	private static boolean bothNotEmpty(String candidate1, String candidate2)
	{
		return !(isEmptyAddress(candidate1) || isEmptyAddress(candidate2));
	}

	/**
	 * Sends a DNS_CHANGE event with the old and new address unless Zips reports the network
	 * whitelisted for this bssid, ssid and code. Any exception while building or sending is caught
	 * and dropped, so the connect handling carries on.
	 */
	private void alertDnsChange(WifiConnection connection, String oldAddress, String dhcpInfoAddress)
	{
		try
		{
			ZLog.i("Changed DNS to : " + dhcpInfoAddress);

			if(!Zips.isNetworkWhitelisted(connection.bssid, connection.ssid, 17))
			{
				ZipsZcloud.zEventThreatDetected threatDetected = ZipsZcloud.zEventThreatDetected.newBuilder()
					.setType(ZipsZcloud.threat_type.DNS_CHANGE)
					.setProxyConf(ZipsZcloud.zEventThreatDetected.IpAddressChange.newBuilder()
						.setIpBefore(oldAddress)
						.setIpAfter(dhcpInfoAddress))
					.build();

				ZipsZcloud.zIPSEvent message = ZipsZcloud.zIPSEvent.newBuilder()
					.setThreatDetected(threatDetected)
					.build();

				Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, message);
			}
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * The event's before value is the passed connection's gw and its after value is the new
	 * address. The whitelist test for gateways happens earlier, in gatewayChanged, and exceptions
	 * are dropped as in alertDnsChange.
	 */
	private void alertGatewayChange(WifiConnection connection, String dhcpInfoAddress)
	{
		try
		{
			ZLog.i("Changed GW to : " + dhcpInfoAddress);

			ZipsZcloud.zEventThreatDetected threatDetected = ZipsZcloud.zEventThreatDetected.newBuilder()
				.setType(ZipsZcloud.threat_type.GATEWAY_CHANGE)
				.setProxyConf(ZipsZcloud.zEventThreatDetected.IpAddressChange.newBuilder()
					.setIpBefore(connection.gw)
					.setIpAfter(dhcpInfoAddress))
				.build();

			ZipsZcloud.zIPSEvent message = ZipsZcloud.zIPSEvent.newBuilder()
				.setThreatDetected(threatDetected)
				.build();

			Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, message);
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * processUnsecureWifi passes subsequentThreat as false for a bssid not reported before. It
	 * passes true when the same bssid is reported again after its earlier threat is no longer
	 * active.
	 */
	private void alertOpenConnection(WifiConnection connection, boolean subsequentThreat)
	{
		logInfo("alertOpenConnection(): " + connection.bssid);

		try
		{
			ZipsZcloud.zEventThreatDetected threatDetected = ZipsZcloud.zEventThreatDetected.newBuilder()
				.setType(ZipsZcloud.threat_type.UNSECURED_WIFI_NETWORK)
				.setSubsequentThreat(subsequentThreat)
				.build();

			ZipsZcloud.zIPSEvent message = ZipsZcloud.zIPSEvent.newBuilder()
				.setThreatDetected(threatDetected)
				.build();

			Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, message);
		}
		catch(Exception e)
		{
		}
	}

	/** @return true if {@code a} and {@code b} do not exist or are both the same (String equals) */
	private boolean sameAddress(String a, String b)
	{
		if(a == null || b == null)
			return a == b;

		return a.equals(b);
	}

	//######## Handling connected/disconnected events ########

	public synchronized void onWifiConnected(Context context, String bssid, String ssid, String gw, String dns1, String dns2)
	{
		// This runs under the instance lock, which is shared with processUnsecureWifi and
		// scheduleMitigation.
		logInfo("checkWifi(): "+ssid + "," + bssid);

		WifiConnection conn = new WifiConnection(bssid, ssid, gw, dns1, dns2);

		// On the same bssid as the current connection, compare the gateway and DNS.
		if(currentConnection != null)
		{
			// currentConnection is decrypted before its bssid, gateway and DNS fields are compared
			// with those of the freshly built conn.
			currentConnection.decrypt();

			if(conn.bssid.equals(currentConnection.bssid))
			{
				if(gatewayChanged(context, conn, currentConnection.gw)) //new gateway & gateway previously had a value.
				{
					logInfo("GW changed from " + currentConnection.gw + " --> " + gw);
					alertGatewayChange(currentConnection, gw);
				}

				//new primary DNS & primary DNS previously had a value.
				if(dnsChanged(context, conn.bssid, conn.dns1, currentConnection.dns1))
				{
					logInfo("DNS1 changed from " + currentConnection.dns1 + " --> " + dns1);
					alertDnsChange(conn, currentConnection.dns1, conn.dns1);
				}

				//new secondary DNS & secondary DNS previously had a value.
				if(dnsChanged(context, conn.bssid, conn.dns2, currentConnection.dns2))
				{
					logInfo("DNS2 changed from " + currentConnection.dns2 + " --> " + dns2);
					alertDnsChange(conn, currentConnection.dns2, conn.dns2);
				}
			}
		}

		// currentConnection keeps the freshly built object with this event's gateway and DNS
		// values, not the stored row that conn may be replaced by below.
		currentConnection = conn;

		logInfo("\tSearching for a previous WifiConnection entry: " + conn.bssid);

		ContentDao helper = DatabaseHolder.getInstance().createHelper(context);

		// The stored row is looked up by a bssid path segment holding the encrypted bssid. The
		// null check below treats a missing row as a new network.
		WifiConnection previousConnection = helper.query(ZDetectionProvider.getContentUriWifi(context).buildUpon()
				.appendPath("bssid")
				.appendPath(conn.getEncryptedBssid()).build(), WifiConnection.class).first();

		if(previousConnection != null)
		{
			previousConnection.decrypt();

			logInfo("\tFound a previous connection this wifi: ");
			logInfo("\tSSID: " + previousConnection.ssid);
			logInfo("\tBSSID: " + previousConnection.bssid);
			logInfo("\tDisconnect Time: " + previousConnection.disconnectTime);
			logInfo("\tConnect Time: " + previousConnection.connectTime);

			long timeFromPreviousConnection = System.currentTimeMillis() - previousConnection.connectTime;

			logInfo("\tTime between connections: " + timeFromPreviousConnection);

			// The checks rerun when the stored row was disconnected, or when its last connect is
			// over 5 s old. For example, a second connect event 3 s after the first, with
			// disconnectTime still 0, skips them, while the same event 6 s later reruns them.
			if(previousConnection.disconnectTime > 0 || timeFromPreviousConnection > TimeUnit.SECONDS.toMillis(5))
			{
				logInfo("\tRunning checks on this WiFi");

				// Clearing disconnectTime and restamping connectTime means that another connect
				// event within 5 s, with no disconnect in between, is skipped.
				previousConnection.disconnectTime = 0;
				previousConnection.connectTime = System.currentTimeMillis();

				ZipsStatistics.setStat("STAT_WIFI_CONNECTED", previousConnection.connectTime);

				ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "WiFi Connected: " + previousConnection.bssid);


				// With location off, the whitelist is queried with an empty bssid, the ssid and
				// the unsecured-network type. The security check runs only when the network is not
				// whitelisted.
				if(!Zips.isNetworkWhitelisted(ZDetectionInternal.isLocationEnabled(context) ? previousConnection.bssid : "", previousConnection.ssid, ThreatType.UNSECURED_WIFI_NETWORK.getValue()))
					checkWifiSecurity(context, previousConnection);
				else
					logInfo("\tNetwork is whitelisted for threat type: " + ThreatType.UNSECURED_WIFI_NETWORK.name());

				KarmaDetector karmaDetector = new KarmaDetector(context);
				karmaDetector.runDetection(true);

				DangerZoneManager dangerZoneManager = null;
				// Danger-zone errors are logged here and do not stop the mitigation scheduling and
				// connect notification that follow.
				try
				{
					dangerZoneManager = (DangerZoneManager) ZDetection.getDangerZoneController(context);
					if((dangerZoneManager != null) && (dangerZoneManager.getRequestConnectMode()))
					{
						dangerZoneManager.checkCurrentWiFi();
					}
				}
				catch(Exception exc)
				{
					logInfo("Exception occurred: " + exc.getMessage());
				}

				scheduleMitigation(previousConnection, null);

				// Passing false marks a returning network; the new-network branch passes true.
				ZDetectionInternal.notifyNetworkConnect(previousConnection.bssid, false);

				// Continuing with the stored row keeps its _id, so the save below updates that
				// row.
				conn = previousConnection;
			}
			else
			{
				conn = previousConnection; //previous connection was found -- no need for a disconnect.
				logInfo("\tThis connection never disconnected or reconnected too quickly -- so no need to process again.");
			}
		}
		else //not previous entry -- new WiFi -- new hotspot
		{
			logInfo("\tThis is a new WiFi -- running checks.");

			// A network with no stored row is saved as not attacked, and its security check runs
			// with no whitelist test.
			conn.wasAttacked = false;
			checkWifiSecurity(context, conn);

			ZipsStatistics.setStat("STAT_WIFI_CONNECTED", conn.connectTime);

			ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "WiFi Connected: " + conn.ssid);

			DangerZoneManager dangerZoneManager = (DangerZoneManager) ZDetection.getDangerZoneController(context);
			if((dangerZoneManager != null) && (dangerZoneManager.getRequestConnectMode()))
			{
				dangerZoneManager.checkCurrentWiFi();
			}

			KarmaDetector karmaDetector = new KarmaDetector(context);
			karmaDetector.runDetection(true);

			scheduleMitigation(conn, null);

			ZDetectionInternal.notifyNetworkConnect(conn.bssid, true);
		}

		// The row is encrypted before saving. lastWifiBssid is read after this call, so
		// onWifiDisconnected puts the bssid in its query path in the same form the connect lookup
		// uses.
		conn.encrypt();

		// A null _id means there is no stored row, so one is inserted; otherwise the row with that
		// _id is updated.
		if(conn._id == null)
			DatabaseHolder.getInstance().createHelper(context).insert(ZDetectionProvider.getContentUriWifi(context), conn);
		else
		{
			ContentValues values = DatabaseHolder.getInstance().query(WifiConnection.class).toContentValues(conn);
			DatabaseHolder.getInstance().createHelper(context).update(ZDetectionProvider.getContentUriWifi(context), values, "_id = ?", conn._id.toString());
		}

		lastWifiBssid = conn.bssid;
	}

	void onWifiDisconnected(Context context)
	{
		// The bssid saved by the last onWifiConnected is used to find the stored row. If there is
		// no saved bssid or no matching row, the code only notifies a disconnect with an empty
		// bssid and schedules mitigation with no connections.
		logInfo("Current Wifi disconnected: lastWifiBSSID=" + lastWifiBssid);

		// Do we know what wifi was being connected to?
		if(lastWifiBssid == null)
		{
			// unknown wifi: schedule mitigation without a connection.
			scheduleMitigation(null, null);

			ZDetectionInternal.notifyNetworkDisconnect("");

			return;
		}

		ContentDao helper = DatabaseHolder.getInstance().createHelper(context);

		// Otherwise we know what wifi was connected to; so schedule mitigation a few seconds to give re-connections a chance to occur.
		WifiConnection conn = helper.query(
				ZDetectionProvider.getContentUriWifi(context).buildUpon()
					.appendPath("bssid")
					.appendPath(lastWifiBssid).build(),
				WifiConnection.class).first();

		if(conn == null)
		{
			ZDetectionInternal.notifyNetworkDisconnect("");
			scheduleMitigation(null,null);
			return;
		}

		conn.decrypt();

		// A nonzero disconnectTime is what makes the next onWifiConnected for this network rerun
		// its checks.
		conn.disconnectTime = System.currentTimeMillis();

		ZDetectionInternal.notifyNetworkDisconnect(conn.bssid);

		ZipsStatistics.setStat("STAT_WIFI_DISCONNECTED", conn.disconnectTime);

		ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "WiFi Disconnect: " + conn.ssid);

		conn.encrypt();
		ContentValues values = DatabaseHolder.getInstance().query(WifiConnection.class).toContentValues(conn);
		DatabaseHolder.getInstance().createHelper(context).update(ZDetectionProvider.getContentUriWifi(context), values, "_id = ?", conn._id.toString());

		// The disconnected row is passed as altConnection, so the mitigation task hands it to
		// setNetworkMitigated as the second connection.
		scheduleMitigation(null, conn);

		// Karma detection runs here only while Wi-Fi is still enabled.
		if(WifiHelper.isWifiEnabled(context))
		{
			KarmaDetector karmaDetector = new KarmaDetector(context);
			karmaDetector.runDetection(true);
		}

		// Clearing the bssid makes a repeated disconnect event take the unknown-network path
		// instead of restamping the row.
		lastWifiBssid = null;
	}

	/** @return true if the network isn't whitelisted for gateway changes and both gateways are set and differ */
	private boolean gatewayChanged(Context context, WifiConnection connection, String newGateway)
	{
		if(Zips.isNetworkWhitelisted(ZDetectionInternal.isLocationEnabled(context) ? connection.bssid : "", connection.ssid, ThreatType.GATEWAY_CHANGE.getValue()))
			return false;

		return bothNotEmpty(connection.gw, newGateway) && !sameAddress(connection.gw, newGateway);
	}

	/** @return true if the network isn't whitelisted for DNS changes and both addresses are set and differ */
	private boolean dnsChanged(Context context, String bssid, String newAddress, String oldAddress)
	{
		// The ssid comes from currentConnection, which at the call site is still the earlier
		// connection on the same bssid.
		if(Zips.isNetworkWhitelisted(ZDetectionInternal.isLocationEnabled(context) ? bssid : "", currentConnection.ssid, ThreatType.DNS_CHANGE.getValue()))
			return false;

		return bothNotEmpty(newAddress, oldAddress) && !sameAddress(newAddress, oldAddress);
	}

	/**
	 * Skips ChromeOS. Otherwise it looks for the connected bssid among scan results when scan
	 * permission is held, or among saved network configurations when it is not. The callback
	 * reports the network as unsecured if the match found is unprotected.
	 */
	private void checkWifiSecurity(Context context, WifiConnection connection)
	{
		logInfo("checkWifiSecurity: ");
		logInfo("\tSSID: " + connection.ssid);
		logInfo("\tBSSID: " + connection.bssid);

		if(ChromeUtil.isChromeOs(context))
		{
			logInfo("\tNot checking WiFi security on ChromeOS. ");
			return;
		}

		WifiSearcher wifiSearcher = new WifiSearcher(context);
		if(wifiSearcher.hasScanPermissions())
		{
			wifiSearcher.searchScans(connection.bssid, result ->
			{
				onScanResult(wifiSearcher, connection, result);
			});
		}
		else
		{
			wifiSearcher.searchConfigurations(connection.bssid, configuration ->
			{
				onWifiConfiguration(wifiSearcher, connection, configuration);
			});
		}
	}

	private void onScanResult(WifiSearcher wifiSearcher, WifiConnection conn, ScanResult result)
	{
		// A null result is ignored; only an unprotected match is reported.
		if(result != null && !wifiSearcher.isWifiProtected(result))
			processUnsecureWifi(conn);
	}

	private void onWifiConfiguration(WifiSearcher wifiSearcher, WifiConnection conn, WifiConfiguration config)
	{
		if(config != null && !wifiSearcher.isWifiProtected(config))
			processUnsecureWifi(conn);
	}

	private synchronized void processUnsecureWifi(WifiConnection connection)
	{
		// The connection is decrypted for the comparisons and the alert, and encrypted again
		// before returning.
		connection.decrypt();

		logInfo("processUnsecureWifiConnection: " + connection.bssid);

		// Check for a previously reported unsecure threat.
		if(TextUtils.isEmpty(lastReportedUnsecureBssid))
		{
			// The field starts null, so it is restored from the first stored
			// UNSECURED_WIFI_NETWORK threat. When there are none it becomes empty, and an empty
			// value is looked up again on every call.
			List<Threat> threats = ThreatUtil.getAllThreats(ThreatType.UNSECURED_WIFI_NETWORK);
			if(threats == null || threats.size() <= 0)
				lastReportedUnsecureBssid = "";
			else
			{
				logInfo("\tRestored the bbsid from the last UNSECURED_WIFI_NETWORK");
				lastReportedUnsecureBssid = threats.get(0).getBSSID();
			}
		}

		logInfo("\tlastReportedUnsecureWifi=" + lastReportedUnsecureBssid);

		// Did we already report this bssid?
		if(!lastReportedUnsecureBssid.equals(connection.bssid))
		{
			// For example, with last "" and bssid X, X differs, so a first report is sent and X is
			// recorded. A later call for X while its threat is active sends nothing.
			alertOpenConnection(connection, false);
			lastReportedUnsecureBssid = connection.bssid;
		}

		// Same bssid: report again only if no unsecure threat is active.
		else if(ThreatUtil.getActiveThreats(ThreatType.UNSECURED_WIFI_NETWORK).size() == 0)
		{
			logInfo("\tNo active unsecure threats. Reporting new one. ");
			alertOpenConnection(connection, true);
		}

		// Already reported and still active.
		else
		{
			logInfo("\tUnsecure Wifi already reported for network " + connection.bssid);
		}

		connection.encrypt();
	}

	/**
	 * Mitigates each unmitigated network threat whose bssid differs from the bssid the device is
	 * on when the task runs, passing both connections to each threat. The connections are
	 * decrypted for the run and encrypted again afterward.
	 */
	private class NetworkMitigationTask implements Runnable
	{
		final WifiConnection connection;
		final WifiConnection altConnection;

		private NetworkMitigationTask(WifiConnection connection, WifiConnection altConnection)
		{
			this.connection = connection;
			this.altConnection = altConnection;
		}

		@Override public void run()
		{
			logInfo("NetworkMitigationTimerTask");

			// The current bssid is read at run time, 5 s after scheduling, so threats on a network
			// rejoined within that delay stay unmitigated.
			String currentWifiBSSID = WifiHelper.getCurrentBSSID(ZDetectionInternal.getAppContext());
			List<Threat> threats = ThreatUtil.getAllNetworkThreats();

			if(connection != null)
				connection.decrypt();

			if(altConnection != null)
				altConnection.decrypt();

			logInfo("\tcurrentWifiBSSID: " + currentWifiBSSID);

			for (Threat threat : threats)
			{
				if(threat.isMitigated())
					continue;

				logInfo("\tthreat BSSID: " + threat.getBSSID());

				// don't mitigate a threat if the device is still connected to the network in question
				if(!threat.getBSSID().equals(currentWifiBSSID))
				{
					logInfo("\tMitigating: " + threat.getThreatUUID());

					threat.setNetworkMitigated(ZDetectionInternal.getAppContext(), connection, altConnection);
				}
				else
					logInfo("\tThreat is still on this BSSID");
			}

			if(connection != null)
				connection.encrypt();

			if(altConnection != null)
				altConnection.encrypt();
		}

	}

	// schedule a task which will mitigate the network threats after 5 seconds, replacing a pending one.
	private synchronized void scheduleMitigation(WifiConnection connection, WifiConnection altConnection)
	{
		synchronized(WifiTracker.this)
		{
			// cancel(false) stops a task that has not started but lets a running one finish. For
			// example, a disconnect at 0 s schedules a run at 5 s, and a reconnect at 2 s replaces
			// it with a run at 7 s.
			if(pendingMitigation != null)
				pendingMitigation.cancel(false);

			pendingMitigation = scheduler.schedule(new NetworkMitigationTask(connection, altConnection), 5000, TimeUnit.MILLISECONDS);
		}
	}
}
