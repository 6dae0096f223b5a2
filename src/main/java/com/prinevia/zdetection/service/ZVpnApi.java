/*
 * Connects an Android VpnService to a native packet engine that is driven by JSON command strings
 * sent over JNI. onCreate builds a four-thread pool and a Handler, then starts a TunnelThread.
 * That thread protects TR UDP sockets, writes the block page, opens the phishing resources and
 * hands the tunnel descriptor plus the initial config to native code. Feature toggles set static
 * flags on ZVpnService and call reloadVPNSettings, which on the pool either stops the VPN or
 * resends the full command list. onDestroy sends a shutdown command, then releases the pool, the
 * locale receiver and the network callback.
 */
package com.prinevia.zdetection.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.widget.Toast;

import com.prinevia.siteinsight.PhishingApi;
import com.prinevia.siteinsight.UrlScanTask;
import com.prinevia.zdetection.R;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZThreatReporter;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.internal.NetworkCallback;
import com.prinevia.zdetection.internal.TRApi;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.VpnUtil;
import com.prinevia.zdetection.utils.ZVpnSettings;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zlog.ZLog;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZVpnApi {

	private static final String TAG = "ZVpnApi";
	
	/**
	 * Set in onCreate (null when the interface could not be created) and closed by stopVpn.
	 */
	private ParcelFileDescriptor vpnInterface = null;
	/**
	 * Null until onCreate runs. reloadVPNSettings checks for null, but reloadPhishingDBs and
	 * runPhishingCheck submit directly, so both need onCreate to have run first.
	 */
	private ExecutorService fixedThreadPool;
	/**
	 * Created in onCreate on the calling thread's looper; the notify methods post their UI and
	 * reload work to it.
	 */
	private Handler handler;
	/**
	 * Opened by TunnelThread, reopened by restartPhishingResources, closed by onDestroy and
	 * stopVpn, and used by runPhishingCheck scans.
	 */
	PhishingApi phishingApi = new PhishingApi();
	private final VpnService vpnService;
	
	
	/**
	 * Shared by notifyPhishing (keyed by URL) and notifyBlacklisted (keyed by host), so a string
	 * seen by either one suppresses later notices from both for the life of this instance.
	 */
	private Set<String> alreadyNotified = new HashSet<>();
	private Set<String> alreadyReported = new HashSet<>();
	/**
	 * Read only when TunnelThread passes it to sendFDbyJNI, so it must be set before that thread
	 * runs.
	 */
	private boolean vpnUseSendPacketAPI = false;

	public interface VpnRunnable {
		void run(ZVpnApi zVpnApi);
	}

	/**
	 * Runs setup off the caller's thread. sendFDbyJNI comes last, so the block page and phishing
	 * resources exist before native code receives the descriptor.
	 */
	private class TunnelThread extends Thread {
		private final int fd;
		
		private TunnelThread(int fd) {
			this.fd = fd;
		}
		
		@Override
		public void run() {
			try {
				info("ZwallThread:run()");
		        // Protected sockets bypass the tunnel through VpnService.protect; a null array
		        // means there are none to protect.
		        int[] tr_udpsockets = TRApi.getUdpSocketsForLatest();
		        if(tr_udpsockets != null) {
					for (int sock : tr_udpsockets) {
						info("Protecting TR socket " + sock);
						protect(sock);
					}
		        }

				generatePhishingHtml("zwall/phishing_intercept.html", new File(vpnService.getFilesDir(), "phishing_intercept.html").getAbsolutePath());
				phishingApi.openNativeResources(vpnService.getFilesDir().getAbsolutePath());
		        // If building the config throws JSONException, the catch below ends the thread
		        // without handing over the descriptor.
		        sendFDbyJNI(fd, vpnService.getFilesDir().getAbsolutePath(), new ZVpnSettings(ZDetectionInternal.getAppContext()).createJSONCommands(ZVpnService.isNetworkSinkholeEnabled, ZVpnService.isTunnelUnsecureTrafficEnabled, ZVpnService.isPhishingVpnEnabled).toString(), vpnUseSendPacketAPI);
			} catch (JSONException e) {
			}
		}
	}
	
	public ZVpnApi(VpnService vpnService) {
		this.vpnService = vpnService;
	}

//zvpn service api

	@SuppressWarnings("SameReturnValue")
	public native String runApiCommandbyJNI(String command);

	@SuppressWarnings("SameReturnValue")
	public native void sendFDbyJNI(final int fd, final String phishinghtmlpath, final String config, boolean useSendPacketApi);

	private native boolean sendPacketNative(byte[] packet, int packetLength, int protocol);

		/**
		 * Prefixes TAG to the format string and forwards the arguments unchanged to ZLog.i.
		 */
		private static void info(String format, Object... args) {
		ZLog.i(TAG + ": " + format, args);
	}
	
	private boolean hasFeatureEnabled() {
		info("hasFeatureEnabled: P:" + ZVpnService.isPhishingVpnEnabled + " N:" + ZVpnService.isNetworkSinkholeEnabled + " T:" + ZVpnService.isTunnelUnsecureTrafficEnabled);


		// True if at least one of the three ZVpnService feature flags is set.
		return ZVpnService.isPhishingVpnEnabled || ZVpnService.isNetworkSinkholeEnabled || ZVpnService.isTunnelUnsecureTrafficEnabled;
	}

	/**
	 * A non-empty zprotect HTML page, when that config is enabled, is written verbatim and the
	 * method returns. Otherwise, or if that write throws, the bundled asset is used with its
	 * placeholders filled in. Both paths convert with the platform default charset.
	 */
	private void generatePhishingHtml(String asset, String phishingHtml) {
		if(ZipsStatistics.getBooleanStat("STAT_ZPROTECT_CONFIG_ENABLED", false)) {
			String blockedHtml = ZipsStatistics.getStat("STAT_ZPROTECT_BLOCKED_HTML_PAGE");
			if(blockedHtml != null && blockedHtml.length() > 0) {
				try (OutputStream os = new BufferedOutputStream(new FileOutputStream(phishingHtml))) {
					os.write(blockedHtml.getBytes());
					return;
				} catch (Exception e) {
					// fall back to the bundled page
				}
			}
		}

		try (InputStream in = vpnService.getAssets().open(asset);
			 OutputStream out = new BufferedOutputStream(new FileOutputStream(phishingHtml))) {

			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// Copies the asset in 1 KB chunks until read returns -1, then converts the whole
			// buffer once.
			for (int length; (length = in.read(buffer, 0, buffer.length)) != -1; ) {
				result.write(buffer, 0, length);
			}

			// The placeholders are filled from string resources for the current locale, which is
			// why a locale change triggers a reload that regenerates this page.
			String output = new String(result.toByteArray())
					.replace("#title#", vpnService.getString(R.string.phishingHtmlTitle))
					.replace("#body#", vpnService.getString(R.string.phishingHtmlBody))
					.replace("#button.back#", vpnService.getString(R.string.phishingHtmlButtonBack))
					.replace("#button.continue#", vpnService.getString(R.string.phishingHtmlButtonContinue))
					.replace("#checkbox#", vpnService.getString(R.string.phishingHtmlCheckbox))
					.replace("#img.shield#", vpnService.getString(R.string.phishingHtmlImgShield));

			out.write(output.getBytes());
		} catch (IOException e) {
		}
	}

	/**
	 * The session key goes back with the result so the native side can pair it with its pending
	 * request; any failure is swallowed after logging.
	 */
	private void notifyPhishingCheckComplete(String key, String url, boolean phishing) {

		info("remote zphish check on " + url + " with key " + key + " complete. Result: " + phishing);
        try {
			JSONObject cmd = new JSONObject();
			cmd.put("Type", ZVpnSettings.VpnCommand.PHISHING_CHECK_RESULT.getCode());
			cmd.put("SessionKey", key);
			cmd.put("Url", url);
			cmd.put("IsPhishing", phishing);
			String jni_result = runApiCommandbyJNI(cmd.toString());
			info("jni result: " + jni_result);
		} catch (Exception e) {
		}
	}

	private void notifyPhishingCheckClean(String key, String url) {
		try {
			notifyPhishingCheckComplete(key, url, false);
		} catch (Exception e) {
		}
	}

	/**
	 * Sends a bare WIFI_CHANGE command. It tells native code that the network changed, but not
	 * which network.
	 */
	private void notifyVpnWifiChangeIfRunning(Context context) {

		try {
			JSONObject cmd = new JSONObject();
			cmd.put("Type", ZVpnSettings.VpnCommand.WIFI_CHANGE.getCode());
			String jni_result = runApiCommandbyJNI(cmd.toString());
			info("jni result: " + jni_result);
		} catch (Exception e) {
		}
	}

	/**
	 * Closes before reopening so that reloaded database files are read again; reloadPhishingDBs
	 * runs this on the pool.
	 */
	private void restartPhishingResources() {
		phishingApi.closeNativeResources();
		phishingApi.openNativeResources(vpnService.getFilesDir().getAbsolutePath());
	}

	public void enableNetworkSinkhole(String threatUUID) {
		ZVpnService.sinkholeOriginalThreatUUID = threatUUID;
		ZVpnService.isNetworkSinkholeEnabled = true;

		reloadVPNSettings();
	}

	public void disableNetworkSinkhole() {
		ZVpnService.sinkholeOriginalThreatUUID = null;
		ZVpnService.isNetworkSinkholeEnabled = false;
		// Stops only when no feature is left and the sinkhole was what started the VPN; otherwise
		// it reloads, and the reload can still stop the VPN.
		if(!hasFeatureEnabled() && ZVpnService.WasStartedBySinkhole){
			stopVpn();
		} else {
			reloadVPNSettings();
		}
	}

	public void enableTunnelUnsecureTraffic(String threatUUID) {
		// An empty or null UUID keeps the previously stored one.
		if(!TextUtils.isEmpty(threatUUID)) {
			ZVpnService.tunnelUnsecureTrafficOriginalThreatUUID = threatUUID;
		}
		ZVpnService.isTunnelUnsecureTrafficEnabled = true;

		reloadVPNSettings();
	}

	public void disableTunnelUnsecureTraffic() {
		info("disableTunnelUnsecureTraffic()");
		ZVpnService.tunnelUnsecureTrafficOriginalThreatUUID = null;
		ZVpnService.isTunnelUnsecureTrafficEnabled = false;
		if(!hasFeatureEnabled() && ZVpnService.WasStartedByTunnelUnsecureTrafficAction){
			stopVpn();
		} else {
			reloadVPNSettings();
		}
	}

	public void enablePhishing() {
		// The guard makes a repeated call a no-op, with no extra reload.
		if(!ZVpnService.isPhishingVpnEnabled) {
			ZVpnService.isPhishingVpnEnabled = true;

			reloadVPNSettings();
		}
	}
	public void disablePhishing() {
		if(ZVpnService.isPhishingVpnEnabled) {
			ZVpnService.isPhishingVpnEnabled = false;

			reloadVPNSettings();
		}
	}

	/**
	 * Does its work on the pool; it is silently dropped when onCreate has not created the pool.
	 */
	public void reloadVPNSettings() {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// The VPN stops only when all three flags are off and no zprotect config is
				// enabled. An enabled zprotect config keeps it running even with no features on.
				if (!hasFeatureEnabled() &&
						!ZipsStatistics.getBooleanStat("STAT_ZPROTECT_CONFIG_ENABLED", false)) {
					info("\tNo features of the VPN are enabled. We can stop it. ");
					ZVpnService.stopVpnIfRunning(vpnService.getApplicationContext());
				} else {
					info("\tSending current feature states to the native.. ");
					generatePhishingHtml("zwall/phishing_intercept.html", new File(vpnService.getFilesDir(), "phishing_intercept.html").getAbsolutePath());


					try {
						info("Reloading VPN Settings");
						ZVpnSettings settings = new ZVpnSettings(vpnService.getApplicationContext());

						// The clear command goes before the current list, so each reload resends
						// the complete feature state rather than just the changes.
						JSONObject cmdDisableAll = ZVpnSettings.createClearJSONCommand();
						String cmdDisableAllJsonStr = cmdDisableAll.toString();
						info("Sending clear command to device", "command", cmdDisableAllJsonStr);
						String jni_result = runApiCommandbyJNI(cmdDisableAllJsonStr);
						info("Command clear result", "result", jni_result);


						JSONArray cmds = settings.createJSONCommands(ZVpnService.isNetworkSinkholeEnabled, ZVpnService.isTunnelUnsecureTrafficEnabled, ZVpnService.isPhishingVpnEnabled);

						// Commands go to native code one at a time in array order; a JSONException
						// skips the rest of them.
						for (int i = 0; i < cmds.length(); i++) {
							JSONObject cmd = cmds.getJSONObject(i);
							String cmdJsonStr = cmd.toString();
							info("Sending command to device", "command", cmdJsonStr);
							jni_result = runApiCommandbyJNI(cmdJsonStr);
							info("Command result", "result", jni_result);
						}
					} catch (JSONException e) {

					}
				}
			}
		};
		if (fixedThreadPool != null) {
			fixedThreadPool.submit(runnable);
		}
	}
	
	public void reloadPhishingDBs() {
		info("Reloading phishing dbs...");
		fixedThreadPool.submit(this::restartPhishingResources);
	}

	/**
	 * Never returns null. Any failure, including a native reply that is not valid JSON, yields an
	 * empty JSONObject.
	 */
	public JSONObject getStats() {

		info("running getStats()");
		JSONObject res = null;
		try {
			JSONObject cmd = new JSONObject();
			cmd.put("Type", ZVpnSettings.VpnCommand.GET_STATS.getCode());
			String jni_result = runApiCommandbyJNI(cmd.toString());
			info("jni result: " + jni_result);
			JSONObject stats = new JSONObject(jni_result);
			res = stats;
		} catch (Exception e) {
			res = new JSONObject();
		}
		return res;
	}

	public void increasePhishingStat(int step) {
		// Step 0 counts URLs under STAT_PHISHING_STATS_URLS; any other step, for example 3,
		// increments STAT_PHISHING_STATS_STEP_3.
		if (step == 0) {
			ZipsStatistics.incStat("STAT_PHISHING_STATS_URLS", 1L);
		} else {
			ZipsStatistics.incStat("STAT_PHISHING_STATS_STEP_" + step, 1L);
		}
	}

	public void runPhishingCheck(final String key, final String url) {
		// When neither malicious-website stat is collected, the URL is answered clean without a
		// scan, still on the pool, so the reply path stays asynchronous.
		if(!ZipsStatistics.getInstance(vpnService.getApplicationContext()).getCollectStat(ThreatType.MALICIOUS_WEBSITE)
				&& !ZipsStatistics.getInstance(vpnService.getApplicationContext()).getCollectStat(ThreatType.MALICIOUS_WEBSITE_OPENED)) {
			info("\tPhishing threats are disabled. ");
			fixedThreadPool.submit(() -> notifyPhishingCheckClean(key, url));
		} else {
			info("zphish check on " + url + " with key " + key);
			fixedThreadPool.submit(new Runnable() {
				@Override
				public void run() {
					try {
						// Scans this single URL without following redirects; a non-empty result
						// means phishing.
						UrlScanTask urlScanTask = new UrlScanTask(Collections.singletonList(url), null, false);
						urlScanTask.setFollowRedirects(false);
						if (urlScanTask.runScan(phishingApi).isEmpty()) {
							info("\t url " + url + " found as clean");
							notifyPhishingCheckComplete(key, url, false);
						} else {
							info("\t url " + url + " found as phishing");
							notifyPhishingCheckComplete(key, url, true);
						}
					} catch (Exception e) {
						// A scan that throws is reported as clean, so native code still gets an
						// answer for the key.
						notifyPhishingCheckComplete(key, url, false);
					}
				}
			});
		}
	}

	/**
	 * Delegates to VpnService.protect; the tunnel thread uses it for TR sockets.
	 */
	public boolean protect(int socket) {
	   return vpnService.protect(socket);
	}
	
	public boolean sendPacket(byte[] incomingPacket, int packetLength, int protocol) {
		// Locking on this instance serializes sendPacketNative calls made from different threads.
		synchronized (this) {
			return sendPacketNative(incomingPacket, packetLength, protocol);
		}
	}

	/**
	 * Connect and disconnect both send the same WIFI_CHANGE command.
	 */
	private final NetworkCallback callback = new NetworkCallback() {
		@Override
		public void onConnect(String networkName, boolean isVpn) {
			info("onConnect():" + networkName);
			notifyVpnWifiChangeIfRunning(vpnService.getApplicationContext());
		}
		
		@Override
		public void onDisconnect(String network) {
			info("onDisconnect():" + network);
			notifyVpnWifiChangeIfRunning(vpnService.getApplicationContext());
		}
	};
	

	/**
	 * The pool, the IsRunning flag and the Handler are set before the tunnel thread starts.
	 * onVpnStarted fires, and the callback and receiver are registered, even when vpnInterface is
	 * null and stopSelf is called.
	 */
	public void onCreate(ParcelFileDescriptor vpnInterface) {
		info("onCreate()");
		fixedThreadPool = Executors.newFixedThreadPool(4);
		ZVpnService.IsRunning = true;
		handler = new Handler();
		if(ZDetectionInternal.getZVpnCallback() != null) {
			ZDetectionInternal.getZVpnCallback().onVpnStarted();
		}
		
		this.vpnInterface = vpnInterface;
		if (vpnInterface == null) {
			info("vpnInterface not able to be created, stopping..");
			vpnService.stopSelf();
		} else {
			final TunnelThread thread = new TunnelThread(vpnInterface.getFd());
			thread.start();
			info("Starting..");
		}

		ZDetectionInternal.addNetworkCallback(callback);

		IntentFilter language = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
		vpnService.registerReceiver(mLangReceiver, language);
	}

	/**
	 * On a locale change, the reload rewrites the block page in the new language and resends the
	 * commands.
	 */
	private BroadcastReceiver mLangReceiver = new BroadcastReceiver()  {
		@Override
		public void onReceive(Context ctxt, Intent i)  {
			reloadVPNSettings();
		}
	};

	public void onDestroy() {

        // The shutdown command is sent first, before the pool and phishing resources are released.
        try {
            info("Sending zvpn shutdown json command");
            JSONObject stop_cmd = ZVpnSettings.createShutdownJSONCommand();
            String stop_cmd_json_str = stop_cmd.toString();
            String jni_result = runApiCommandbyJNI(stop_cmd_json_str);
            info("ZVpnApi", "jni result", jni_result);
        } catch (JSONException e) {
        }
		info("onDestroy");
		ZVpnService.IsRunning = false;
		if(ZDetectionInternal.getZVpnCallback() != null) {
			ZDetectionInternal.getZVpnCallback().onVpnStopped();
		}
		
		// shutdown lets queued tasks finish but refuses new ones, so later submits to this pool
		// fail.
		fixedThreadPool.shutdown();
		phishingApi.closeNativeResources();

		// Unregistering is wrapped in a catch because failures here are ignored rather than
		// aborting teardown.
		try {
			vpnService.unregisterReceiver(mLangReceiver);
		} catch (Exception ignored) {
		}

		try {
			ZDetectionInternal.removeNetworkCallback(callback);
		} catch (Exception ignored) {
		}
	}

	public void onRevoke() {
		info("onRevoke");
		ZDetectionInternal.getDebugLogger().logEvent(ZLogLevel.DEBUG, "VPN Revoked");
		// Records that the user turned the VPN off, but only when phishing protection was on and
		// user control is allowed.
		if(ZVpnService.isPhishingVpnEnabled && VpnUtil.allowUserControl()) {
			ZDetectionInternal.getDebugLogger().logEvent(ZLogLevel.DEBUG, "Setting VPN user disabled.");
			ZipsStatistics.setBooleanStat("STAT_VPN_USER_ENABLED", false);
		}
		stopVpn();
	}

	public void stopVpn() {
		info("Stopping..");
		ZVpnService.IsRunning = false;
		
		if(ZDetectionInternal.getZVpnCallback() != null) {
			ZDetectionInternal.getZVpnCallback().onVpnStopped();
		}
		
		try {
			// If vpnInterface is null, this throws and closeNativeResources is skipped; the catch
			// absorbs both, and stopSelf still runs.
			vpnInterface.close();
			phishingApi.closeNativeResources();
		} catch (Exception ignored) {
		}
		vpnService.stopSelf();
	}

	public void deviceLog(String logmsg) {
		ZDetectionInternal.logEvent(ZLogLevel.DEBUG, logmsg);
	}

	/**
	 * Deduplicates by URL alone; key and safeAction are only logged. The alert is raised on the
	 * Handler's thread.
	 */
	public void notifyPhishing(String key, String url, boolean safeAction) {
		info("notifyPhishing(): " + url + " allowContinue:" + safeAction);
		if(alreadyNotified.contains(url)) {
			return;
		}
		
		alreadyNotified.add(url);
		handler.post(new Runnable() {
				 @Override
				 public void run() {
					        ZDetectionInternal.notifyPhishingAlert(url);
				 }
		});
		
	}

	public void notifyBlacklisted(final String hostOrDefault) {
		// The setting is checked before deduplication, so suppressed hosts are never added to
		// alreadyNotified.
		if(ZipsStatistics.getBooleanStat("STAT_ZPROTECT_DISABLE_SINKHOLE_NOTIFICATIONS", false)) {
			info("notifyBlacklisted() not showing, disabled by zprotect setting");
			return;
		}

		info("notifyBlacklisted(): " + hostOrDefault);
		if(alreadyNotified.contains(hostOrDefault)) {
			return;
		}
		
		alreadyNotified.add(hostOrDefault);
		handler.post(new Runnable() {
				 @Override
				 public void run() {
					 // A null host or "default" shows the block-all toast; any other value is
					 // named in the single-host toast.
					 if(hostOrDefault == null || hostOrDefault.equals("default")) {
						 Toast.makeText(vpnService, vpnService.getString(R.string.network_sinkhole_block_all), Toast.LENGTH_LONG).show();
					 } else {
						 Toast.makeText(vpnService, vpnService.getString(R.string.network_sinkhole_block_single, hostOrDefault), Toast.LENGTH_LONG).show();
					 }
				 }
		});
	}

	public void reportPhishing(String key, final String url, boolean allowContinue) {
		info("reportPhishing(): " + url + " visited:" + allowContinue);
		String uniqueString = url + "#" + allowContinue;
		if(alreadyReported.contains(uniqueString)) {
			return;
		}
		
		alreadyReported.add(uniqueString);
		// allowContinue true reports the URL as opened, false reports it as visited.
		if(allowContinue) {
			new ZThreatReporter().maliciousUrlOpened(url);
		} else {
			new ZThreatReporter().maliciousUrlVisited(url);
		}
		
	}

	public void notifyWhitelisted(String url) {
		info("notifyWhitelisted(): " + url);
		SharedPreferences whitelist = vpnService.getSharedPreferences("zvpn_whitelist", Context.MODE_PRIVATE);
		Set<String> oldwhitelisted = whitelist.getStringSet("whitelist", new HashSet<>());
		// Edits a copy, because Android forbids changing the set that SharedPreferences returns.
		Set<String> newwhitelisted = new HashSet<>(oldwhitelisted);
		if(url.startsWith("http")) {
			String host = null;
			try {
				host = URI.create(url).getHost();
			} catch (IllegalArgumentException ignored) {
			}
			newwhitelisted.add(host != null ? host : url);
		} else {
			newwhitelisted.add(url);
		}
		whitelist.edit().putStringSet("whitelist", newwhitelisted).apply();

		// Posting to the Handler ends with reloadVPNSettings submitting to the pool, so the new
		// whitelist reaches native code asynchronously.
		handler.post(new Runnable() {
			@Override
			public void run() {
				reloadVPNSettings();
			}
		});
	}

	/**
	 * Affects only a TunnelThread that has not yet called sendFDbyJNI.
	 */
	public void setVpnUseSendPacketAPI(boolean enable) {
		vpnUseSendPacketAPI = enable;
	}
}
