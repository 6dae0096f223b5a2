/*
 * Runs an Android VPN service that keeps one OS tun interface and a set of tagged outbound
 * tunnels, and relays packets between them. onStartCommand hands its work to a worker thread. That
 * thread validates the configuration with canStartTunnel, builds the tun interface with
 * configureVPNService and calls ConnectTunnel for every tag. Each tag owns an SC.TunnelTuple in
 * tunnelTuples, whose reconnect thread retries startVPN with quick and then slow back-off until it
 * succeeds or shutdown is set. Relay threads read the tun and ask routingLogicForTun which channel
 * carries each packet, opening per-app, split UDP or MTD channels on demand. Many threads share
 * state: tunnelTuples and splitTuples are synchronized maps, mInterface is an AtomicReference and
 * shutdownTunnel is volatile, while receivers, an alarm and a Messenger connect the service to the
 * system and the app.
 */
package com.elrero.centaur.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.ProxyInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.RemoteException;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.system.OsConstants;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elrero.common.MiLog;
import com.elrero.common.utils.StringUtils;
import com.elrero.common.utils.UtilHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Handler.Callback is used only to show toasts, IVPNConfigHolder is served by getVpnConfig, and
 * ProbeInterface.Listener lets a failed probe force a reconnect through onProbeFailed.
 */
public class MIVpnService extends VpnService
                            implements android.os.Handler.Callback,
                                IVPNConfigHolder,
                                ProbeInterface.Listener {

    private static final String TAG = "MIVpnService";
    /**
     * Static, so other components can read it without a service reference. Only the
     * MSG_FAIL_PRIVATE_KEY and MSG_NORMAL_PRIVATE_KEY messages from the app change it.
     */
    public static Boolean failPrivateKey = false;
    /**
     * Set in onCreate and cleared in onDestroy. The static helpers isRestarting and
     * setConfigValidationResult test it for null, because they can run while no service instance
     * exists.
     */
    private static MIVpnService miVpnService = null;
    private MIAnalytics analytics;
    /**
     * Sent in the packet-encoding request header, and used as the upper bound in configureVPNTun.
     * A server announcing version 2 fails the handshake, while a server announcing 1 passes.
     */
    private static final int supportedIpVpnPktEncodingVersion = 1;
    // private member variables

    public Network activeNetwork;
    /**
     * Filled by getSystemDNSServers with the first non-link-local address of the default network,
     * with port 0. It is reset to null on network changes, on DNS config changes and when the
     * service stops.
     */
    public InetSocketAddress interfaceIP; // default device IP
    private RoutingLogic routingLogic;
    /**
     * Both alarm fields are static and built once in initAlarmManager. setupAlarm, cancelAlarm and
     * isAlarmRunning all derive their PendingIntent from the same intent with request code 0. This
     * shared intent is what lets isAlarmRunning find the alarm that setupAlarm registered.
     */
    static private AlarmManager alarmManager;
    private static Intent alarmAutoStartIntent;
    private static TrackBlockedSites trackSites;
    private PendingIntent mConfigureIntent;
    private MIMTDManager mtdManager;
    private VpnConfiguration vpnConfig;
    /**
     * Cached result of AppConfigManager.processConfiguration. It is shared by all instances and
     * written by the start worker, the config update thread and the static setter, hence volatile.
     * Null means the configuration has not been processed, which makes onStartCommand and
     * canStartTunnel process it again.
     */
    private static volatile ConfigValidationResult configValidationResult = null;

    /**
     * Holds the reply that the OS tun interface is built from. onStartCommand seeds it with a bare
     * "200 OK" status and no headers, so the first configureVPNTun call for TAG_OS_TUN passes the
     * status check and builds from the stored lists. startVPN and the reconnect thread also
     * synchronize on this object, so two interface builds never overlap.
     */
    private ByteBuffer handshakeBuffer;
    /**
     * While true, reconnect loops leave, startVPN and startSplit return at once, and
     * stopTunnelBase closes every tuple. onStartCommand clears it before bringing a new interface
     * up.
     */
    private volatile boolean shutdownTunnel;
    // set when the app reports a missing key, cleared on keychain changes
    private volatile boolean keyNotExist = false;
    /**
     * When set, the next onStartCommand tears everything down before reconnecting. Each reconnect
     * thread clears it when it ends.
     */
    private volatile boolean restartTunnelNextCheck = false;
    /**
     * The app's reply Messenger, set by MSG_BIND or MSG_CONNECT and cleared by MSG_UNBIND. While
     * it is null, state messages are only stored for later replay, and canStartTunnel may launch
     * MainActivity to obtain certificate consent.
     */
    private Messenger activityMessenger;
    /**
     * The handler is created during field initialization, so it runs on the thread that constructs
     * the service, which is the main thread for Android services. onBind returns this binder to
     * the app. The service also posts MSG_CONNECT_SOCKET to itself through it, so that
     * ConnectTunnel runs off the relay and reconnect threads.
     */
    private Messenger messenger = new Messenger(new MessageHandler());

    /**
     * Keyed by TAG_OS_TUN, by configured tags and by per-app tags made with append(uid). Tags are
     * compared with == throughout, so only the shared VpnConfiguration constants match themselves.
     * Iterating the map needs synchronized(tunnelTuples), as Collections.synchronizedMap requires,
     * or a copy of its values.
     */
    private Map<Object, SC.TunnelTuple> tunnelTuples = Collections.synchronizedMap(new HashMap<Object, SC.TunnelTuple>());
    /**
     * Holds one tuple per source address, keyed by TAG_SPLIT.append(inAddr), for split UDP flows.
     * cleanZombieRelayThreads removes entries once they pass the UDP idle timeout.
     */
    private Map<Object, SC.TunnelTuple> splitTuples = Collections.synchronizedMap(new HashMap<Object, SC.TunnelTuple>());

    /**
     * Every closer uses getAndSet(null) before calling close(), so only one thread closes a given
     * descriptor. A null value tells onStartCommand and the OS tun reconnect thread that an
     * interface must be built.
     */
    private AtomicReference<ParcelFileDescriptor> mInterface = new AtomicReference<ParcelFileDescriptor>();
    /**
     * A start command that arrives while this worker is alive is ignored, so at most one start
     * worker runs at a time.
     */
    private Thread createThread = null;
    // dynamic routes received from the server, applied while building the next tun interface
    private Map<Object, ArrayList<VpnRoute>> additionalRoutes = Collections.synchronizedMap(new HashMap<Object, ArrayList<VpnRoute>>());
    /**
     * Reset when the OS tun starts, and written to a session log in stopTunnelBase, only when
     * GlobalState.isCollectPerformanceStats() is true.
     */
    PerfCounters perfCntr = new PerfCounters();

    /**
     * SimpleDateFormat is not thread-safe, so reconnect threads synchronize on this instance while
     * formatting the next retry time.
     */
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    // device DNS servers of the default network
    public ArrayList<InetAddress> deviceDNSList = new ArrayList<InetAddress>();
    /**
     * Each SC.MultiTagsMap here maps a text key to the set of tags that reported it, held as
     * ConcurrentHashMap key-set views. add and remove work on one (key, tag) pair, so two tags can
     * report the same value. This one holds the DNS server IPs announced in the handshake's DNS
     * server header.
     */
    public SC.MultiTagsMap serverDNSIpList = new SC.MultiTagsMap();
    /**
     * Search domains announced in the handshake's resolvable-domains header, stored per tag. They
     * are used only when the configuration has no search domain list of its own.
     */
    public SC.MultiTagsMap searchDomainList = new SC.MultiTagsMap();
    /**
     * Route object names from the handshake's ATC route header. routingLogicForTun checks the key
     * "App" to decide whether a tag gets per-app TCP tunnels.
     */
    public SC.MultiTagsMap atcRouteList = new SC.MultiTagsMap();
    /**
     * Tun addresses assigned by the server per tag. When no tun IP is configured, every key
     * becomes a host address on the interface.
     */
    public SC.MultiTagsMap deviceTunIPList = new SC.MultiTagsMap();
    /**
     * Server addresses announced per tag, read by getTaggedSentryIP.
     */
    public SC.MultiTagsMap serverSenIPList = new SC.MultiTagsMap();
    /**
     * IPv4 addresses that each tag's auth FQDN resolved to, kept by hasAuthIPChanged.
     * configureVPNTun adds a host route for each of them.
     */
    public SC.MultiTagsMap authIPList = new SC.MultiTagsMap();

    /**
     * Maps a tunnel DNS server to the device DNS server at the same position, as built by
     * mapDNSServers. matchDNS reads it to redirect split DNS queries.
     */
    public HashMap<InetAddress, InetAddress> dnsMap = new HashMap<InetAddress, InetAddress>(2);
    /**
     * The reverse pairing, from device DNS server to tunnel DNS server. getSystemDNSServers seeds
     * every device server mapped to itself, and configureVPNTun then overwrites the values.
     */
    public HashMap<InetAddress, InetAddress> d2sDnsMap = new HashMap<InetAddress, InetAddress>(2);

    private NetStatusReceiver networkChangeReceiver = null;
    /**
     * Guards registration, so setupReceivers and closeReceivers register and unregister the
     * receivers only once each.
     */
    private Boolean isNetworkReceiverRegistered = false;

    private AppConfigurationsReceiver appReceiver = null;
    private Boolean isAppReceiverRegistered = false;

    /**
     * The three service-wide error texts are joined into the retry info by generateRetryInfoMsg.
     * isNetworkAvailable writes networkErrorMsg, canStartTunnel writes configErrorMsg, and
     * resetErrorMessages clears all three.
     */
    private String serverErrorMsg = "";
    private String configErrorMsg = "";
    private String networkErrorMsg = "";

    public MIVpnService() {

        super();
    }

    /**
     * Returns null before onCreate and after onDestroy, so callers must check it.
     */
    static public MIVpnService getMiVpnService() {
        return miVpnService;
    }

    /**
     * Runs on the main thread and moves all work to one worker thread. Every path returns
     * START_STICKY, so the system recreates the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        MiLog.d(TAG, "----Received VPN start command: '" + startId+"' keyNotExist= "+keyNotExist);
        final GlobalState gs = (GlobalState)getApplication();
            // only if end user wants the tunnel, let the tunnel come up.
        if (!MainActivity.getEnableTunnel(gs)) {
            MiLog.d(TAG, "User Intent is off. Not attempting to Connect Tunnel");
            return START_STICKY;
        }
        // A worker still running from an earlier start command stands in for this one. The check
        // and the assignment below both run on the main thread, so they cannot interleave with
        // each other.
        if((createThread!=null) && (createThread.isAlive()) ){
            MiLog.d(TAG, "create thread is running, not attempting to Connect Tunnel");
            return START_STICKY;
        }

        // onStartCommand work is done in a separate thread
        MiLog.d(TAG,"START_THREAD|SRVC|"+Process.myTid());
        createThread = new Thread("start-command") {
            public void run() {
                MiLog.d(TAG,"START_THREAD|S-CMD|"+Process.myTid());
                // The MTD log is saved and user preferences are reloaded before any decision that
                // depends on them.
                MIMTDManager.saveMTDLog(getApplicationContext());
                gs.loadUserPrefs();
                // A restart requested after an error tears down every tuple and the interface
                // without stopping the service. The code below then finds mInterface null and
                // takes the full bring-up path.
                if (isRestartTunnelNextCheck()) {
                    MiLog.i(TAG, "restart by error");

                    setRestartTunnelNextCheck(false);
                    setShutdownTunnel(true);

                    stopTunnelBase(false, false, true);
                }

                // Without an interface the full bring-up runs. With an interface only the MTD
                // status is refreshed. Both paths then reach the per-tag health checks below,
                // unless they return early.
                if (mInterface.get() == null) {
                    // Cleared first; while it is set, startVPN and the reconnect loops would give
                    // up at once.
                    setShutdownTunnel(false);

                    // The service is promoted to the foreground with an empty text before the
                    // slower configuration work begins.
                    MINotification.startForeground(VpnConfiguration.UI_NOTIFICATION_DEFAULT, MIVpnService.this, "");

                    // The saved UI state is backed up because sending STATE_GETING_CONF overwrites
                    // lastState. After processing it is restored, or reset when there was none; a
                    // resource id of -1 marks an empty state.
                    if (configValidationResult == null) {
                        SC.ActivityMessage lastStateBkUp = lastState.messageResourceId != -1 ?
                                new SC.ActivityMessage(lastState) : null;
                        sendMessageToActivity(R.string.srv_msg_config, "", "", Constants.STATE_GETING_CONF);
                        MINotification.startForeground(VpnConfiguration.UI_NOTIFICATION_DEFAULT, MIVpnService.this
                                , getString(R.string.srv_msg_config));
                        configValidationResult = AppConfigManager.processConfiguration(gs,
                                ConfigurationParserFactory.CfgParserType.NONE);
                        if (lastStateBkUp != null) {
                            sendMessageToActivity(lastStateBkUp.messageResourceId,
                                    lastStateBkUp.messageParams, lastStateBkUp.additionalInfo, lastStateBkUp.messageType);
                        } else {
                            lastState.reset();
                        }
                    }
                    // Read from GlobalState only after processing, so it reflects the latest
                    // result.
                    vpnConfig = gs.getVpnConfig();
                    setupAlarm();

                    // A null activeNetwork means DNS has not been read since the last network
                    // change. configureVPNTun needs deviceDNSList to pair tunnel DNS servers with
                    // device ones.
                    if (activeNetwork==null) {
                        getSystemDNSServers();
                    }

                    // Allocated once with room for 131070 bytes. After the put, flip sets the
                    // limit to the reply length, because configureVPNTun reads the backing array
                    // only up to the limit.
                    if (handshakeBuffer==null) {
                        handshakeBuffer = ByteBuffer.allocate(131070);

                        handshakeBuffer.put("HTTP/1.1 200 OK\r\n\r\n".getBytes(Charset.defaultCharset()));
                        handshakeBuffer.flip();
                    }

                    // For TAG_OS_TUN this checks MTD status, configuration validity and VPN
                    // consent, but not network availability.
                    SC.StatusCode statusCode = canStartTunnel(VpnConfiguration.TAG_OS_TUN);
                    if (statusCode==SC.StatusCode.OK) {
                        try {
                            // Called before the interface is built so authIPList holds the current
                            // auth addresses when host routes are added. The return value is not
                            // needed here.
                            MIVpnService.this.hasAuthIPChanged(vpnConfig);
                            // Builds the interface from the seeded reply, then starts the OS tun
                            // reconnect thread, which opens the tun channel and its relay thread.
                            configureVPNService(VpnConfiguration.TAG_OS_TUN, handshakeBuffer);
                            ConnectTunnel(VpnConfiguration.TAG_OS_TUN, true, null);
                        } catch (Exception e) {
                            MiLog.reportException(TAG,e);
                        }
                    } else {
                        // A configuration error shows the joined network, config and server
                        // messages and ends the worker. Other errors with a message resource show
                        // the MTD manager's error text and end it too. An error that maps to
                        // resource 0 falls through to the checks below.
                        MiLog.w(TAG, "Cannot start OS_TUN : " + statusCode.name());
                        int strid = SC.getErrorResourceId(statusCode);
                        if (statusCode == SC.StatusCode.ERR_CONFIGURATION) {
                            // configuration error
                            String extraInfo = generateRetryInfoMsg(
                                null,null);

                            sendMessageToActivity(strid, "", extraInfo
                                , Constants.MSG_STOPPED);
                            MINotification.startForeground(VpnConfiguration.UI_NOTIFICATION_DEFAULT, MIVpnService.this, extraInfo);
                            return;

                        } else if (strid != 0) {
                            String extraInfo = "";
                            if (mtdManager!=null) {
                                extraInfo=mtdManager.getErrorMessage();
                            }
                            sendMessageToActivity(strid, "", extraInfo
                                , Constants.MSG_STOPPED);
                            MINotification.startForeground(VpnConfiguration.UI_NOTIFICATION_DEFAULT, MIVpnService.this, extraInfo);
                            return;
                        }
                    }
                } else {
                    // In MTD-only mode there are no tagged tunnels to check, so the worker ends
                    // after refreshing the MTD status.
                    if (AppConfigManager.isMTD()) {
                        if (mtdManager != null) {
                            MIMTDManager.getMtdStatus();
                        }
                        if (AppConfigManager.isMTDOnly()) {
                            MiLog.d(TAG,"STOP_THREAD|S-CMD|"+Process.myTid());
                            return;
                        }
                    }
                }
                // Health checks for an existing setup; they are skipped when no configuration is
                // loaded.
                if (vpnConfig!=null && !vpnConfig.isEmpty()) {

                    SC.TunnelTuple chk = tunnelTuples.get(VpnConfiguration.TAG_OS_TUN);
                    // If the auth addresses changed, the OS tun tuple is closed and reconnected
                    // with a reset reason. A non-null reason makes the reconnect thread close and
                    // rebuild the interface, which then gets host routes for the new addresses.
                    if (hasAuthIPChanged(vpnConfig)) {
                        MiLog.i(TAG, "Access Auth IP is changed");

                        closeTunnelTuple(chk, false, "AuthIP is changed");

                        ConnectTunnel(VpnConfiguration.TAG_OS_TUN, true, "AuthIP is changed");
                    } else {
                        // A missing or closed tun channel is reconnected with a reset reason, so
                        // the interface is rebuilt as well.
                        if (chk == null || chk.channel == null) {
                            ConnectTunnel(VpnConfiguration.TAG_OS_TUN, true, "TUN broken");
                        } else {
                            // Idle time is now minus channel.getLastTime(2). With an ATP idle
                            // limit of 300 s the threshold is 300000 ms: 310000 ms idle
                            // reconnects, while 200000 ms only logs.
                            long lastT = System.currentTimeMillis() - chk.channel.getLastTime(2);
                            if (lastT > (vpnConfig.getAtpProbeIdleLimitReconnect() * 1000L)) {
                                MiLog.i(TAG, "tun idle timeout, restart " + lastT);
                                closeTunnelTuple(chk, false, "Tun idle timeout");
                                ConnectTunnel(VpnConfiguration.TAG_OS_TUN, true, "Tun idle timeout");
                            } else {
                                MiLog.d(TAG, "tun not idle " + lastT);
                            }
                        }
                    }

                    // Every configured tag must have a tuple. A new tag connects at once. A tuple
                    // without a channel connects at once only when it has no buffer; with a
                    // buffer, ConnectTunnel waits until packets are queued.
                    Collection<? extends Object> tt = vpnConfig.getTunnelTags();
                    for (Object tag : tt) {

                        SC.TunnelTuple chk2 = tunnelTuples.get(tag);
                        if (chk2==null) {
                            ConnectTunnel(tag, true, null);
                        } else if (chk2.channel==null) {
                            ConnectTunnel(tag, chk2.chanbuf==null, null);
                        }
                    }

                    // Iterates a copy because ConnectTunnel may add tuples. The tuples left after
                    // skipping configured tags and the OS tun are the per-app ones created with
                    // append(uid).
                    Iterator<SC.TunnelTuple> iterator = new ArrayList<SC.TunnelTuple>(tunnelTuples.values()).iterator();
                    while (iterator.hasNext()) {
                        SC.TunnelTuple chk2 = iterator.next();

                        if (tt.contains(chk2.tag)) {
                            continue;
                        } else if (chk2.tag==VpnConfiguration.TAG_OS_TUN) {
                            continue;
                        }

                        if (chk2.channel==null) {
                            ConnectTunnel(chk2.tag, chk2.chanbuf==null, null);
                        } else {
                            // Per-app tags carry the owning uid as their sub-tag. getNameForUid
                            // may return a name with a ':' suffix, so only the text before the
                            // first ':' is kept for the log.
                            Integer userId = (Integer) ((VpnTag)chk2.tag).subTag();
                            String userName = null;

                            if (userId!=null) {
                                userName = getPackageManager().getNameForUid(userId);
                                if (userName!=null) {
                                    userName = userName.split(":")[0];
                                }
                            }
                            MiLog.v(TAG, "*"+chk2.tag+"* already connected for '"+userName+"' "
                                + chk2.channel.getConnInfo());
                        }
                    }
                }
                // Removes split tuples idle past the UDP timeout and per-app tuples whose uid no
                // longer maps to a package.
                cleanZombieRelayThreads();

                MiLog.d(TAG,"STOP_THREAD|S-CMD|"+Process.myTid());
            } //end run
        };
        createThread.start();
        return START_STICKY;
    }

    @Override
    public void onCreate()
    {
        MiLog.v(TAG, "service on create called");
        try {
            // Everything is inside one try block, so a failure at any step is only logged.
            // routingLogic may then stay null, which is why stopTunnel and the receiver check it
            // before use.
            super.onCreate();

            ((GlobalState) getApplication()).loadUserPrefs();

            // Set before the receivers are registered, so callbacks and static helpers can already
            // reach the instance.
            miVpnService = this;
            analytics = new MIAnalytics(this);
            initAlarmManager();
            setupReceivers();
            routingLogic = new RoutingLogic(getApplicationContext());
        } catch (Exception e) {
            MiLog.e(TAG,e.toString());
        }
    }


    @Override
    public void onDestroy()
    {
        MiLog.v(TAG, "service on destroy called");
        // Receivers are removed before super.onDestroy, and the singleton is cleared last.
        closeReceivers();
        super.onDestroy();
        miVpnService = null;
    }

    @Override
    public void onRevoke()
    {
        MiLog.d(TAG, "VPN Revoke called");
        // Android calls onRevoke when the VPN permission is withdrawn or another VPN takes over.
        // The full stop also stops the service and tells the app.
        stopTunnel();
        super.onRevoke();
    }

    @Override
    public boolean handleMessage(Message message)
    {
        if (message!=null) {
            // message.what is used as a string resource id for the toast. Returning true marks
            // every message as handled.
            Toast.makeText(this, message.what, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Returns true when any non-null tuple has restarting set. Once ret is true, the condition
     * keeps it true for every later tuple. The map is locked because its values are iterated, and
     * the instance is tested again after taking the lock.
     */
    static public boolean isRestarting() {
        boolean ret=false;
        if (miVpnService!=null) {
            synchronized(miVpnService.tunnelTuples) {
                if (miVpnService!=null) {
                    Iterator<SC.TunnelTuple> iterator = miVpnService.tunnelTuples.values().iterator();
                    while (iterator.hasNext()) {
                        SC.TunnelTuple ot = iterator.next();
                        if (ot!=null) {
                            if (ret || ot.restarting) {
                                ret=true;
                            } else {
                                ret=false;
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Returns false for a tag that has no tuple.
     */
    public boolean isRestarting(Object tag) {
        SC.TunnelTuple chk = tunnelTuples.get(tag);
        if (chk!=null) {
            return chk.restarting;
        }
        return false;
    }

    /**
     * Starts the relay thread that reads packets from the tun channel, unless one is already
     * alive. Its provider routes each packet through routingLogicForTun, sends DNS queries to
     * per-source split tuples, and closes the OS tun tuple without a buffer when input fails.
     * getCacheSocket returns null because the tun side never buffers.
     */
    private void connectTun(final SC.TunnelTuple ot) throws ClosedByInterruptException, InterruptedException {
        if ((ot.relayThread != null) && (RelayManager.sInstance().isAlive(ot.relayThread))) {
            MiLog.d(TAG, "connect tun - thread is already running");
        } else {
            ot.relayThread = new RelayThread(this, RelayThread.TrafficDirection.TUN_TO_SENTRY,
                ot.channel, true, AppConfigManager.isMTD(),
                new RelayThread.SocketProvider() {
                    @Override
                    public void onLooperPrepared(Looper l) {
                        ot.relayLooper = l;
                        MiLog.v(ot.tag.toString(), "Using looper in relay thread "+l);
                    }
                    @Override
                    public SocketTunnelInterface getDnsSocket(
                            RelayThread.TrafficDirection d,
                            InetSocketAddress inAddr,
                            InetSocketAddress outAddr,
                            int protocol) {
                        // One split tag per source address gives each querying socket its own UDP
                        // channel. The destination is replaced by the device DNS server that
                        // matchDNS pairs with the tunnel DNS server.
                        VpnTag splitTag = VpnConfiguration.TAG_SPLIT.append(inAddr);

                        InetAddress newDst = matchDNS(outAddr.getAddress());

                        startSplit(splitTag, new InetSocketAddress(newDst, outAddr.getPort()));
                        SC.TunnelTuple tt = splitTuples.get(splitTag);

                        // Null when startSplit failed, so the packet has no channel.
                        return (tt!=null) ? tt.channel : null;
                    }
                    @Override
                    public SocketTunnelInterface getOutSocket(RelayThread.TrafficDirection d, InetSocketAddress inAddr,
                        InetSocketAddress outAddr, int protocol) {
                        return routingLogicForTun(d, inAddr, outAddr, protocol, ot);
                    }
                    @Override
                    public void closeInSocket(Object cause) {
                        if (ot.channel != null) {
                            MiLog.w(ot.tag.toString(), "Closing android TUN channel due to " + cause);
                            closeTunnelTuple(ot, false, cause.toString());
                        }
                    }
                    @Override
                    public SocketTunnelInterface getCacheSocket() {
                        return null;
                    }
                }
            );
            // A relay thread without an input socket raises ClosedByInterruptException. startVPN
            // treats that exception as a quiet failure: nothing is shown to the user, and the
            // reconnect loop tries again.
            if ((ot.relayThread == null) || (ot.relayThread.getInSocket() == null)) {
                throw new ClosedByInterruptException();
            }
            RelayManager.sInstance().startRelayThread(ot.relayThread, this);
            MiLog.i(TAG, "OS_TUN RT set");
        }
    }

    /**
     * The reverse relay reads from a tagged server channel and writes into the OS tun channel.
     * getCacheSocket returns the pipe buffer only while it holds packets, so packets queued before
     * the connection existed are passed on first. On input failure the tuple keeps a fresh buffer
     * when the tag's retry-on-demand is set.
     */
    private void connectVPN(final SC.TunnelTuple ot, final Object tag) throws ClosedByInterruptException, InterruptedException {
        if ((ot.relayThread != null) && (RelayManager.sInstance().isAlive(ot.relayThread))) {
            MiLog.d(TAG, "connect VPN - thread is already running");
        } else {
            ot.relayThread = new RelayThread(this, RelayThread.TrafficDirection.SENTRY_TO_TUN,
                ot.channel, true, false,
                new RelayThread.SocketProvider() {
                    @Override
                    public void onLooperPrepared(Looper l) {
                        ot.relayLooper = l;
                        MiLog.v(ot.tag.toString(), "Using looper in relaythread "+l);
                    }
                    @Override
                    public SocketTunnelInterface getCacheSocket() {
                        if ((ot.chanbuf!=null) && ((PipeSocketImpl)ot.chanbuf).hasPackets()) {
                            return ot.chanbuf;
                        } else {
                            return null;
                        }
                    }
                    @Override
                    public SocketTunnelInterface getOutSocket(RelayThread.TrafficDirection d, InetSocketAddress inAddr,
                            InetSocketAddress outAddr, int protocol) {
                        if (MiLog.isVerboseEnabled()) {
                            if (MiLog.logTraffic == MiLog.TV_ALL) {
                                MiLog.v(ot.tag.toString(), d + " IP: " + inAddr + " -> " + outAddr + " proto: " + protocol + " via tunnel " + ot.tag);
                            }
                        }
                        return getOsTunChannel();
                    }
                    @Override
                    public void closeInSocket(Object cause) {
                        if (ot.channel != null) {
                            MiLog.v(ot.tag.toString(), "Closing " + tag + " SSL channel due to " + cause);
                            closeTunnelTuple(ot, vpnConfig.getTaggedRetryOnDemand(tag), cause.toString());
                        }
                    }
                    @Override
                    public SocketTunnelInterface getDnsSocket(
                            RelayThread.TrafficDirection d,
                            InetSocketAddress inAddr,
                            InetSocketAddress outAddr,
                            int protocol) {
                        return null;
                    }
                }
            );
            if ((ot.relayThread == null) || (ot.relayThread.getInSocket() == null)) {
                throw new ClosedByInterruptException();
            }
            RelayManager.sInstance().startRelayThread(ot.relayThread, this);
            MiLog.i(TAG, "*" + tag + "* RT started");
        }

    }

    /**
     * Returns true when the reconnect loop should stop: on success, shutdown, a missing tuple, or
     * a required user consent. Returns false to retry; an unavailable identity certificate and
     * network or configuration errors are retried.
     */
    private boolean startVPN(final Object tag) {

        SC.StatusCode canStart = canStartTunnel(tag);
        SC.TunnelTuple ot = tunnelTuples.get(tag);
        if (canStart != SC.StatusCode.OK) {
            MiLog.d(TAG,"*" + tag + "* canStartTunnel code: "+canStart);
            // The config error is copied into the tuple, so generateRetryInfoMsg(tag) can show it
            // for this tag.
            if (canStart == SC.StatusCode.ERR_CONFIGURATION && ot != null) {
                ot.configErrorMsg = configErrorMsg;
            }
            if (canStart == SC.StatusCode.ERR_IDENTITY_CERT) {
                sendMessageToActivity(tag, R.string.srv_msg_error, "",
                    "Identity cert is not available"
                    , Constants.MSG_CONNECT_ERROR);
            }

            // return true if outside our control, false otherwise
            return canStart == SC.StatusCode.ERR_USER_CONSENT || ot == null;
        }

        if(isShutdownTunnel()) {
            return true;
        }

        if (ot==null) {
            MiLog.w(TAG, "Cannot find tag *" + tag + "*alias=");
            return true;
        }

        try {
            // The tunnel environment is worked out from the configuration before any channel is
            // opened.
            SC.determineTunnelEnv(vpnConfig);
            if (tag == VpnConfiguration.TAG_OS_TUN) {
                MiLog.i(TAG, "*" + tag + "* tunnel starting");

                analytics.reportAnalytics(this);

                if (GlobalState.isCollectPerformanceStats()) {
                    perfCntr.resetAll();
                }

                // The tun channel is opened once per tuple. It is put in blocking mode only on API
                // levels below 23.
                if (ot.channel==null) {
                    SocketTunnelInterface oc = TunnelSocketFactory.getChannel("tun", tag);
                    oc.connect(this, vpnConfig);
                    oc.configureBlocking(Build.VERSION.SDK_INT < 23);
                    ot.channel=oc;
                }
                sendMessageToActivity(tag, R.string.srv_msg_started, "", "",
                        Constants.MSG_STARTED);

                // The started message goes out before the relay thread starts, so the app shows
                // the state even when connectTun then throws.
                connectTun(ot);
            } else if (tag == VpnConfiguration.TAG_MTD) {

                MiLog.i(TAG, "*"+tag + "* tunnel starting");
                if (ot.channel==null) {
                    MtdTunnelSocketImpl oc = (MtdTunnelSocketImpl)
                        TunnelSocketFactory.getChannel("mtd", tag);
                    if (mtdManager == null) {
                        MiLog.d(tag,"from startvpn");
                        mtdManager = new MIMTDManager(this, getVpnConfig());
                    }
                    mtdManager.initMTDSocket(oc);
                    oc.connect(this, vpnConfig);
                    oc.configureBlocking(GlobalState.tunnelBlockingMode);
                    ot.channel=oc;
                }

            } else if (AppConfigManager.isMTDOnly()) {
                // In MTD-only mode other tags are not started, but true is returned so their
                // reconnect loops end.
                MiLog.v(TAG, "startVPN tag not applicable "+tag);
            } else {

                MiLog.i(TAG, "*"+tag + "* tunnel starting");
                sendMessageToActivity(tag, R.string.srv_msg_connecting, vpnConfig.getTaggedServer(tag), ""
                        , Constants.MSG_TEXT);

                // createAppTunnel connects, sends the handshake and leaves the reply in buf.
                // ByteBuffer.equals compares the remaining bytes, so the interface is reconfigured
                // only when this reply differs from the stored handshakeBuffer content.
                if (ot.channel == null) {
                    ByteBuffer buf = ByteBuffer.allocate(131070);
                    ot.channel = createAppTunnel(ot, buf);

                    // stop may have been requested while connecting: close the new connection
                    if (isShutdownTunnel()) {
                        if (ot.channel != null) {
                            MiLog.v(TAG, "*"+tag + "* closing SSL connection because stop connection called");
                            ot.channel.close();
                            ot.channel = null;
                        }
                        return true;
                    }
                    // Shares a lock with the OS tun reconnect thread, so only one thread builds
                    // the interface at a time.
                    synchronized (handshakeBuffer) {
                        if (!handshakeBuffer.equals(buf)) {
                            configureVPNService(tag, buf);
                        }
                    }

                }

                sendMessageToActivity(tag, R.string.srv_msg_connected, vpnConfig.getTaggedServer(tag), ""
                        , Constants.MSG_CONNECTED);

                // getOsTunChannel also creates an empty OS tun tuple if none exists. A missing tun
                // channel is requested through the service's own handler, which then calls
                // ConnectTunnel for TAG_OS_TUN.
                if (getOsTunChannel() == null) {
                    Message message = Message.obtain(null, Constants.MSG_CONNECT_SOCKET, VpnConfiguration.TAG_OS_TUN);

                    try {
                        messenger.send(message);
                    } catch (RemoteException ex) {
                        MiLog.reportException(TAG,ex);
                    }
                }
                connectVPN(ot, tag);
            }
        } catch (Exception ex) {
            // The error text is the exception message, or its toString when there is no message.
            // An UnknownHostException without a cause becomes "Unknown host " followed by its
            // message, which is normally the host name.
            String str = null;
            if (ex.getMessage() == null) {
                str = ex.toString();
            } else {
                str = ex.getMessage();
            }

            if (ex instanceof UnknownHostException && ex.getCause() == null) {
                str = "Unknown host " + ex.getMessage();
            }

            MiLog.w(TAG, "*"+tag + "* Connection failed: " + ex);
            // ClosedByInterruptException is treated as a cancellation: nothing is reported, no
            // error text is stored and the channel is kept. Every other failure closes the channel
            // so the next attempt opens a new one.
            if (!(ex instanceof ClosedByInterruptException)) {
                MiLog.reportException(TAG, ex);
                sendMessageToActivity(tag, R.string.srv_msg_error, "", getString(R.string.srv_msg_error_extra, str)
                    , Constants.MSG_CONNECT_ERROR);

                ot.serverErrorMsg = getString(R.string.srv_msg_error_extra, str);

                if (ot.channel != null) {
                    MiLog.d(TAG, tag+"* closing SSL connection due to " + ex);
                    ot.channel.close();
                    ot.channel = null;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Opens a TLS channel and runs the HTTP handshake. Channels are "ssl" up to API 21 and
     * "nio-ssl" above. The server's reply is left flipped in handshakeBuffer, and the channel is
     * closed on every failure path, so the caller gets either a working channel or an exception.
     * handshakeBuffer must arrive cleared, with position 0, because the request is written at its
     * start.
     */
    private SocketTunnelInterface createAppTunnel(SC.TunnelTuple chk, ByteBuffer handshakeBuffer)
            throws IOException {

        Object tag = chk.tag;
        SocketTunnelInterface oc;
        if (Build.VERSION.SDK_INT <= 21) {
            // up to Lollipop a plain SSL socket is used, newer versions use SSL over a nio socket
            oc = TunnelSocketFactory.getChannel("ssl", tag);
        } else {
            oc = TunnelSocketFactory.getChannel("nio-ssl", tag);
        }

        // A failed protect aborts before any connection is attempted.
        if (!oc.protect(this)) {
            throw new IllegalStateException("Cannot set the tunnel socket protection");
        }
        MiLog.i(TAG, "*"+tag+"* SSL connection to: " + vpnConfig.getTaggedServer(tag) + ":"
                + vpnConfig.getTaggedPort(tag));

        String appName = null;
        try {
            oc.connect(this, vpnConfig);
        } catch (IOException | RuntimeException e) {
            // the caller never gets a connection that failed to connect, so it is closed here
            oc.close();
            throw e;
        } finally {
            MiLog.v(TAG, "*"+tag + "* ip info " + oc.getConnInfo());
            // Runs on every path, so chk.connect is always null once connect returns or throws.
            // routingLogicForTun compares packet destinations only against non-null connect
            // values.
            chk.connect = null;
        }

        // Per-app tags carry a uid that is turned into a package name, cut at the first ':'. Tags
        // without a uid, or uids without a name, send the install version as the bundle id.
        Integer userId = (Integer) ((VpnTag)tag).subTag();

        if (userId!=null) {
            appName = getPackageManager().getNameForUid(userId);
            if (appName!=null) {
                appName = appName.split(":")[0];
            }
        }

        if (appName==null) {
                // this is AppBundleId in tunnel protocol request perspective
            appName = vpnConfig.getInstallVersion();
        }

        MiLog.i(TAG, "*"+tag+"*"+ " sending tunnel protocol request\n  '"
                +appName+"' : "
                + oc.getConnInfo());
        String msg;
        // The request line carries the device, config and user ids, the bundle id and the TCP idle
        // timeout for this tag. Only the user name is URI-encoded, so the other values must
        // already be safe to place in a URL query.
        msg = "POST " + "/MobileIron/Tunnel/v2/IP/"+vpnConfig.getTaggedService(tag)
            + "?EmmDevId=" + vpnConfig.getDeviceUUID()
            + "&EmmCfgId=" + vpnConfig.getConfigUUID()
            + "&EmmUsrId=" + Uri.encode(vpnConfig.getAuthName())
            + "&AppBundleId=" + appName
            + "&TcpIdleTmoMs=" + vpnConfig.getTaggedTcpIdleTmoMs(tag)
            + " HTTP/1.1\r\n" ;
        msg += "Host: " + vpnConfig.getTaggedServer(tag)+":"+vpnConfig.getTaggedPort(tag) + "\r\n";
        msg += "User-Agent: " + getUserAgent() + "\r\n";
        msg += "X-ElreRo-App-TunnelVersion: 2\r\n";
        msg += "X-ElreRo-App-TcpIdleTimeoutMs: "+ vpnConfig.getTaggedTcpIdleTmoMs(tag).toString()+"\r\n";

        msg += "X-ElreRo-App-IpPkt-Encoding: " + supportedIpVpnPktEncodingVersion + "\r\n";

            // MTU
        msg += "X-ElreRo-App-MTU: " + vpnConfig.getMTU().toString() + "\r\n";

        msg+="X-ElreRo-IpVpn-PerApp: TCP\r\n";

            // keep it last
        msg += "Content-Length: 0\r\n";

        // The blank line ends the header block. Without it the server would wait for more headers.
        msg += "\r\n";

        handshakeBuffer.put(msg.getBytes(Charset.defaultCharset()));
        // After put and flip the limit equals the request length, so the write loop below sends
        // exactly the request.
        handshakeBuffer.flip();

        if (MiLog.isVerboseEnabled()) {
            MiLog.v(TAG, "*"+tag+"* HTTP request:\n" + HexDump.dumpHexString(handshakeBuffer.array()
                    , 0, handshakeBuffer.limit(), true));
        } else {
            MiLog.d(TAG, "*"+tag+"* HTTP request: \n" + msg);
        }

        try {
            // The write loop repeats until every byte is sent, so partial writes are continued.
            while (handshakeBuffer.hasRemaining()) {
                oc.write(handshakeBuffer);
            }
            // The same buffer is cleared and reused for the reply. The read loop repeats while
            // reads return 0 and nothing has arrived. A negative read stops it, and the reply is
            // whatever the first non-empty read delivered.
            handshakeBuffer.clear();
            int res = 0;

            while (res == 0 && handshakeBuffer.position() == 0) {
                res = oc.read(handshakeBuffer);

                if (res < 0) {
                    break;
                }
            }
        } catch (IOException | RuntimeException e) {
            oc.close();
            throw e;
        }
        // Flipped so the limit marks the reply length, which configureVPNTun and the equals check
        // in startVPN both depend on.
        handshakeBuffer.flip();
        MiLog.d(TAG, "*"+tag+"* HTTP response msg len " + handshakeBuffer.limit());

        // The handshake runs before the channel is switched to GlobalState.tunnelBlockingMode.
        oc.configureBlocking(GlobalState.tunnelBlockingMode);

        return oc;
    }

    /**
     * Creates the MTD manager first when MTD is enabled, with a foreground notification, then
     * builds the interface for MTD-only or VPN mode. With neither mode it only logs and leaves the
     * current interface in place.
     */
    private void configureVPNService(Object tag, ByteBuffer handshakeBuffer) throws Exception {
        if (AppConfigManager.isMTD() && (mtdManager == null)) {
            MINotification.startForeground(VpnConfiguration.UI_NOTIFICATION_DEFAULT, MIVpnService.this, getString(R.string.srv_msg_mtd));
            mtdManager = new MIMTDManager(this, getVpnConfig());
        }
        if (AppConfigManager.isMTDOnly()) {
            configureMTDTun(tag);
        } else if (AppConfigManager.isVPN()) {
            configureVPNTun(tag, handshakeBuffer);
        } else {
            MiLog.i(TAG, "Incorrect config, neither MTD or VPN are configured");
        }
    }

    /**
     * Builds a full IPv4 and IPv6 interface for MTD-only mode, with the device DNS servers,
     * excluding this app and the authorized apps that are installed. Replaces any existing
     * interface and closes the OS_TUN tuple.
     */
    private void configureMTDTun(Object tag) {
        String compName = null;

        try {

            MiLog.d(tag,"configure tun in MTD mode");
            if (AppConfigManager.isMTD()) {
                if (mtdManager==null) {
                    MINotification.startForeground(VpnConfiguration.UI_NOTIFICATION_DEFAULT, MIVpnService.this, getString(R.string.srv_msg_mtd));
                    mtdManager = new MIMTDManager(this, getVpnConfig());
                } else {
                    MiLog.v(TAG, "MTD is already init");
                }
            }
            // Configure a builder while parsing the parameters.
            Builder builder = new Builder();

            if (!StringUtils.isEmpty(vpnConfig.getTunIP())) {
                MiLog.v(TAG, "Adding tun interface with IP: " + vpnConfig.getTunIP());
                builder.addAddress(vpnConfig.getTunIP(), SC.SUBNET_PREFIX);
            } else if (deviceTunIPList.size() > 0) {
                for (String s : deviceTunIPList.keySet()) {
                    MiLog.v(TAG, "Adding tun interface with IP: " + s);
                    builder.addAddress(s, SC.HOST_PREFIX);
                }
            } else {
                MiLog.v(TAG, "Adding tun interface with default IP: 172.16.13.9");
                builder.addAddress("172.16.13.9", SC.SUBNET_PREFIX);
            }


            // Default routes for both families send all traffic of the remaining apps into the
            // tun.
            builder.addRoute("0.0.0.0", 0);
            builder.addRoute("::0", 0);

            for (InetAddress dstAddr : deviceDNSList) {
                MiLog.d(TAG, "Adding MTD DNS server : " + dstAddr.getHostAddress());
                builder.addDnsServer(dstAddr);
            }
            builder.allowFamily(OsConstants.AF_INET);
            builder.allowFamily(OsConstants.AF_INET6);
            builder.setSession("MITunnel MTD");

            MiLog.v(TAG, "Excluding MI apps ");

            // The own package and each authorized app are excluded. An authorized package that is
            // not installed is logged and skipped.
            builder.addDisallowedApplication(GlobalState.getInstallPackageName());

            for (String[] AllowedPackageName : VPNConfigService.authorizedApps) {
                compName = AllowedPackageName[0];
                try {
                    builder.addDisallowedApplication(compName);
                } catch (PackageManager.NameNotFoundException ex) {
                    MiLog.i(TAG, "Could not add app " + compName + " to blacklist: " + ex.getMessage());
                }
            }

            // The old interface is taken and closed before establish. The OS tun tuple is closed
            // with it, so a new channel is opened later.
            ParcelFileDescriptor oldInterface = mInterface.getAndSet(null);
            if (oldInterface != null) {
                try {
                    oldInterface.close();
                } catch (IOException ex) {
                    MiLog.e(TAG, "Could not close old interface");
                }
                closeTunnelTuple(tunnelTuples.get(VpnConfiguration.TAG_OS_TUN), false, "connect MTD");
            }

            // VpnService.Builder.establish returns null when the app is not prepared for VPN, and
            // that case ends in the exception below.
            mInterface.set(builder.setConfigureIntent(mConfigureIntent).setMtu(vpnConfig.getMTU()).establish());

            if (mInterface.get() != null) {
                MiLog.i(TAG, "MTD created new tun interface: " + (StringUtils.isEmpty(vpnConfig.getTunIP())
                        ?  Arrays.deepToString(deviceTunIPList.keySet().toArray()):vpnConfig.getTunIP()));
            } else {
                throw new IllegalStateException("tun interface is not created");
            }

            sendMessageToActivity(null, R.string.srv_msg_started, "", "",
                    Constants.MSG_UPDATE_MTD_STATUS);

        } catch (PackageManager.NameNotFoundException e) {
            MiLog.i(TAG, "Could not add app to blacklist: " + e.getMessage());
        }
    }

    /**
     * Parses the server's handshake reply, updates the per-tag lists from its headers, and
     * rebuilds the tun interface only when something that needs a rebuild changed. redoTun starts
     * true for TAG_OS_TUN, so that tag always rebuilds. A header error throws before any interface
     * is touched.
     */
    private void configureVPNTun(Object tag, ByteBuffer handshakeBuffer) throws Exception {
        boolean redoTun = (tag == VpnConfiguration.TAG_OS_TUN);
        MiLog.d(tag,"configure tun in mode " + AppConfigManager.getTunnelMode());
        String compName = null;
        try {
            // The array is read from index 0 to the limit, so the buffer must be flipped with
            // position 0.
            ByteArrayInputStream bs = new ByteArrayInputStream(handshakeBuffer.array(), 0, handshakeBuffer.limit());
            BufferedReader rd = new BufferedReader(new InputStreamReader(bs, Charset.defaultCharset()));

            if (MiLog.isVerboseEnabled()) {
                MiLog.v(TAG, "*"+tag+"* HTTP response:\n" + HexDump.dumpHexString(handshakeBuffer.array()
                        , 0, handshakeBuffer.limit(), false));
            } else if (MiLog.isDebugEnabled()) {
                String rspAsStr = new String(handshakeBuffer.array(), 0, handshakeBuffer.limit(), Charset.defaultCharset());
                MiLog.d(TAG, "*"+tag+"* HTTP response:\n" + rspAsStr);
            }

            String line = rd.readLine();
            MiLog.d(TAG, "HTTP response status line: " + line);
            // The status line must split into at least three parts: "HTTP/1.1 200 OK" gives status
            // 200. 403 is reported as blocked, 401 and 503 as a server setup problem, and any
            // other status outside 200..299, such as 302, as a handshake failure. "HTTP/1.1 200"
            // alone has only two parts and is rejected.
            String[] items = line.split(" ");
            if (items != null && items.length >= 3) {
                int status = Integer.parseInt(items[1]);
                if (status == 403) {
                    throw new IllegalStateException("Tunnel is blocked by EMM");
                } else if (status == 401 || status == 503) {
                    throw new IllegalStateException("Sentry responded with code " + status + ". Possible reason is misconfigured Sentry.");
                }
                if (status > 299 || status < 200) {
                    throw new IllegalStateException("Handshake with VPN server failed with code " + items[1]);
                }
            } else {
                throw new IllegalStateException("Incorrect HTTP response");
            }
            // Headers are matched case-sensitively by prefix, and values are taken after ": ". The
            // packet-encoding header does not match the tun IP branch because its "Ip" differs
            // from "IP".
            while ((line = rd.readLine()) != null) {
                MiLog.d(TAG, "Response Header: " + line);
                if (line.startsWith("X-ElreRo-App-IP")) {
                    items = line.split(": ");
                    if (items != null && items.length > 1) {
                        // The tag's previous address is found and replaced. If the new address is
                        // not held by any tag, the interface needs it and redoTun is set. If
                        // another tag already reported it, the interface already carries it.
                        String tunIP = line.split(": ")[1];

                        AtomicReference<String> oldIP = new AtomicReference<String>();
                        for (String s : deviceTunIPList.keySet()) {
                            if (deviceTunIPList.get(s).contains(tag)) {
                                oldIP.set(s);
                            }
                        }
                        if (!UtilHelper.areEqual(oldIP.get(), tunIP)) {
                            if (!deviceTunIPList.containsKey(tunIP)) {
                                redoTun=true;
                            }
                            if (oldIP.get() != null) {
                                deviceTunIPList.remove(oldIP.get(), tag);
                            }
                            if (tunIP != null) {
                                deviceTunIPList.add(tunIP, tag);
                            }
                        }
                    }
                } else if (line.startsWith("X-ElreRo-App-SentryIp")) {
                    items = line.split(": ");
                    if (items != null && items.length > 1) {
                        // Same bookkeeping as the tun IP, but a changed server address never
                        // forces a rebuild.
                        String senIP = line.split(": ")[1];
                        AtomicReference<String> oldIP = new AtomicReference<String>();

                        for (String s : serverSenIPList.keySet()) {
                            if (serverSenIPList.get(s).contains(tag)) {
                                oldIP.set(s);
                            }
                        }
                        if (!UtilHelper.areEqual(oldIP.get(), senIP)) {
                            if (!serverSenIPList.containsKey(senIP)) {
                            }
                            if (oldIP.get() != null) {
                                serverSenIPList.remove(oldIP.get(), tag);
                            }
                            if (senIP != null) {
                                serverSenIPList.add(senIP, tag);
                            }
                        }

                    }
                } else if (line.startsWith("X-ElreRo-App-DnsServer")) {
                    // line is "X-ElreRo-App-DnsServer: IP list separated by ;"
                    items = line.split(": ");
                    if (items != null && items.length > 1) {
                        // Old and new sets are compared as sets. A rebuild is needed only when a
                        // new address is held by no tag, and not in MTD mode. Old {a}, new {a,b}
                        // with b unseen rebuilds; old {a,b}, new {a} only updates the bookkeeping.
                        String[] ips = line.split(": ")[1].split(";");

                        Set<String> newIps = new LinkedHashSet<String>();
                        Set<String> oldIps = new LinkedHashSet<String>();

                        for (String ip : ips) {
                            newIps.add(ip);
                        }

                        for (String s : serverDNSIpList.keySet()) {
                            if (serverDNSIpList.get(s).contains(tag)) {
                                oldIps.add(s);
                            }
                        }

                        if (!oldIps.equals(newIps)) { // something changed
                            if (!serverDNSIpList.keySet().containsAll(newIps)) { // one of the DNS changed
                                if (!AppConfigManager.isMTD()) {
                                    redoTun = true;
                                }
                            }

                            for (String oldIP : oldIps) {
                                serverDNSIpList.remove(oldIP, tag);
                            }
                            for (String ip : newIps) {
                                serverDNSIpList.add(ip, tag);
                            }
                        }
                    }
                } else if (line.startsWith("X-ElreRo-App-DnsResolvableDomains")) {
                        // line is X-ElreRo-App-DnsResolvableDomains: abc.com;def.com
                    items = line.split(": ");
                    if (items != null && items.length > 1) {
                        String[] ips = line.split(": ")[1].split(";");

                        // Compared case-insensitively, so "Corp.com" and "corp.com" count as one
                        // domain. A new domain that no tag holds forces a rebuild unless MTD is
                        // on.
                        Set<String> newDomains = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
                        Set<String> oldDomains = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

                        for (String su : ips) {
                            newDomains.add(su);
                        }

                        // domains previously received on this tag
                        for (String s : searchDomainList.keySet()) {
                            if (searchDomainList.get(s).contains(tag)) {
                                oldDomains.add(s);
                            }
                        }

                        if (!oldDomains.equals(newDomains)) { // something changed

                            if (!searchDomainList.keySet().containsAll(newDomains)) { // one of the domains changed
                                if (!AppConfigManager.isMTD()) {
                                    redoTun = true;
                                }
                            }

                            for (String us : oldDomains) {
                                searchDomainList.remove(us, tag);
                            }
                            for (String su : newDomains) {
                                searchDomainList.add(su, tag);
                            }
                        }
                    }
                } else if (line.startsWith("X-ElreRo-IpVpn-ATC-Route")) {
                    // line is X-ElreRo-IpVpn-ATC-Route: ATC Object Name list separated by ;
                    items = line.split(": ");
                    if (items != null && items.length > 1) {
                        String[] ips = line.split(": ")[1].split(";");

                        // Route object names are compared case-insensitively and only update
                        // atcRouteList. They never force a rebuild.
                        Set<String> newATC = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
                        Set<String> oldATC = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

                        for (String su : ips) {
                            newATC.add(su);
                        }

                        for (String s : atcRouteList.keySet()) {
                            if (atcRouteList.get(s).contains(tag)) {
                                oldATC.add(s);
                            }
                        }

                        if (!oldATC.equals(newATC)) { // something changed

                            if (!atcRouteList.keySet().containsAll(newATC)) {
                            }

                            for (String s : oldATC) {
                                atcRouteList.remove(s, tag);
                            }
                            for (String s : newATC) {
                                atcRouteList.add(s, tag);
                            }
                        }
                    }
                } else if (line.startsWith("X-ElreRo-App-RspErrorCode")) {
                    // An error-code header aborts the handshake, and startVPN shows its text.
                    throw new IllegalStateException("VPN Server error message: " + line);
                } else if (line.startsWith("X-ElreRo-App-IpPkt-Encoding") || line.startsWith("X-ElreRo-IpVpn-Pkt-Encoding")){
                    items = line.split(": ");
                    if (items != null && items.length > 1){
                        // The encoding version is accepted under two header names. A value above
                        // the supported version, or an empty value, fails the handshake; a
                        // non-numeric value throws NumberFormatException.
                        int encVer = Integer.parseInt(items[1].trim());
                        if (encVer > supportedIpVpnPktEncodingVersion){
                            throw new IllegalStateException("VPN Server version mismatch. X-ElreRo-App-IpPkt-Encoding: "
                                    + encVer + " not supported - " + " " + supportedIpVpnPktEncodingVersion);
                        }
                    }else {
                        throw new IllegalStateException("VPN Server version mismatch. X-ElreRo-App-IpPkt-Encoding is empty ");
                    }
                }
            }
            /* we should not reconfigure the tun interface unless there is a change in the tun ip or sentry dns ips */
        } catch (IOException ex) {
            MiLog.e(TAG, ex.getMessage() + ex);
            // Read errors are rethrown as IllegalStateException, so callers handle one failure
            // type.
            throw new IllegalStateException(ex.getMessage());
        }
        // Without a rebuild the current interface and its routes stay in place.
        if (!redoTun) {
            MiLog.d(TAG,"*"+tag + "* tun interface preparing done.");
            return;
        }
        MiLog.i(TAG,"*"+tag + "* additional tun interface preparing...");

        // The old interface and the OS tun tuple are closed first, as in MTD-only mode.
        ParcelFileDescriptor oldInterface = mInterface.getAndSet(null);
        if (oldInterface != null) {
            try {
                oldInterface.close();
            } catch (IOException ex) {
                MiLog.e(TAG, "Could not close old interface");
            }
            closeTunnelTuple(tunnelTuples.get(VpnConfiguration.TAG_OS_TUN), false, "connect VPN");
        }

        // Configure a builder while parsing the parameters.
        MIVpnBuilder builder = null;
        try {
            // Cleared and refilled below with the DNS and auth host routes, so routingLogicForTun
            // sees only routes on the new interface.
            additionalRoutes.clear();
            builder = new MIVpnBuilder(AppConfigManager.isMTD(), new Builder());
            builder.setMtu(vpnConfig.getMTU());

            // With MTD, all traffic enters the tun, the own and authorized apps are excluded, and
            // routingLogic gets the allowed and disallowed app lists for its per-app decisions.
            if (AppConfigManager.isMTD()) {
                builder.addRoute("0.0.0.0", 0,true);
                builder.addRoute("::0", 0, true);
                builder.allowFamily(OsConstants.AF_INET);
                builder.allowFamily(OsConstants.AF_INET6);

                MiLog.v(TAG, "Excluding MI apps ");

                builder.addDisallowedApplication(GlobalState.getInstallPackageName(), true);
                for (String[] AllowedPackageName : VPNConfigService.authorizedApps) {
                    compName = AllowedPackageName[0];
                    try {
                        builder.addDisallowedApplication(compName, true);
                    } catch (PackageManager.NameNotFoundException ex) {
                        MiLog.i(TAG, "Could not add app " + compName + " to blacklist: " + ex.getMessage());
                    }
                }
                routingLogic.updateAppsList(vpnConfig.getAllowedAppList(), vpnConfig.getDisallowedAppList());
            }
            if (!StringUtils.isEmpty(vpnConfig.getTunIP())) {
                MiLog.v(TAG, "Adding tun interface with IP: " + vpnConfig.getTunIP());
                builder.addAddress(vpnConfig.getTunIP(), SC.SUBNET_PREFIX);
            } else if (deviceTunIPList.size() > 0) {
                for (String s : deviceTunIPList.keySet()) {
                    MiLog.v(TAG, "Adding tun interface with IP: " + s);
                    builder.addAddress(s, SC.HOST_PREFIX);
                }
            } else {
                MiLog.v(TAG, "Adding tun interface with default IP: 172.16.13.9");
                builder.addAddress("172.16.13.9", SC.SUBNET_PREFIX);
            }

            // Routes come from one of three sources. Configured tun routes are used when present.
            // Otherwise, when the access tag is configured, only auth host routes are added.
            // Otherwise a default IPv4 route is added.
            ArrayList<VpnRoute> sysRoutes = vpnConfig.getTunAddedRoutes();
            if (sysRoutes.size()>0) {
                for (VpnRoute vpnRoute : sysRoutes) {
                    builder.addRoute(vpnRoute.destination, vpnRoute.prefixLength);
                    MiLog.d(TAG, "Adding Route: "
                        +(vpnRoute.destination != null ? vpnRoute.destination.getHostAddress() : "null") + "/"
                        +vpnRoute.prefixLength);
                }

                // Server DNS host routes are added only when no DNS resolvers are configured, and
                // they are recorded under TAG_SENTRY.
                if ((serverDNSIpList.size() > 0) &&
                    (vpnConfig.getDNSResolverIPList()==null || vpnConfig.getDNSResolverIPList().size()==0) ) {
                    ArrayList<VpnRoute> serverAddedRoutes = additionalRoutes.get(VpnConfiguration.TAG_SENTRY);
                    if (serverAddedRoutes==null) {
                        additionalRoutes.put(VpnConfiguration.TAG_SENTRY, new ArrayList<VpnRoute>());
                        serverAddedRoutes = additionalRoutes.get(VpnConfiguration.TAG_SENTRY);
                    }
                    for (String ip : serverDNSIpList.keySet()) {
                        MiLog.d(TAG, "Adding Route for DNS server: " + ip);
                        builder.addRoute(ip, SC.HOST_PREFIX,true);

                        serverAddedRoutes.add(new VpnRoute(ip, SC.HOST_PREFIX));
                    }
                }
                // Auth host routes are recorded under TAG_ACCESS, so routing sends auth traffic to
                // that tag.
                if (authIPList.size()>0) {
                    ArrayList<VpnRoute> accessAddedRoutes = additionalRoutes.get(VpnConfiguration.TAG_ACCESS);
                    if (accessAddedRoutes==null) {
                        additionalRoutes.put(VpnConfiguration.TAG_ACCESS, new ArrayList<VpnRoute>());
                        accessAddedRoutes = additionalRoutes.get(VpnConfiguration.TAG_ACCESS);
                    }
                    for (String ip : authIPList.keySet()) {
                        MiLog.d(TAG, "Adding Route for access auth: " + ip);
                        builder.addRoute(ip, SC.HOST_PREFIX,true);

                        accessAddedRoutes.add(new VpnRoute(ip, SC.HOST_PREFIX));
                    }
                }

            } else
                if (vpnConfig.getTunnelTags().contains(VpnConfiguration.TAG_ACCESS)) {
                if (authIPList.size()>0) {
                    ArrayList<VpnRoute> accessAddedRoutes = additionalRoutes.get(VpnConfiguration.TAG_ACCESS);
                    if (accessAddedRoutes==null) {
                        additionalRoutes.put(VpnConfiguration.TAG_ACCESS, new ArrayList<VpnRoute>());
                        accessAddedRoutes = additionalRoutes.get(VpnConfiguration.TAG_ACCESS);
                    }
                    for (String ip : authIPList.keySet()) {
                        MiLog.d(TAG, "Adding Route for access auth: " + ip);
                        builder.addRoute(ip, SC.HOST_PREFIX,true);

                        accessAddedRoutes.add(new VpnRoute(ip, SC.HOST_PREFIX));
                    }
                }
            } else {
                MiLog.d(TAG, "Adding Default Route: 0.0.0.0");
                builder.addRoute("0.0.0.0", 0, true);
            }
            // dnsMap is rebuilt below from whichever DNS list is used.
            dnsMap.clear();

            // Configured resolvers take priority over announced ones. The resolver at index i maps
            // to the device DNS server at index i, and device servers are paired with resolvers in
            // d2sDnsMap key order. With device d1, d2 and resolver r1, d1 maps to r1 and d2 stays
            // mapped to itself until the loop below sends it to r1.
            if ( (vpnConfig.getDNSResolverIPList()!=null) && (vpnConfig.getDNSResolverIPList().size()>0)) {

                InetAddress lastAddr = null;
                int i=0;
                InetAddress fromIP=null;
                Iterator<InetAddress> devicePrimDNS = d2sDnsMap.keySet().iterator();
                if (devicePrimDNS.hasNext()) {
                    fromIP= devicePrimDNS.next();
                }
                for (InetAddress dnsAddr: vpnConfig.getDNSResolverIPList()) {
                    int next=i++;
                    mapDNSServers(next, dnsAddr);

                    // A null entry still gets a dnsMap pairing but is not added as a server.
                    if (dnsAddr == null) {
                        continue;
                    }

                    // lastAddr keeps the first non-null resolver, which receives every leftover
                    // device server below.
                    if (lastAddr == null) {
                        lastAddr = dnsAddr;
                    }

                    if (fromIP!=null) {
                        d2sDnsMap.put(fromIP, dnsAddr);
                        if (devicePrimDNS.hasNext()) {
                            fromIP = devicePrimDNS.next();
                        } else {
                            fromIP = null;
                        }
                    }

                    MiLog.d(TAG, "Adding DNS server : " + dnsAddr.getHostAddress());
                    builder.addDnsServer(dnsAddr, true);
                }

                // device DNS still mapped to itself is mapped to the first sentry DNS
                for (InetAddress deviceAddr : d2sDnsMap.keySet()) {
                    InetAddress sentryAddr = d2sDnsMap.get(deviceAddr);
                    if (deviceAddr.equals(sentryAddr)) {
                        d2sDnsMap.put(deviceAddr, lastAddr);
                    }
                }
            } else if (serverDNSIpList.size() > 0) {
                InetAddress lastAddr = null;
                InetAddress fromIP = null;

                int i = 0;
                Iterator<InetAddress> devicePrimDNS = d2sDnsMap.keySet().iterator();
                if (devicePrimDNS.hasNext()) {
                    fromIP = devicePrimDNS.next();
                }

                for (String oDNS : serverDNSIpList.keySet()) {

                    InetAddress dnsAddr = InetAddress.getByName(oDNS);
                    int next = i++;
                    mapDNSServers(next, dnsAddr);

                    if (oDNS == null) {
                        continue;
                    }

                    if (lastAddr == null) {
                        lastAddr = dnsAddr;
                    }

                    if (fromIP != null) {
                        d2sDnsMap.put(fromIP, dnsAddr);
                        if (devicePrimDNS.hasNext()) {
                            fromIP = devicePrimDNS.next();
                        } else {
                            fromIP = null;
                        }
                    }

                    MiLog.d(TAG, "Adding DNS server " + oDNS);
                    builder.addDnsServer(oDNS, true);
                }
            } else {
                MiLog.d(TAG, "No DNS Servers were added to Tunnel");
            }

            // A configured search domain list replaces the announced domains entirely; an empty
            // one lets them through.
            if (!vpnConfig.getSearchDomainList().isEmpty()) {
                for (String vpnSearchDomain : vpnConfig.getSearchDomainList()) {
                    MiLog.d(TAG, "Adding search domains: " + vpnSearchDomain);
                    builder.addSearchDomain(vpnSearchDomain);
                }
            } else if (searchDomainList.size() > 0) {
                for (String oSearchdomain : searchDomainList.keySet()) {
                    MiLog.d(TAG, "Adding SearchDomains " + oSearchdomain);
                    builder.addSearchDomain(oSearchdomain);
                }
            } else {
                MiLog.d(TAG, "No Search Domains are configured");
            }

            // With an allow list only the listed apps are routed, so the own package is left out.
            // Without one, the own package is excluded explicitly so its traffic stays outside its
            // own tun. A listed package that is not installed is logged and skipped.
            if (vpnConfig.getAllowedAppList() != null && vpnConfig.getAllowedAppList().size() > 0) {
                for (String allowedApp : vpnConfig.getAllowedAppList()) {
                    MiLog.d(TAG, "Adding to AllowedAppList: " + allowedApp);
                    try {
                        builder.addAllowedApplication(allowedApp);
                    } catch (PackageManager.NameNotFoundException ex) {
                        MiLog.i(TAG, "Could not add app " + allowedApp + " to whitelist: " + ex.getMessage());
                    }
                }
            } else {
                MiLog.v(TAG, "Excluding MI apps ");

                builder.addDisallowedApplication(GlobalState.getInstallPackageName(), true);
            }

            if (vpnConfig.getDisallowedAppList() != null && vpnConfig.getDisallowedAppList().size() > 0) {

                for (String disallowedApp : vpnConfig.getDisallowedAppList()) {
                    MiLog.d(TAG, "Adding to DisallowedAppList: " + disallowedApp);
                    try {
                        builder.addDisallowedApplication(disallowedApp, true);
                    } catch (PackageManager.NameNotFoundException ex) {
                        MiLog.i(TAG, "Could not add app " + disallowedApp + " to blacklist: " + ex.getMessage());
                    }
                }
            }

            // Applied only when the config value is non-null and true.
            if (vpnConfig.getAllowBypass() != null && vpnConfig.getAllowBypass()) {
                MiLog.d(TAG, "AllowBypass is set");
                builder.allowBypass();
            }

            // VpnService.Builder.setHttpProxy exists from API 29, so a proxy is set only above API
            // 28.
            if (Build.VERSION.SDK_INT>Build.VERSION_CODES.P) {
                ProxyInfo pi = getProxyInfo();
                if (pi!=null) {
                    builder.setHttpProxy(pi);
                }
            }
            String sesName;
            // The session label shown by the system is the profile name when one is set, otherwise
            // the app name.
            if (((GlobalState) getApplication()).getProfName()!=null) {
                sesName=((GlobalState) getApplication()).getProfName();
            } else {
                sesName=getString(R.string.mi_tunnel_app_name);
            }
            // The interface descriptor is made non-blocking.
            mInterface.set(builder.setSession(sesName).setConfigureIntent(mConfigureIntent)
                    .setBlocking(false).establish());

            if (mInterface.get() != null) {
                MiLog.i(TAG, "*"+tag+"* created new tun interface: " +
                        (StringUtils.isEmpty(vpnConfig.getTunIP())
                        ?  Arrays.deepToString(deviceTunIPList.keySet().toArray()):
                                vpnConfig.getTunIP()));
            } else {
                throw new IllegalStateException("tun interface is not created");
            }

        } catch (SecurityException se) {
            // Each handler logs and rethrows the same exception, so callers still see the original
            // type.
            MiLog.e(TAG, "Security Exception " + (se.getMessage() != null ? se.getMessage() : ""));
            throw se;
        } catch (IllegalArgumentException iae) {
            MiLog.e(TAG, "IllegalArgumentException " + (iae.getMessage() != null ? iae.getMessage() : ""));
            throw iae;
        } catch (IllegalStateException ise) {
            MiLog.e(TAG, "IllegalStateException " + (ise.getMessage() != null ? ise.getMessage() : ""));
            throw ise;
        } catch (Exception e) {
            MiLog.e(TAG, "Generic exception: " + (e.getMessage() != null ? e.getMessage() : ""));
            throw e;
        }
    }

    private final ProxyInfo getProxyInfo() {
        ProxyInfo pi = null;

        String proxyLocation = vpnConfig.getProxyUri();
        if (StringUtils.isEmpty(proxyLocation)) {
            return null;
        }
        MiLog.d(TAG,"ProxyUri is "+proxyLocation);

        Uri proxyUri = Uri.parse(proxyLocation);

        if (proxyUri!=null && proxyUri.getScheme()!=null
                && (proxyUri.getScheme().equalsIgnoreCase("tcp")
                  || proxyUri.getScheme().equalsIgnoreCase("tls")
                  || proxyUri.getScheme().equalsIgnoreCase("ssl")
                  || proxyUri.getScheme().equalsIgnoreCase("proxy")
                )) {

            String authFQDN = vpnConfig.getTaggedAuthFQDN(VpnConfiguration.TAG_ACCESS);
            ArrayList<String> accessException = null;
            if (!StringUtils.isEmpty(authFQDN)) {
                accessException = new ArrayList<String>();
                accessException.add(authFQDN);

                pi = ProxyInfo.buildDirectProxy(proxyUri.getHost(),
                        proxyUri.getPort(), accessException);
            } else {
                pi = ProxyInfo.buildDirectProxy(proxyUri.getHost(),
                        proxyUri.getPort());
            }

            MiLog.d(TAG,"ProxyUri is set to "+proxyUri.getHost()+"/"+proxyUri.getPort());
        }  else if (proxyUri!=null  && proxyUri.getScheme()!=null) {
            pi = ProxyInfo.buildPacProxy(proxyUri);
            MiLog.d(TAG,"ProxyUri is set to "+proxyUri.toString());
        } else {
            MiLog.d(TAG,"ProxyUri is set to null");
        }

        return pi;

    }

    /**
     * Pairs tunnel DNS server number next with a device DNS server. With device servers [d0, d1],
     * next 0 gives d0, next 1 gives d1 and next 2 falls back to d0; with no device servers the
     * value is null.
     */
    private void mapDNSServers(int next, InetAddress dnsAddr) {
        InetAddress devDNS=null;

        // device DNS servers are mapped in order to the sentry ones
        if (next < deviceDNSList.size()) {
            devDNS = deviceDNSList.get(next);
        } else if (deviceDNSList.size()>0) {
            MiLog.d(TAG, "DNS mapping : not enough device DNS IPs, using first one.");
            devDNS = deviceDNSList.get(0);
        } else {
            MiLog.d(TAG, "DNS mapping : no device DNS IPs, set to null");
        }
        dnsMap.put(dnsAddr, devDNS);
        MiLog.d(TAG, "DNS mapping "+(dnsAddr != null ? dnsAddr.getHostAddress() : "null") + " -> " +
            (devDNS != null ? devDNS.getHostAddress() : "null"));
    }

    /**
     * Returns null when the address has no pairing.
     */
    public InetAddress matchDNS(InetAddress dnsAddr) {
        if (dnsMap==null) {
            return null;
        }
        return dnsMap.get(dnsAddr);
    }

    private void stopMTD() {
        // Sets the manager to null after stopping it, so configureVPNService creates a fresh one
        // on the next build.
        if (mtdManager != null) {
            mtdManager.stopMTD();
            mtdManager = null;
        }
    }

    /**
     * Full stop used by onRevoke and MSG_DISCONNECT: the service stops and the app is told.
     */
    private void stopTunnel() {
        stopTunnel("Disconnected From VPN server", true, true);
    }

    /**
     * Clears the app id cache and stops MTD on every call, even when already shut down. The
     * teardown itself runs on its own thread. The stopped message is sent here, and stopTunnelBase
     * sends it again at the end when sendMessage is true.
     */
    public void stopTunnel(final String caller, final boolean stopService, final boolean sendMessage) {
        if (routingLogic != null)
            routingLogic.clearAppIdCache();
        stopMTD();
        //Do the following, if the tunnel is not stopped
        if (!isShutdownTunnel()) {
            MiLog.d(TAG, "----Tunnel is stopped : '" + caller + "' stop service='" + stopService+"' ----");

            if (sendMessage) {
                sendMessageToActivity(R.string.srv_msg_stopped, "", caller, Constants.MSG_STOPPED);
            }

            Thread t = new Thread("close tunnel thread") {
                public void run() {
                    stopTunnelBase(stopService, sendMessage, true);
                }
            };
            t.start();
        } else {
            MiLog.v(TAG, "Tunnel is already closed");
        }
    }

    /**
     * Tears down only when shutdownTunnel is set, by the caller or by stopService. The reconnect
     * loop calls it on every pass with the flag clear, so there it only logs performance counters.
     * normalShutdown only controls the opening log lines.
     */
    private void stopTunnelBase(boolean stopService, boolean sendMessage, boolean normalShutdown) {
        try {
            if (normalShutdown) {
                MiLog.i(TAG, "----- Tunnel stopping -----");
                MiLog.v(TAG, "stopTunnelBase : "+stopService+", "+sendMessage);
            }

            if (GlobalState.isCollectPerformanceStats()) {
                perfCntr.logSession(getApplicationContext());
            }

            if (stopService) {
                setShutdownTunnel(true);
            }

            // The interface is taken with getAndSet(null) so no other thread closes it too.
            if(isShutdownTunnel()) {
                ParcelFileDescriptor oldInterface = mInterface.getAndSet(null);

                if (oldInterface != null) {
                    try {
                        oldInterface.close();
                    } catch (IOException e) {
                        MiLog.w(TAG, "Error in closing tun interface: "+e);
                        MiLog.reportException(TAG, e);
                    }
                    MiLog.d(TAG, "Closed the tunnel interface due to shutdown");
                }
            }

            if(isShutdownTunnel()) {

              // Each tuple is closed without a buffer while the map is locked, then the map is
              // emptied; split tuples are handled the same way.
              synchronized(tunnelTuples) {
                Iterator<SC.TunnelTuple> iterator = tunnelTuples.values().iterator();
                while (iterator.hasNext()) {
                  SC.TunnelTuple chk = iterator.next();

                  closeTunnelTuple(chk, false, "shutdown");
                  if (chk.tag == VpnConfiguration.TAG_OS_TUN) {
                    MiLog.v(TAG, "Closed android TUN channel due to shutdown");
                  } else {
                    MiLog.v(TAG, "Closed " + chk.tag + " SSL channel due to shutdown");
                  }
                }
                tunnelTuples.clear();
              }
              synchronized(splitTuples) {
                Iterator<SC.TunnelTuple> spIterator = splitTuples.values().iterator();
                while(spIterator.hasNext()) {
                  SC.TunnelTuple ts = spIterator.next();
                  closeTunnelTuple(ts, false, "shutdown");
                }
                splitTuples.clear();
              }
            } // end global shutdown block
        } finally {
            // Runs even if the teardown threw. Stopping the service also forgets announced DNS,
            // domains, tun addresses and the network, so the next start reads them afresh.
            if (stopService) {
                MiLog.d(TAG, "Tunnel background service is stopped");
                serverDNSIpList.clear();
                searchDomainList.clear();
                deviceTunIPList.clear();
                activeNetwork = null;
                interfaceIP = null;
                cleanZombieRelayThreads(); // this routine would clean all threads
                stopSelf();
            }

            if (sendMessage) {
                // The stopped message is not sent while the last state is a consent request, so
                // the consent prompt stays on screen.
                if (lastState.messageType!=Constants.MSG_USER_CONSENT) {
                    sendMessageToActivity(R.string.srv_msg_stopped, "", ""
                        , Constants.MSG_STOPPED);
                }
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return super.onUnbind(intent);
    }


    @Override
    public IBinder onBind(Intent intent)
    {
        // The system binds with VpnService.SERVICE_INTERFACE and gets the platform binder. Any
        // other bind, such as the app's, gets the messenger binder.
        if (intent != null && intent.getAction() != null && intent.getAction().equals(SERVICE_INTERFACE))
        {
          MiLog.d(TAG, "Binding to VpnService Interface");
          return super.onBind(intent);
        }
        else {
          return messenger.getBinder();
        }
    }

    /**
     * lastState and lastText store the UI state for the OS tun and untagged messages; other tags
     * keep theirs in their tuple. A resource id of -1 marks an empty slot, which is what the
     * replay checks.
     */
    SC.ActivityMessage lastState = new SC.ActivityMessage();
    SC.ActivityMessage lastText = new SC.ActivityMessage();

    // sends the last known state of every tunnel to the app, the OS tun last
    private void sendLastMessageToActivity() {
        // Works on a copy of the keys. The OS tun is sent last, after every other tag.
        HashSet<Object> piNewSet = new HashSet<Object>(tunnelTuples.keySet());
        for (Object tag : piNewSet) {
            if (tag != VpnConfiguration.TAG_OS_TUN) {
                sendLastMessageToActivity(tag);
            }
        }
        sendLastMessageToActivity(VpnConfiguration.TAG_OS_TUN);
    }

    /**
     * Replays a tag's saved state with isPersistent set. With nothing saved, it sends started when
     * the tun channel and a config exist, else stopped with the retry info. A saved state with
     * resource id 18 is not replayed, and neither is its text.
     */
    private void sendLastMessageToActivity(Object tag) {
        MiLog.d(TAG, "*"+tag+"* send latest state to Tunnel App");
        SC.TunnelTuple piX = (tag==VpnConfiguration.TAG_OS_TUN) ? null : tunnelTuples.get(tag);

        SC.ActivityMessage lastStateX = (piX == null) ? lastState : piX.lastState;

        if (lastStateX.messageResourceId != -1) {
            if(lastStateX.messageResourceId != 18) {
                sendMessageToActivity(tag, true, lastStateX.messageResourceId, lastStateX.messageParams,
                        lastStateX.additionalInfo, lastStateX.messageType);
            }
        } else if (getOsTunChannel() != null && (vpnConfig != null && !vpnConfig.isEmpty())) {
            sendMessageToActivity(R.string.srv_msg_started, "", "", Constants.MSG_STARTED);
        } else {
            sendMessageToActivity(R.string.srv_msg_stopped, "", generateRetryInfoMsg(
                null,null)
                , Constants.MSG_STOPPED);
        }

        SC.ActivityMessage lastTextX = (piX == null) ? lastText : piX.lastText;
        if ((lastTextX.messageResourceId != -1)&&(lastStateX.messageResourceId != 18)) {
            sendMessageToActivity(tag, true, lastTextX.messageResourceId, lastTextX.messageParams,
                    lastTextX.additionalInfo, lastTextX.messageType);
        }
    }

    /**
     * Untagged form, stored in the service-wide slots.
     */
    public void sendMessageToActivity(int resourceMsg, Object msgParams, String extraInfo, int msgType) {
        sendMessageToActivity(null, resourceMsg, msgParams, extraInfo, msgType);
    }

    private void sendMessageToActivity(Object tag, int resourceMsg
            , Object msgParams, String extraInfo, int msgType) {
        sendMessageToActivity(tag, false, resourceMsg, msgParams, extraInfo, msgType);
    }

    /*
     * saves the message and sends it to the activity
     */
    private void sendMessageToActivity(Object tag, boolean isPersistent
            , int resourceMsg, Object msgParams, String extraInfo, int msgType) {

        if (MiLog.isVerboseEnabled()) {
            MiLog.v(TAG, "*"+tag+"* UI: send msg to app ("+msgType+") "
                +String.format(getString(resourceMsg),extraInfo) );
        }

        // Returns before anything is stored or sent, so hidden per-app tunnels leave no replayable
        // state and raise no notification.
        if (!GlobalState.showExtraAppTunnels && tag!=null && ((VpnTag)tag).subTag()!=null) {
            return; // per-app tunnels are hidden
        }

        SC.TunnelTuple piX;
        // The OS tun, a null tag and a tag without a tuple all use the service-wide slots.
        piX = (tag==VpnConfiguration.TAG_OS_TUN) ? null : tunnelTuples.get(tag);

        // MSG_TEXT updates only the text slot. Every other type except MSG_APP_TO_BACKGROUND
        // replaces the state and clears the text, so an old text is not replayed after a state
        // change.
        if (msgType == Constants.MSG_TEXT) {
            SC.ActivityMessage am = (piX==null) ? lastText : piX.lastText;
            am.messageResourceId = resourceMsg;
            am.messageParams = msgParams;
            am.additionalInfo = extraInfo;
            am.messageType = msgType;

        } else if (msgType != Constants.MSG_APP_TO_BACKGROUND) {
            SC.ActivityMessage am = (piX==null) ? lastText : piX.lastText;
            SC.ActivityMessage ams = (piX==null) ? lastState : piX.lastState;

            am.reset();
            ams.messageResourceId = resourceMsg;
            ams.messageParams = msgParams;
            ams.additionalInfo = extraInfo;
            ams.messageType = msgType;
        }


        // When a config service is registered, the connection state is mirrored to it: a connect
        // error gives FAILED with the extra info, connected gives CONNECTED, and stopped or
        // disconnect gives IDLE.
        if (ConfigurationParserKNOX.configService != null) {
            switch (msgType) {
                case Constants.MSG_CONNECT_ERROR:
                    ConfigurationParserKNOX.configService.setCurrentState(VpnProfile.CONNSTATE.FAILED, extraInfo);
                    break;
                case Constants.MSG_CONNECTED:
                    ConfigurationParserKNOX.configService.setCurrentState(VpnProfile.CONNSTATE.CONNECTED, "");
                    break;
                case Constants.MSG_STOPPED:
                case Constants.MSG_DISCONNECT:
                    ConfigurationParserKNOX.configService.setCurrentState(VpnProfile.CONNSTATE.IDLE, "");
                    break;
                default:
                    break;
            }
        }

        if (activityMessenger != null) {
            // The message carries the type in what, the tag in obj and persistence in arg1. The
            // bundle holds the resource id, the params as text ("" for null) and the extra info.
            Message msg = Message.obtain(null, msgType);

            Bundle b = new Bundle();
            b.putInt("messageResourceId", resourceMsg);
            b.putString("messageParams", (msgParams == null ? "" : msgParams.toString()));
            b.putString("extraInfo", extraInfo);

            msg.setData(b);
            msg.obj = tag;
            msg.arg1 = isPersistent ? 1 : 0;

            try {
                activityMessenger.send(msg);
            } catch (RemoteException ex) {
                MiLog.d(TAG, "Cannot send message to tunnel app : "+ (ex.getMessage() != null ? ex.getMessage() : ""));
            }
        } else {
            MiLog.v(TAG, "Cannot send message to tunnel app, activityMessenger is null");
        }

        // Every message raises a notification except the retrying "waiting" one, so waiting for
        // outgoing packets shows no retry notification.
        if (!((Constants.MSG_RETRYING == msgType) && (R.string.srv_msg_waiting == resourceMsg))) {
            generateNotification(msgType, extraInfo);
        }
    }

    /**
     * Sent only while the app is bound. The local vpnConfig wraps GlobalState's config and hides
     * the field of the same name.
     */
    private void sendConfigToActivity() {
        if (activityMessenger != null) {
            Message msg = Message.obtain(null, Constants.MSG_GET_CONFIG);

            Bundle b = new Bundle();
            GlobalState gs = (GlobalState) getApplication();
            VpnConfigParcel vpnConfig = new VpnConfigParcel();

            vpnConfig.setConfig(gs.getVpnConfig());

            b.putParcelable("config", vpnConfig);

            msg.setData(b);

            try {
                activityMessenger.send(msg);
            } catch (RemoteException ex) {
                MiLog.i(TAG, "Cannot send config to Tunnel App: " + ex.getMessage());
            }


        }
    }

    private void generateNotification(int msgType, String extraInfo)
    {
        GlobalState gs = (GlobalState)getApplication();

        // Message types map to notifications. The foreground notification is updated for started
        // and MTD status. Stopped leaves the foreground only while no alarm is registered.
        // Connected, retrying and disconnect post notifications, and other types post nothing.
        if (msgType == Constants.MSG_USER_CONSENT) {
            MINotification.notify(VpnConfiguration.UI_NOTIFICATION_ALL, MINotification.NTSTATES.NT_USER_CONSENT
                    , gs.getApplicationContext(), "", gs.getVpnConfig().getUIToast());

        } else if (msgType == Constants.MSG_STARTED) {
            MINotification.startForeground(gs.getVpnConfig().getUINotificationLevel(), this,
                getString(R.string.tunnel_state_started));
        } else if (msgType == Constants.MSG_UPDATE_MTD_STATUS) {
            MINotification.startForeground(gs.getVpnConfig().getUINotificationLevel(), this,
                getString(R.string.tunnel_notification_started_mtd));
        } else if (msgType == Constants.MSG_STOPPED) {
            // when the tunnel is stopping, we want both lines to disappear.
            if (!isAlarmRunning()) {
                MINotification.stopForeground(gs.getVpnConfig().getUINotificationLevel(), this,
                    getString(R.string.tunnel_state_stopped));
            }
        } else if (msgType == Constants.MSG_CONNECTED) {
            MINotification.notify(gs.getVpnConfig().getUINotificationLevel(), MINotification.NTSTATES.NT_CONNECTED
                    , gs.getApplicationContext(), "", gs.getVpnConfig().getUIToast());
        } else if (msgType == Constants.MSG_RETRYING) {
            MINotification.notify(gs.getVpnConfig().getUINotificationLevel(), MINotification.NTSTATES.NT_RETRYING
                    , gs.getApplicationContext(), "", gs.getVpnConfig().getUIToast());
        } else if (msgType == Constants.MSG_DISCONNECT) {
                MINotification.notify(gs.getVpnConfig().getUINotificationLevel(), MINotification.NTSTATES.NT_DISCONNECTED
                    , gs.getApplicationContext(), "", gs.getVpnConfig().getUIToast());
        }
    }

    public boolean isRestartTunnelNextCheck() {
        return restartTunnelNextCheck;
    }

    public void setRestartTunnelNextCheck(boolean restartTunnelNextCheck) {
        this.restartTunnelNextCheck = restartTunnelNextCheck;
    }

    /**
     * Read by reconnect loops without locking; the volatile field makes writes from other threads
     * visible.
     */
    public boolean isShutdownTunnel() {
        return shutdownTunnel;
    }

    private void setShutdownTunnel(boolean shutdownTunnel) {
        MiLog.v(TAG, "   set shutdownTunnel="+shutdownTunnel);
        this.shutdownTunnel = shutdownTunnel;
    }

    /**
     * Returns the own package name through PackageManager, or null when the lookup fails.
     */
    private String getMIPackageName() {
        String packageName = null;
        try {
            packageName = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            MiLog.e(TAG, "Cannot find package name ");
        }
        return packageName;
    }

    static public ConfigValidationResult getConfigurationResult() {
        return configValidationResult;
    }

    /**
     * Clearing the result empties the running service's authIPList, so hasAuthIPChanged rebuilds
     * it, and the next start reprocesses the configuration.
     */
    public static void setConfigValidationResult(ConfigValidationResult configValidationResult) {
        MIVpnService.configValidationResult = configValidationResult;

        if (MIVpnService.configValidationResult==null && miVpnService!=null) {
            miVpnService.authIPList.clear();
        }
    }

    /**
     * Keeps at most one reconnect thread per tuple. immediate false with an empty buffer only
     * shows a waiting message. A thread that already exists is only woken from its back-off. A
     * non-null resetTun makes the OS tun thread close the interface before rebuilding it.
     */
    public void ConnectTunnel(final Object tag, final boolean immediate, final Object resetTun) {

        if (MiLog.isDebugEnabled()) {
            float batLevel = UtilHelper.getBatteryLevelPercent(this);
            if (batLevel>0) {
                MiLog.d(TAG, "battery = " + batLevel + " %");
            }
        }

        // Nothing happens without a config, or for a tag the config does not name. TAG_OS_TUN
        // needs no tagged config.
        if (vpnConfig==null || vpnConfig.isEmpty()
                || (tag!=VpnConfiguration.TAG_OS_TUN && vpnConfig.getTaggedConfiguration(tag)==null)) {
            MiLog.d(TAG, "ConnectTunnel: no config or tagged config");
            return;
        }

        // A deleted config stops every tunnel without stopping the service, then resets the config
        // object.
        if (vpnConfig!=null && vpnConfig.isDeleted()) {
            MiLog.i(TAG, "Config is deleted, ensuring Tunnel is stopped");

            sendMessageToActivity(R.string.srv_msg_stopped, ""
                , "Configuration not received from EMM client"
                , Constants.MSG_STOPPED
            );

            stopTunnelBase(false, true, true);
            vpnConfig.reset();
            return;
        }

        SC.TunnelTuple ot = null;
        // The tuple is created under the map lock, so two callers cannot create two tuples for one
        // tag.
        synchronized(tunnelTuples) {
            ot = tunnelTuples.get(tag);
            if (ot==null) {
                ot = new SC.TunnelTuple(tag);
                ot.chanbuf = null;
                MiLog.v(TAG, "adding tuple "+ tag);
                tunnelTuples.put(tag, ot);
            }
        }

        // A tuple that buffers packets for on-demand retry connects only once packets are queued.
        // routingLogicForTun later posts MSG_CONNECT_SOCKET, which calls back here with immediate
        // true.
        if (!immediate && (ot.chanbuf!=null) && !((PipeSocketImpl)ot.chanbuf).hasPackets()) {
            MiLog.i(TAG, tag + " - there is no outgoing packets yet, waiting to connect.");
            sendMessageToActivity(tag, R.string.srv_msg_waiting
                , vpnConfig.getTaggedServer(tag),""
                , Constants.MSG_RETRYING);
            return;
        }

        // An existing thread is interrupted only while sleeping or waiting, so its back-off ends
        // and it tries now. A thread busy connecting is left alone, and no second thread is
        // started either way.
        if (ot.reconThread != null) {
            MiLog.d(TAG, tag + " connect thread is already running, param="+immediate);
            if (immediate) {
                if (ot.reconThread != null) {
                    Thread.State threadState = ot.reconThread.getState();
                    if ((threadState == Thread.State.WAITING) || (threadState == Thread.State.TIMED_WAITING)) {
                        MiLog.d(TAG, "*" + tag + "* sending interrupt to recon thread in state " + threadState);
                        ot.reconThread.interrupt();
                    } else {
                        MiLog.v(TAG, "*" + tag + "* no interrupt recon thread in state " + threadState);
                    }
                }
            }
            return;
        }

        final SC.TunnelTuple chk=ot;

        ot.reconThread = new Thread(tag + " con-thread") {
            private long lastReconnectAttemptTime = 0;
            public void run() {

                // restarting stays true until an attempt succeeds or the OS tun thread gives up,
                // which isRestarting reports.
                chk.restarting = true;
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                MiLog.d(TAG,"START_THREAD|C-"+(tag.toString().substring(0,3))+"|"+Process.myTid()+"|"+tag );
                boolean initConnect = immediate;
                // For the OS tun, a reset reason closes the current interface. A missing interface
                // is then rebuilt from handshakeBuffer under its lock; a failure is only reported
                // and the loop still runs.
                if (tag == VpnConfiguration.TAG_OS_TUN) {
                        // if the tun interface was previously created close it
                    if (mInterface.get() != null) {
                        if (resetTun!=null) {
                            ParcelFileDescriptor oldInterface = mInterface.getAndSet(null);

                            if (oldInterface != null) {
                                try {
                                    oldInterface.close();
                                } catch (IOException ex) {
                                    MiLog.reportException(TAG, ex);
                                }
                                MiLog.v(TAG, "Closed the tunnel interface due to "+resetTun);
                            }
                        }
                    }

                    if (mInterface.get() == null && handshakeBuffer!=null) {
                        try {
                            if (handshakeBuffer!=null) {
                                synchronized(handshakeBuffer) {
                                    configureVPNService(VpnConfiguration.TAG_OS_TUN, handshakeBuffer);
                                }
                            }
                        } catch (Exception ex) {
                            MiLog.reportException(TAG, ex);
                        }
                    }
                }

                long retry_attempts = 0;

                while(!isShutdownTunnel()) {
                    // The shutdown flag is clear inside the loop, so this call only logs
                    // performance counters.
                    stopTunnelBase(false, false, false);

                    // The back-off applies to every pass after the first immediate one. With a
                    // quick interval of 5 s, 3 quick attempts and a slow interval of 120 s,
                    // attempts 1 to 3 wait 5000 ms and later ones 120000 ms. A slow interval not
                    // above 5 s gives 60000 ms, and a quick interval of 0 gives 1000 ms.
                    if(!initConnect) {
                        retry_attempts++;

                        long currentTime = System.currentTimeMillis();
                        long diffTime = currentTime - lastReconnectAttemptTime;
                        long reconnectWaitTime = vpnConfig.getQuickRetryIntervalSec() * 1000;

                        if (reconnectWaitTime<=0) {
                            reconnectWaitTime = 1000; // wait at least a second
                        }

                        if (retry_attempts > vpnConfig.getQuickRetryMaxAttempts()) {
                            long tmp=vpnConfig.getSlowRetryIntervalSec() * 1000;
                            // the slow interval must exceed the quick one, else one minute is used
                            if (tmp>reconnectWaitTime) {
                                reconnectWaitTime = tmp;
                            } else {
                                reconnectWaitTime = 60*1000; // reset to 1 minute
                            }
                        }

                        // The first non-immediate pass always waits. The full wait is slept even
                        // if part of it has already passed. An interrupt from ConnectTunnel ends
                        // the wait early and the attempt follows; after closeTunnelTuple the
                        // thread ends instead.
                        if (lastReconnectAttemptTime == 0 || diffTime < reconnectWaitTime) {
                            try {
                                String nextRetryTime;
                                synchronized (simpleDateFormat) {
                                    nextRetryTime = simpleDateFormat.format(new Date(System.currentTimeMillis() + reconnectWaitTime));
                                }
                                // The retry time is shown only for tunnels other than the OS tun,
                                // not while consent is pending, and not when an empty buffer means
                                // the tunnel is waiting for traffic.
                                if (lastState.messageType!=Constants.MSG_USER_CONSENT
                                            && tag != VpnConfiguration.TAG_OS_TUN
                                            && (chk.chanbuf == null || ((PipeSocketImpl)chk.chanbuf).hasPackets())) {
                                    sendMessageToActivity(tag, R.string.next_retry_time_info_msg, nextRetryTime
                                        , generateRetryInfoMsg(tag, nextRetryTime)
                                        , Constants.MSG_RETRYING);
                                }
                            } catch (Exception ex) {
                                MiLog.d(TAG, tag + " Tunnel reconnect error: " + ex.getMessage());
                            }
                            try {
                                MiLog.d(TAG, tag + " Tunnel reconnect waiting for '" + (reconnectWaitTime) + "' msec.");
                                Thread.sleep(reconnectWaitTime);
                            } catch (InterruptedException ex) {
                                MiLog.d(TAG, "Tunnel reconnect wait interrupted");
                            }
                        }
                    }

                    isInterrupted();

                    MiLog.d(TAG, "*"+tag+"* Tunnel connecting. Attempt #" +  ( 1 + retry_attempts ));
                    // Recorded before the checks, so the next pass measures its back-off from this
                    // attempt.
                    lastReconnectAttemptTime = System.currentTimeMillis();

                    // Leaves when shutdown is set, or when closeTunnelTuple or a newer thread
                    // replaced this one as the tuple's reconnect thread.
                    if (isShutdownTunnel() || chk.reconThread != this) {
                        MiLog.d(TAG, "Service shutting down");
                        break;
                    }

                    // After the quick attempts, a buffered tuple with no queued packets skips the
                    // attempt and shows waiting; the next pass waits the slow interval.
                    if (!initConnect && chk.chanbuf != null &&
                            (retry_attempts > vpnConfig.getQuickRetryMaxAttempts()) &&
                            !((PipeSocketImpl)chk.chanbuf).hasPackets()) {
                        if (chk.chanbuf != null && !((PipeSocketImpl)chk.chanbuf).hasPackets()) {
                            MiLog.v(TAG, "*"+tag+"* - there is no outgoing packets yet, delaying retry.");
                            sendMessageToActivity(tag
                                , R.string.srv_msg_waiting, vpnConfig.getTaggedServer(tag), ""
                                , Constants.MSG_RETRYING);
                        } else {
                            MiLog.v(TAG, "next connect attempt");
                        }
                    } else if (startVPN(tag)) {
                        // On success the restart mark and the tuple's error texts are cleared and
                        // the thread ends.
                        MiLog.d(TAG, "startVPN restarting is done");
                        chk.restarting = false;
                        chk.resetErrorMessages();

                        isInterrupted();
                        break;
                    } else {
                        if (tag==VpnConfiguration.TAG_OS_TUN) {
                            // An OS tun without an interface cannot connect, so the thread gives
                            // up and clears restarting; the next onStartCommand tries again.
                            if (mInterface.get()==null) {
                                MiLog.w(TAG, tag+" interface has not been established, exit retrying, wait for next onStartCommand");
                                chk.restarting = false;

                                isInterrupted();
                                break;
                            }
                        }
                        MiLog.d(TAG, "startVPN failed, continue retry");
                        // Once the quick attempts are used up, the old buffer and its queued
                        // packets are dropped. A fresh empty buffer replaces it only when
                        // retry-on-demand is set, and a buffer that fails to connect leaves none.
                        if (retry_attempts >= vpnConfig.getQuickRetryMaxAttempts()) {
                            if (chk.chanbuf != null) {
                                chk.chanbuf.close();
                                chk.chanbuf = (vpnConfig.getTaggedRetryOnDemand(chk.tag))
                                        ? TunnelSocketFactory.getChannel("buf",chk.tag) : null;
                                if (chk.chanbuf!=null) {
                                    try {
                                        MiLog.v(tag, "tuple.chanbuf.connect");
                                        chk.chanbuf.connect(MIVpnService.this, vpnConfig);
                                    } catch (IOException ex)  {
                                        chk.chanbuf = null;
                                        MiLog.reportException(TAG, ex);
                                    }
                                }
                            }
                        }
                    }
                    // Only the first pass may skip the back-off.
                    initConnect = false;
                }  // end while

                setRestartTunnelNextCheck(false);
                // Cleared only if it still points at this thread, so a newer thread's reference
                // survives.
                if (chk.reconThread == this) {
                    chk.reconThread = null;
                }
                MiLog.d(TAG,"STOP_THREAD|C-"+(tag.toString().substring(0,3))+"|"+Process.myTid()+"|"+tag );
            }
        };
        ot.reconThread.start();
    }

    /**
     * Clears only the service-wide texts; per-tag texts are cleared on each tuple.
     */
    private void resetErrorMessages() {
        networkErrorMsg = "";
        serverErrorMsg = "";
        configErrorMsg = "";
    }

    /**
     * The network error is always included. A null tag adds the service-wide config and server
     * errors; a tag adds its tuple's errors instead. Each text goes on its own line and trim
     * removes the leading break, so network "N" with tag config error "C" gives "N\nC".
     */
    private String generateRetryInfoMsg(final Object tag, final String nextRetryTime) {
        // prepare proper retry info msg to be displayed
        StringBuilder retryInfoMsg = new StringBuilder();
        if (!networkErrorMsg.isEmpty()) {
                retryInfoMsg.append("\n");
                retryInfoMsg.append(networkErrorMsg);
        }
        if (tag==null && !configErrorMsg.isEmpty()) {
            retryInfoMsg.append("\n");
            retryInfoMsg.append(configErrorMsg);
        }
        if (tag==null && !serverErrorMsg.isEmpty()) {
            retryInfoMsg.append("\n");
            retryInfoMsg.append(serverErrorMsg);
        }
        if (tag!=null) {
            SC.TunnelTuple piX = tunnelTuples.get(tag);
            if (piX!=null && !piX.configErrorMsg.isEmpty()) {
                retryInfoMsg.append("\n");
                retryInfoMsg.append(piX.configErrorMsg);
            }
            if (piX!=null && !piX.serverErrorMsg.isEmpty()) {
                retryInfoMsg.append("\n");
                retryInfoMsg.append(piX.serverErrorMsg);
            }
        }
        return retryInfoMsg.toString().trim();
    }

    public void HandleNetworkChange() {
        // Forgets the old network and re-reads DNS servers and the interface address.
        activeNetwork=null;
        interfaceIP=null;
        getSystemDNSServers();

        MiLog.i(TAG, "Handle Network Change, attempt connect");

        if (!isNetworkAvailable()) {
            networkErrorMsg = getString(R.string.vr_error_network);
        }

        if (vpnConfig==null) {
            MiLog.i(TAG, "Tunnel did not receive any configuration yet, ignoring Network Change event.");
            return;
        }

        // Every tuple except the OS tun is closed, its buffer and queued packets dropped, and it
        // is reconnected at once; the OS tun joins in only when gs.inKnox() is true.
        // closeTunnelTuple ends the old reconnect thread, so ConnectTunnel starts a new one. Each
        // tag already has a tuple, so ConnectTunnel does not change the map during this iteration.
        synchronized(tunnelTuples) {

            Iterator<SC.TunnelTuple> iter = tunnelTuples.values().iterator();
            while (iter.hasNext()) {
                SC.TunnelTuple ot = iter.next();
                if (ot==null) {
                    continue;
                }
                if (ot.tag == VpnConfiguration.TAG_OS_TUN && !((GlobalState)getApplication()).inKnox()) {
                    continue;
                }
                if (ot.channel!=null) {
                    closeTunnelTuple(ot,false,"network change");
                }
                if (ot.chanbuf!=null) {
                    ot.chanbuf.close();
                    ot.chanbuf=null;
                }
                ConnectTunnel(ot.tag, true
                        , ((GlobalState)getApplication()).inKnox()?
                                "network changed" : null );
            }
        }
    }

    /**
     * Checks, in order: MTD status (OS tun only), network (tagged tunnels only), config validity
     * with reprocessing when needed, tag presence, then VPN consent for the OS tun and MTD or a
     * client certificate for other tags. Returns the first failing status or OK.
     * KeyChain.getPrivateKey blocks and is not allowed on the main thread, so this must run on a
     * worker thread.
     */
    private SC.StatusCode canStartTunnel(Object tag) {
        Constants.ValidationStatusCode retValue = null;
        ConfigValidationResult ret;

        GlobalState gs = (GlobalState) getApplication();
        if (mtdManager != null) {
            if (tag == VpnConfiguration.TAG_OS_TUN) {

                SC.StatusCode mtdStatus = mtdManager.checkStatus();

                if (mtdStatus != SC.StatusCode.OK) {
                    return mtdStatus;
                }
            }
        }

        if ((tag != VpnConfiguration.TAG_OS_TUN)&& (!isNetworkAvailable()) ) {
            return SC.StatusCode.ERR_NETWORK;
        }

        if (configValidationResult != null) {
            retValue = configValidationResult.getValidationStatusCode();
            ret = configValidationResult;
        } else {
            retValue = Constants.ValidationStatusCode.PV_UNKNOWN;
            ret = null;
        }

        // A missing result, or one that is not OK or OK-with-warning, is reprocessed before the
        // decision.
        if (configValidationResult == null || (retValue != Constants.ValidationStatusCode.PV_OK
                                                && retValue != Constants.ValidationStatusCode.PV_OK_WARNING)) {
            configValidationResult = AppConfigManager.processConfiguration(gs, ConfigurationParserFactory.CfgParserType.NONE);
            if (configValidationResult != null) {
                retValue = configValidationResult.getValidationStatusCode();
                ret = configValidationResult;
            } else {
                retValue = Constants.ValidationStatusCode.PV_UNKNOWN;
                ret = null;
            }
        }
        vpnConfig = gs.getVpnConfig();
        // a tag missing from the config is treated as deleted
        if (tag!=VpnConfiguration.TAG_OS_TUN) {
            if (vpnConfig.getTaggedConfiguration(tag)==null) {
                retValue=Constants.ValidationStatusCode.PV_DELETED;
            }
        }

        if (retValue == Constants.ValidationStatusCode.PV_DELETED) {
            configErrorMsg = (ret != null) ? ret.getDisplayMsg() : "";
            return SC.StatusCode.ERR_CONFIGURATION;
        }

        // A not-found result is accepted unless the config is empty or deleted.
        if(retValue == Constants.ValidationStatusCode.PV_ERR_NOT_FOUND) {
            if (vpnConfig.isEmpty() || vpnConfig.isDeleted()) {
                configErrorMsg = ret.getDisplayMsg();
                return SC.StatusCode.ERR_CONFIGURATION;
            }
        }

        if(!(retValue == Constants.ValidationStatusCode.PV_OK || retValue == Constants.ValidationStatusCode.PV_ERR_NOT_FOUND || retValue == Constants.ValidationStatusCode.PV_OK_WARNING)) {
            configErrorMsg = (ret != null) ? ret.getDisplayMsg() : "";
            return SC.StatusCode.ERR_CONFIGURATION;
        }

        try {
            if ((tag == VpnConfiguration.TAG_OS_TUN) || (tag == VpnConfiguration.TAG_MTD)) {

                // VpnService.prepare returns an intent while the user has not granted VPN consent.
                // The app is then asked for consent and the reconnect loop stops.
                if (AppConfigManager.isMTDOnly()) {
                    return SC.StatusCode.OK;
                } else if (VpnService.prepare(gs.getMiVpnContext()) != null) {
                    MiLog.i(TAG, "Vpn Service n");
                    sendMessageToActivity(R.string.notification_user_consent, "", "USER_VPN_CONSENT", Constants.MSG_USER_CONSENT);
                    return SC.StatusCode.ERR_USER_CONSENT;
                }
            } else {

                if (gs.getVpnConfig().getClientCertificateCN() == null) {
                    throw new IllegalStateException("client alias is not configured");
                }
                MiLog.i(TAG, "*"+tag + "* alias=" + gs.getVpnConfig().getClientCertificateCN() + " auth=" + gs.getVpnConfig().getAuthName());

                if (KeyChain.getPrivateKey(gs, gs.getVpnConfig().getClientCertificateCN()) == null) {
                    MiLog.i(TAG, "*"+tag + "* private key is not available for cert alias=" + gs.getVpnConfig().getClientCertificateCN());

                    // Without a bound app, and unless the app reported the key missing,
                    // MainActivity is launched so the user can grant certificate access, when auto
                    // background launch is enabled.
                    if (activityMessenger == null && !keyNotExist) {
                        if (gs.getVpnConfig().getAutoBackgroundLaunch()) {
                            MiLog.d(TAG, "*"+tag+"* starting activity due to cert consent");
                            Intent intt = new Intent(this, MainActivity.class);
                            intt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
                            startActivity(intt);
                            GlobalState.setIsTunnelActivityAutoLaunched(true);
                        } else {
                            MiLog.i(TAG, "AutoBackgroundLaunch(a) is configured to 'false', probably would help bring tunnel to front");
                        }
                    }
                    sendMessageToActivity(tag, R.string.notification_user_consent, "", "USER_CERTIFICATE_CONSENT", Constants.MSG_USER_CONSENT);

                    MiLog.v(TAG, "return ERR_IDENTITY_CERT");
                    return SC.StatusCode.ERR_IDENTITY_CERT;
                }

                // so save the alias for later use
                gs.getVpnConfig().setAlias(gs.getVpnConfig().getClientCertificateCN());
                MiLog.i(TAG, "*"+tag + "* alias="+gs.getVpnConfig().getAlias()+" obtained");

                // After an auto-launch, MSG_APP_TO_BACKGROUND is sent once the alias works; that
                // message type does not overwrite the saved state.
                if (GlobalState.getIsTunnelActivityAutoLaunched()) {
                    GlobalState.setIsTunnelActivityAutoLaunched(false);
                    sendMessageToActivity(R.string.notification_user_consent, "", "USER_VPN_CONSENT", Constants.MSG_APP_TO_BACKGROUND);
                }
            }
        } catch (KeyChainException ke) {
            MiLog.i(TAG,"*"+tag+"* alias consent needed");
            MiLog.v(TAG,"*"+tag+"* "+ke.getMessage()+" "+ke.getCause());
            // A message whose second ':'-separated part is "keystore is LOCKED" returns
            // ERR_KEYSTORE_LOCKED, so the loop retries without asking for consent. Any other
            // KeyChainException asks for consent and returns ERR_USER_CONSENT.
            String error[] = ke.getMessage().split(":");
            if (error.length >= 2 && error[1].trim().equalsIgnoreCase("keystore is LOCKED")) {
                MiLog.v(TAG, "*"+tag+"* keystore locked, wait...");
                return SC.StatusCode.ERR_KEYSTORE_LOCKED;
            }

            if((ke.getCause() instanceof IllegalStateException) && activityMessenger==null) {
                if (gs.getVpnConfig().getAutoBackgroundLaunch()) {
                    MiLog.v(TAG, "bring tunnel activity up");
                    Intent intt = new Intent(this, MainActivity.class);
                    intt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
                    startActivity(intt);
                    GlobalState.setIsTunnelActivityAutoLaunched(true);
                } else {
                    MiLog.i(TAG, "AutoBackgroundLaunch(b) is configured to 'false', probably would help bring tunnel to front");
                }
            }

            sendMessageToActivity(tag, R.string.notification_user_consent, "", "USER_CERTIFICATE_CONSENT", Constants.MSG_USER_CONSENT);
            return SC.StatusCode.ERR_USER_CONSENT;
        } catch (IllegalStateException | InterruptedException ise) {
            MiLog.e(TAG,ise.getMessage() !=null? ise.getMessage() : "");
            return SC.StatusCode.ERR_INTERRUPTED;
        }

        return SC.StatusCode.OK;
    }

    private void setupReceivers() {

        // The same receiver is registered once per action. Keychain changes use the string action
        // up to API 26 and KeyChain.ACTION_KEYCHAIN_CHANGED above. Package and UID events are
        // skipped when gs.inKnox() is true. "configUpdate" comes through LocalBroadcastManager.
        if (!isAppReceiverRegistered) {
            MiLog.v(TAG, "Register AppReceiver");

            if (appReceiver == null) {
                appReceiver = new AppConfigurationsReceiver(this);
                MiLog.d(TAG, "new instance of AppConfigurationReceiver");
            }
            isAppReceiverRegistered = true;

            this.registerReceiver(appReceiver, new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
            if (26 >= Build.VERSION.SDK_INT) {
                this.registerReceiver(appReceiver, new IntentFilter("android.security.STORAGE_CHANGED"));
            } else {
                this.registerReceiver(appReceiver, new IntentFilter(KeyChain.ACTION_KEYCHAIN_CHANGED));
            }
            this.registerReceiver(appReceiver, new IntentFilter(Intent.ACTION_USER_UNLOCKED));
            this.registerReceiver(appReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));

            this.registerReceiver(appReceiver, new IntentFilter(Intent.ACTION_MANAGED_PROFILE_AVAILABLE));
            this.registerReceiver(appReceiver, new IntentFilter(Intent.ACTION_MANAGED_PROFILE_UNLOCKED));
            if (!((GlobalState) getApplication()).inKnox()) {
                IntentFilter appFilter = new IntentFilter();
                appFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
                appFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                appFilter.addAction(Intent.ACTION_MY_PACKAGE_REPLACED);
                appFilter.addDataScheme("package");
                this.registerReceiver(appReceiver, appFilter);

                this.registerReceiver(appReceiver, new IntentFilter(Intent.ACTION_UID_REMOVED));
            }

            LocalBroadcastManager.getInstance(this).registerReceiver(appReceiver, new IntentFilter("configUpdate"));
        }

        if (!isNetworkReceiverRegistered) {
            MiLog.v(TAG, "Register Network Change Receiver");
            if (networkChangeReceiver == null) {
                networkChangeReceiver = new NetStatusReceiver(this);
                MiLog.v(TAG, "new instance of NetStatusReceiver");
            }
            isNetworkReceiverRegistered = true;
            // NetStatusReceiver receives connectivity broadcasts.
            this.registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * close Receivers
     */
    private void closeReceivers() {
        // unregisterReceiver removes all of a receiver's registrations at once. The local
        // "configUpdate" registration is removed in the network block.
        if (appReceiver!=null && isAppReceiverRegistered) {
            MiLog.v(TAG, "Unregister AppReceiver");
            isAppReceiverRegistered = false;
            this.unregisterReceiver(appReceiver);
        }
        if (networkChangeReceiver!=null && isNetworkReceiverRegistered) {
            MiLog.v(TAG, "Unregister NetworkChangeReceiver");
            isNetworkReceiverRegistered = false;
            this.unregisterReceiver(networkChangeReceiver);

            LocalBroadcastManager.getInstance(this).unregisterReceiver(appReceiver);
        }
    }

    /**
     * initialize the Alarm Manager
     */
    private void initAlarmManager() {
        // Stored in static fields and rebuilt on each onCreate.
        alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmAutoStartIntent = new Intent(this, AutoStartReceiver.class);
        alarmAutoStartIntent.setAction("ALARM_ACTION");
    }

    /**
     * Sets up a recurring alarm with the configured interval (seconds).
     * If already set, it is set again only if the interval changed.
     */
    private void setupAlarm() {
        // The interval is in seconds: 300 becomes 300000 ms for both the first trigger and the
        // repeat. 0 cancels a running alarm. An alarm already running with the saved frequency is
        // left alone, and any other state registers it again.
        long minutes = vpnConfig.getAppRunningCheckIntervalSec();

        boolean alarmRunning = isAlarmRunning();

        // Check if the interval is zero. If so, cancel the Alarm if it is running
        if (minutes == 0) {
            if (alarmRunning) {
                MiLog.i(TAG, "Alarm Setup is canceled as appRunningCheckIntervalValue was set to 0");
                cancelAlarm();
            }
            return ;
        }

        if (alarmRunning && (getAlarmFrequency() == minutes)) {
            // Alarm is already running and there is no change in the configured frequency.
            // So, do nothing
            MiLog.d(TAG, "Alarm already set & no change in config");
        } else {
            long interval = minutes * 1000; // seconds to ms

            // Flags 0 reuse a matching PendingIntent, so repeated setups replace the same alarm.
            // ELAPSED_REALTIME does not wake the device.
            PendingIntent pintent = PendingIntent.getBroadcast(this, 0, alarmAutoStartIntent, 0);
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    interval, interval, pintent);
            saveAlarmFrequency(minutes);
            MiLog.d(TAG, "Setting up alarm with frequency " + (interval) + " milliseconds");
        }
    }

    /**
     * Cancels the recurring alarm.
     */
    private void cancelAlarm() {
        // FLAG_CANCEL_CURRENT plus cancel() leaves no matching PendingIntent, so isAlarmRunning
        // then reports false.
        PendingIntent pintent = PendingIntent.getBroadcast(this, 0, alarmAutoStartIntent
            ,PendingIntent.FLAG_CANCEL_CURRENT);
        pintent.cancel();
    }

    /**
     * Returns true if there is an alarm already set and running.
     *
     * @return - boolean
     */
    private boolean isAlarmRunning() {
        // With FLAG_NO_CREATE the call returns null when no matching PendingIntent exists, so the
        // result tells whether an alarm is registered.
        boolean alarmAlive = false;
        alarmAlive = null != PendingIntent.getBroadcast(getApplicationContext(), 0
            , alarmAutoStartIntent, PendingIntent.FLAG_NO_CREATE);

        return alarmAlive;
    }

    /**
     * Write the alarm frequency as soon as alarm is set.
     * This is used as a cache to avoid multiple/unwanted calls to alarmManager.setInexactRepeating() API
     *
     * @param frequency
     */
    private void saveAlarmFrequency (long frequency) {
        // commit writes synchronously, so getAlarmFrequency sees the value right away.
        SharedPreferences prefs = getSharedPreferences("VPN_SERVICE_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putLong("ALARM_INTERVAL", frequency);
        e.commit();
    }

    /**
     * Returns the alarm frequency that was already set
     *
     * @return
     */
    private long getAlarmFrequency() {
        SharedPreferences prefs = getSharedPreferences("VPN_SERVICE_PREFS", Context.MODE_PRIVATE);
        // Returns 0 when nothing was saved.
        return prefs.getLong("ALARM_INTERVAL",0);
    }

    private boolean isTunnelConfigAvailable(VpnConfiguration oldConfig, VpnConfiguration newConfig ) {
        // False when either config is missing or the new one is deleted, which
        // handleConfigurationsUpdate treats as losing the configuration.
        return (oldConfig == null || newConfig == null || newConfig.isDeleted()) ? false : true;
    }

    /**
     * Also updates networkErrorMsg: cleared when a network is connected or connecting, otherwise
     * set to the network error plus the system's reason when there is one.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        boolean ok = (networkInfo != null) && (networkInfo.isConnectedOrConnecting());
        if (ok) {
            networkErrorMsg = "";
            MiLog.d(TAG, "network: " + networkInfo.getTypeName());
        } else {
            networkErrorMsg = getString(R.string.vr_error_network);
            if (networkInfo!=null && networkInfo.getReason()!=null && !networkInfo.getReason().isEmpty()) {
                networkErrorMsg = networkErrorMsg + "\n" + networkInfo.getReason();
            }
            MiLog.d(TAG, "network error : " + networkErrorMsg);
        }
        return ok;
    }

    /**
     * Reprocesses the configuration and applies the differences. An unchanged config restores the
     * UI state. A changed config reloads DNS when needed, closes and reconnects affected tunnels
     * and drops tuples of removed tags. A lost config stops the service. Runs on its own thread
     * from the receiver.
     */
    private void handleConfigurationsUpdate(String action, int caller) {
        int oldAppRunningCheckIntervalValue = 0;
        int newAppRunningCheckIntervalValue = 0;

        try {
            GlobalState gs = (GlobalState) getApplication();

            ConfigurationParserFactory.CfgParserType cfgParser = ConfigurationParserFactory.CfgParserType.NONE;

            // A "configUpdate" sent by the own uid is read from a file, and one from any other
            // caller as JSON. A restrictions change uses the AFW parser.
            if (action.equals("configUpdate")) {
                if (caller==1000) { // knox
                    cfgParser = ConfigurationParserFactory.CfgParserType.KNOX;
                } else if (caller== android.os.Process.myUid()) {
                    cfgParser = ConfigurationParserFactory.CfgParserType.FILE;
                } else {
                    cfgParser = ConfigurationParserFactory.CfgParserType.JSON;
                }
            } else {
                cfgParser = ConfigurationParserFactory.CfgParserType.AFW;
            }
            SC.ActivityMessage lastStateBkUp = null;
            // Only JSON updates show the getting-configuration state, so the previous state is
            // backed up to restore it if nothing changed.
            if (cfgParser == ConfigurationParserFactory.CfgParserType.JSON) {
                if (lastState.messageResourceId != -1) {
                    lastStateBkUp = new SC.ActivityMessage(lastState);
                }
                sendMessageToActivity(R.string.srv_msg_config, "", "", Constants.STATE_GETING_CONF);
            }
            configValidationResult = AppConfigManager.processConfiguration(gs, cfgParser);
            VpnConfiguration newVpnConfig = gs.getVpnConfig();

            if (isTunnelConfigAvailable(vpnConfig, newVpnConfig)) {
                // Refreshes authIPList and copies the auth host routes into the new config before
                // the configs are compared.
                hasAuthIPChanged(newVpnConfig);
                if (vpnConfig.equals(newVpnConfig)) {
                    MiLog.d(TAG, "CONFIG: received config is the same as current one");
                    if (lastStateBkUp != null) {
                        sendMessageToActivity(lastStateBkUp.messageResourceId,
                                lastStateBkUp.messageParams, lastStateBkUp.additionalInfo, lastStateBkUp.messageType);
                    } else {
                        lastState.reset();
                    }
                } else {
                    MiLog.v(TAG, "CONFIG: received config is " +
                        "different from current one");

                    // A change in the resolvers or the split DNS device IP re-reads device DNS, so
                    // the pairings are rebuilt.
                    if (!UtilHelper.areEqual(vpnConfig.getDNSResolverIPList(), newVpnConfig.getDNSResolverIPList()) ||
                        !UtilHelper.areEqual(vpnConfig.getSplitDNSDeviceIP(), newVpnConfig.getSplitDNSDeviceIP())) {
                        activeNetwork = null;
                        interfaceIP = null;
                        getSystemDNSServers();
                    }
                    // tags whose configuration differs between the current and the new config
                    Collection<Object> differences = vpnConfig.compareTo(newVpnConfig);
                    MiLog.i(TAG, "CONFIG: Received new vpn profiles. Restarting tunnel " + Arrays.deepToString(differences.toArray()));

                    // Without differences the previous state is restored; otherwise it is reset so
                    // the app is not shown a stale state.
                    if (differences.isEmpty()) { // no dif between old and new config
                        if (lastStateBkUp != null) {
                            sendMessageToActivity(lastStateBkUp.messageResourceId,
                                    lastStateBkUp.messageParams, lastStateBkUp.additionalInfo, lastStateBkUp.messageType);
                        } else {
                            lastState.reset();
                        }
                    } else {
                        lastState.reset();
                    }

                    vpnConfig = gs.getVpnConfig();

                    // In MTD-only mode the manager is stopped; configureVPNService creates it
                    // again.
                    if (AppConfigManager.isMTDOnly()) {
                        stopMTD();
                    }
                    for (Object tag : differences) {
                        if (tag == VpnConfiguration.TAG_OS_TUN) {
                            SC.TunnelTuple chk = tunnelTuples.get(tag);
                            if (chk!=null) {
                                if (chk.channel!=null) {
                                    closeTunnelTuple(chk, false, "config change");
                                }
                            }
                        } else {
                            // Tuples whose key text starts with the changed tag's text are
                            // affected, which includes tags derived from it with append. Open
                            // channels close, keeping a buffer when retry-on-demand is set.
                            for (Object pi : new ArrayList<Object>(tunnelTuples.keySet())) {
                                if (!pi.toString().startsWith(tag.toString())) {
                                    // not a tunnel of this tag
                                    continue;
                                }
                                SC.TunnelTuple chk = tunnelTuples.get(pi);

                                if (chk!=null && chk.channel!=null) {
                                    closeTunnelTuple(chk, vpnConfig.getTaggedRetryOnDemand(pi), "config change");
                                } else {
                                    if (chk!=null && chk.chanbuf!=null) {
                                        chk.chanbuf.close();
                                        chk.chanbuf=null; // prevent reconnections on diff. config
                                    }
                                    continue;
                                }
                            }
                        }
                    }

                    /**
                     * Reconnect the changed tunnels, drop tuples of removed ones
                     */

                    for (Object tag : differences) {
                        // Tags still configured, and the OS tun, reconnect every matching tuple;
                        // the OS tun gets a reason, so its interface is rebuilt. Tags no longer
                        // configured have their tuples removed through the entry iterator under
                        // the map lock.
                        if (tag == VpnConfiguration.TAG_OS_TUN
                                || vpnConfig.getTunnelTags().contains(tag)) {

                            for (Object pi : new ArrayList<Object>(tunnelTuples.keySet())) {
                                if (!pi.toString().startsWith(tag.toString())) {
                                    continue;
                                }
                                ConnectTunnel(pi, true, tag==VpnConfiguration.TAG_OS_TUN
                                        ? "config changed" : null);
                            }
                        } else {
                            synchronized (tunnelTuples) {
                                Iterator<Map.Entry<Object, SC.TunnelTuple>> iterator = tunnelTuples.entrySet().iterator();
                                while (iterator.hasNext()) {
                                    Map.Entry<Object, SC.TunnelTuple> entri = iterator.next();
                                    if (!entri.getKey().toString().startsWith(tag.toString())) {
                                        continue;
                                    }
                                    MiLog.v(TAG, "remove tuple " + entri.getKey());
                                    iterator.remove();
                                }
                            }
                        }
                    }
                }
            } else {
                // The alarm interval values are set only on this path, so only a lost config can
                // re-run setupAlarm below.
                oldAppRunningCheckIntervalValue = vpnConfig != null ? vpnConfig.getAppRunningCheckIntervalSec() : 0;

                newAppRunningCheckIntervalValue = newVpnConfig.getAppRunningCheckIntervalSec();

                sendMessageToActivity(R.string.srv_msg_stopped, "", "Configuration not received from EMM client", Constants.MSG_STOPPED);

                MiLog.d(TAG, "CONFIG: deleted , stopped");
                stopTunnel("Configuration not received from EMM client", true, true);
            }
            vpnConfig = gs.getVpnConfig();
            if (oldAppRunningCheckIntervalValue != newAppRunningCheckIntervalValue) {
                setupAlarm();
            }
        } catch (Exception ex) {
            // Any failure ends the update with only a log and a report.
            MiLog.d(TAG, "exception in handleConfigurationsUpdate " + ex.getMessage());
            MiLog.reportException(TAG, ex);
        }
    }

    @Override
    public VpnConfiguration getVpnConfig() {
        return vpnConfig;
    }

    public FileDescriptor getOsTunIntfFD() {
        // Returns null while no interface exists.
        return (mInterface.get() != null) ? mInterface.get().getFileDescriptor() : null;
    }

    public ParcelFileDescriptor getOsTunFD() {
        return (mInterface.get() != null) ? mInterface.get() : null;
    }

    /**
     * Creates an empty OS tun tuple when none exists, so even a lookup adds an entry. Returns null
     * until startVPN opens the channel.
     */
    public SocketTunnelInterface getOsTunChannel() {
        SC.TunnelTuple chk;
        synchronized(tunnelTuples) {
            chk = tunnelTuples.get(VpnConfiguration.TAG_OS_TUN);
            if (chk == null) {
                chk = new SC.TunnelTuple(VpnConfiguration.TAG_OS_TUN);
                MiLog.v(TAG, "adding tuple "+ VpnConfiguration.TAG_OS_TUN);
                tunnelTuples.put(VpnConfiguration.TAG_OS_TUN, chk);
            }
        }
        return chk.channel;
    }

    /**
     * Unlike getOsTunChannel, a missing tuple is not created.
     */
    public SocketTunnelInterface getSentryChannel() {
        SC.TunnelTuple chk;
        synchronized(tunnelTuples) {
            chk = tunnelTuples.get(VpnConfiguration.TAG_SENTRY);

            if (chk == null) {
                return null;
            }
        }
        return chk.channel;
    }

    /**
     * Finds the device's default network, skipping VPN networks, then records its DNS servers,
     * pairs them with tunnel DNS servers and stores its first non-link-local address. Any failure
     * ends the method with a warning and leaves the remaining steps undone.
     */
    public void getSystemDNSServers() {
        try {
            Network defaultNetwork = null;

            ConnectivityManager connMgr = (ConnectivityManager) getApplicationContext().getSystemService(
                    Context.CONNECTIVITY_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                MiLog.d(TAG, "using >= M - getActiveNetwork");
                defaultNetwork = connMgr.getActiveNetwork();
            }
            else {
                MiLog.d(TAG, "using L - getProcessDefaultNetwork");
                defaultNetwork = ConnectivityManager.getProcessDefaultNetwork();
            }
            if (MiLog.isVerboseEnabled()) {
                for (Network ni : connMgr.getAllNetworks()) {
                    LinkProperties lp = connMgr.getLinkProperties(ni);
                    NetworkInfo info = connMgr.getNetworkInfo(ni);
                    Object typeInfo = info;

                    if (info!=null){
                        typeInfo = info.getTypeName()+"/"+info.getSubtypeName();
                    }

                    MiLog.d(TAG, "Network: " + typeInfo + "\n" + lp);
                }
            }

            int dataBackground;
            if(Build.VERSION.SDK_INT>=24) {
                dataBackground=connMgr.getRestrictBackgroundStatus();
                switch (dataBackground) {
                    case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
                        MiLog.i(TAG,"Background Data Restrict is disabled.");
                        break;
                    case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
                        MiLog.i(TAG,"Background Data Restrict is whitelisted.");
                        break;
                    case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
                        MiLog.w(TAG,"Background Data Restrict is enabled.");
                        break;
                    default:
                        MiLog.i(TAG,"Background Data Restrict is unknown of "+dataBackground);
                }
            }

            NetworkInfo info = connMgr.getNetworkInfo(defaultNetwork);

            // When the default network is a VPN, another one is chosen. VPN, Wi-Fi P2P, Bluetooth
            // and dummy networks are skipped, the first remaining one is taken, and later ones
            // replace it only if they are Wi-Fi. Mobile then Wi-Fi picks Wi-Fi, and Wi-Fi then
            // mobile keeps Wi-Fi.
            if (info!=null && info.getType()== ConnectivityManager.TYPE_VPN) {
                MiLog.d(TAG, "Default network is VPN, find different one");
                int bestType=-1;
                defaultNetwork = null;
                for (Network n : connMgr.getAllNetworks()) {
                    NetworkInfo x = connMgr.getNetworkInfo(n);
                    NetworkCapabilities c = connMgr.getNetworkCapabilities(n);

                    if (x==null || c==null) {
                        MiLog.d(TAG, "Network info / capa is null");
                        continue;
                    }

                    int type=x.getType();

                    if (type == ConnectivityManager.TYPE_VPN) {
                        continue;
                    }
                    if (type == 13) { // Wi-Fi P2P
                        continue;
                    }
                    if (type==ConnectivityManager.TYPE_BLUETOOTH) {
                        continue;
                    }
                    if (type==ConnectivityManager.TYPE_DUMMY) {
                        continue;
                    }
                    if (bestType>=0 && type!=ConnectivityManager.TYPE_WIFI) {
                        continue;
                    }

                    defaultNetwork=n;
                    bestType=type;
                }
            } else {
                MiLog.d(TAG, "Default network is "+defaultNetwork+"\n"+info);
            }

            // Stored before the check below, so a network whose info is missing is still kept as
            // active.
            activeNetwork = defaultNetwork;

            if (defaultNetwork==null || info==null) {
                throw new Exception("There is no default network or network Info is not obtained");
            }

            LinkProperties lp = connMgr.getLinkProperties(defaultNetwork);

            if (MiLog.isDebugEnabled())
                MiLog.d(TAG, "Default Network:\n"+lp.toString());

            // Both lists are rebuilt, and every device server starts mapped to itself in d2sDnsMap
            // until configureVPNTun pairs it.
            deviceDNSList.clear();
            d2sDnsMap.clear();
            for (InetAddress dnsAddr : lp.getDnsServers()) {
                deviceDNSList.add(dnsAddr); //the device's default DNS servers
                d2sDnsMap.put(dnsAddr, dnsAddr);
            }

            // A configured split DNS device IP is put first, so it pairs with the first tunnel DNS
            // server.
            if ( (vpnConfig!=null) && (vpnConfig.getSplitDNSDeviceIP()!=null) && (vpnConfig.getSplitDNSDeviceIP().length() > 0) ) {
                try {
                    MiLog.d(TAG, "Change device VPN ip to " + vpnConfig.getSplitDNSDeviceIP());
                    deviceDNSList.add(0, InetAddress.getByName(vpnConfig.getSplitDNSDeviceIP()));
                } catch (Exception ex) {
                    MiLog.e(TAG, "cannot convert '"+ vpnConfig.getSplitDNSDeviceIP()+"' to IP address");
                }
            }

            // Rebuilds dnsMap the same way configureVPNTun does, so split DNS redirection follows
            // the new device servers.
            if ( (vpnConfig!=null) && (vpnConfig.getDNSResolverIPList()!=null) && (vpnConfig.getDNSResolverIPList().size()>0) ) {
                dnsMap.clear();
                int i=0;
                for (InetAddress dnsAddr: vpnConfig.getDNSResolverIPList()) {
                    mapDNSServers(i++, dnsAddr);
                }
            } else if (serverDNSIpList.size()>0) {

                int i=0;
                dnsMap.clear();

                for (String oDNS : serverDNSIpList.keySet()) {
                    InetAddress dnsAddr = Inet4Address.getByName(oDNS);

                    mapDNSServers(i++, dnsAddr);
                }
            } else {
                MiLog.d(TAG, "No additional DNS Servers");
            }

            // Stops at the first non-link-local address of either family.
            for (LinkAddress a : lp.getLinkAddresses()) {
                if (!a.getAddress().isLinkLocalAddress()) {
                    interfaceIP = new InetSocketAddress(InetAddress.getByAddress(a.getAddress().getAddress()),0);
                    MiLog.i(TAG, "default device IP: "+interfaceIP.toString());
                    break;
                }
            }

            if (MiLog.isDebugEnabled()) {
                StringBuilder b = new StringBuilder();
                b.append("Interface name: ");
                b.append(lp.getInterfaceName());
                b.append(" IP:");
                b.append((interfaceIP==null || interfaceIP.getAddress()==null)? "null" :
                        interfaceIP.getAddress().getHostAddress());
                b.append("\nDNS IPs: ");
                for (InetAddress dns : deviceDNSList) {
                    if (dns==null)
                        continue;
                    b.append(dns.getHostAddress());
                    b.append(",");
                }
                MiLog.d(TAG, b.toString());
            }

        } catch (Exception e) {
            MiLog.w(TAG, "GetSystemDNSServers: " + e.getMessage());
        }
    }

    /**
     * Split tuples without a channel are dropped. Those idle longer than the UDP timeout, measured
     * with getLastTime(0), are closed and dropped: with a 30000 ms timeout, 45 s of silence
     * removes the tuple. Per-app tunnel tuples whose uid has no package are closed and removed.
     */
    private void cleanZombieRelayThreads() {
        long t = System.currentTimeMillis();
        int zombieCount = 0;
        int tupleCount = 0;
        synchronized (splitTuples) {
            Iterator<Map.Entry<Object, SC.TunnelTuple>> iterator = splitTuples.entrySet().iterator();
            tupleCount = 0;

            while (iterator.hasNext()) {
                SC.TunnelTuple ts = iterator.next().getValue();

                if (ts.channel == null) {
                    iterator.remove();
                    continue;
                }

                if ((t - ts.channel.getLastTime(0)) > vpnConfig.getUdpIdleTmoMs()) {
                    closeTunnelTuple(ts, false, "idle timeout");
                    iterator.remove();
                    zombieCount ++;
                    continue;
                }
                tupleCount++;
            }
        }

        synchronized (tunnelTuples) {
            Iterator<Map.Entry<Object, SC.TunnelTuple>> iterator = tunnelTuples.entrySet().iterator();
            while (iterator.hasNext()) {
                SC.TunnelTuple ts = iterator.next().getValue();

                Integer uid = (Integer) ((VpnTag)ts.tag).subTag();
                if (uid!=null) {
                    String actualAppname = getPackageManager().getNameForUid(uid);
                    if (actualAppname==null) {
                        closeTunnelTuple(ts, false, "app do not exists");
                        iterator.remove();
                        zombieCount ++;
                        continue;
                    }
                }

                tupleCount++;
            }
        }

        MiLog.d(TAG, "  -- check relay threads: removed zombies="+zombieCount+" alive="+tupleCount);
        RelayManager.dumpToLog();
    }

    private String getUserAgent() {
        String userAgent="";
        // An unknown environment falls through to the native case and leaves the environment text
        // empty.
        switch (AppConfigManager.getCurrentEnvironment()) {
            case ACM_UNKNOWN:
                MiLog.d(TAG, "environment type is not determined");
            case ACM_NATIVE:
                break;
            default:
                userAgent = AppConfigManager.getCurrentEnvironment().toString();
        }

        return String.format("ElreRo/Android %s VPN/V%s/%s"
            , userAgent
            , GlobalState.getVersion(), GlobalState.getOSVersion());
    }

    /**
     * Does nothing for null. Without a channel it only stops the reconnect thread and drops the
     * buffer. With a channel it locks the channel object, so two callers cannot close it twice. It
     * then closes the channel, quits the relay looper, stops the relay thread, stops reconnecting
     * and replaces the buffer: a fresh connected one when keepAlive is true, none otherwise.
     * Interrupting and clearing reconThread makes the old reconnect thread leave at its identity
     * check.
     */
    private void closeTunnelTuple(SC.TunnelTuple chk, boolean keepAlive, String caller) {
        if (chk==null) {
            return;
        }
        MiLog.d(chk.tag, "closing tuple: '"+caller+"'");
        SocketTunnelInterface channel = chk.channel;
        if (channel==null) {
            if (chk.reconThread != null) {
                MiLog.d(chk.tag, "closeTunnelTuple recon interrupt (a)");
                chk.reconThread.interrupt();
                chk.reconThread=null;
            }
            if (chk.chanbuf!=null) {
                chk.chanbuf.close();
            }
            chk.chanbuf = null;
            return;
        }
        synchronized(channel) {
            if (chk.channel != null) {
                chk.channel.close();
                chk.channel = null;
                if (chk.relayLooper != null) {
                    chk.relayLooper.quit();
                    chk.relayLooper = null;
                }
                if (chk.relayThread != null) {
                    RelayManager.sInstance().stopRelayThread(chk.relayThread);
                    chk.relayThread = null;
                }
                if (chk.reconThread != null) {
                    MiLog.d(chk.tag, "closeTunnelTuple recon interrupt (b)");
                    chk.reconThread.interrupt();
                    chk.reconThread = null;
                }
                if (chk.chanbuf!=null) {
                    chk.chanbuf.close();
                }
                chk.chanbuf = (keepAlive)
                        ? TunnelSocketFactory.getChannel("buf", chk.tag)
                        : null;
                if (chk.chanbuf!=null) {
                    try {
                        MiLog.d(chk.tag, "chanbuf.connect from closeTunnelTuple");
                        chk.chanbuf.connect(MIVpnService.this, vpnConfig);
                    } catch (IOException ex)  {
                        chk.chanbuf = null;
                        MiLog.reportException(TAG, ex);
                    }
                }
            }
        }
    }

    /**
     * Uses the configured tun IP for the tag, else the server-assigned one, else 172.16.13.9.
     * Returns null only when the text cannot be turned into an address.
     */
    public InetAddress getTaggedTunIP(Object tag) {

        InetAddress result = null;
        String stIP = vpnConfig.getTaggedTunIP(tag);
        Iterator<Map.Entry<String, ConcurrentHashMap.KeySetView<Object, Boolean>>> iterator=null;

        if (StringUtils.isEmpty(stIP)) {
            iterator = deviceTunIPList.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ConcurrentHashMap.KeySetView<Object, Boolean>> entry = iterator.next();
                if (entry.getValue().contains(tag)) {
                    stIP = entry.getKey();
                    break;
                }
            }
        }

        if(StringUtils.isEmpty(stIP)) {
            stIP = "172.16.13.9";
        }

        try {
            result=InetAddress.getByName(stIP);
        } catch (UnknownHostException e) {
        }
        return result;
    }

    /**
     * Returns the address the server announced for the tag. A resolution failure gives null.
     */
    public InetAddress getTaggedSentryIP(Object tag) {
        InetAddress ip = null;
        String stIP = "";
        Iterator<Map.Entry<String, ConcurrentHashMap.KeySetView<Object, Boolean>>> iterator = serverSenIPList.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ConcurrentHashMap.KeySetView<Object, Boolean>> entry = iterator.next();
            if (entry.getValue().contains(tag)) {
                stIP = entry.getKey();
                break;
            }
        }
        try {
            ip = InetAddress.getByName(stIP);
        } catch (UnknownHostException e) {
        }
        return ip;
    }

    @Override
    public void onProbeStarted(Object tag) {

    }

    @Override
    public void onProbeFailed(Object tag) {
        // Closes the tuple, keeping a buffer when retry-on-demand is set, then reconnects with
        // immediate false, so a buffered tuple waits for traffic.
        SC.TunnelTuple chk = tunnelTuples.get(tag);

        if (chk != null && chk.channel != null) {
            closeTunnelTuple(chk, vpnConfig.getTaggedRetryOnDemand(tag), "probe failed");
        }

        ConnectTunnel(tag, false, null);
    }

    @Override
    public void onProbeCancelled(Object tag) {

    }


    /**
     * Creates or reuses a split UDP tuple for the tag and starts its relay thread, which writes
     * replies into the OS tun channel. serverAddr becomes the channel's destination;
     * routingLogicForTun passes null. Returns true during shutdown or on success, and false when
     * setup throws.
     */
    private boolean startSplit(Object tag, InetSocketAddress serverAddr) {
        SC.StatusCode canStart = SC.StatusCode.OK;

        if (canStart != SC.StatusCode.OK) {
            MiLog.d(TAG, tag+" canStartSplit returned status code:  "+canStart);
            if (canStart == SC.StatusCode.ERR_USER_CONSENT) {
                return true;
            }
            return false;
        }

        if(isShutdownTunnel()) {
            return true;
        }

        SC.TunnelTuple chk = splitTuples.get(tag);

        // Double-checked under the map lock, so parallel DNS packets from one source share one
        // tuple.
        if (chk==null) {
            synchronized(splitTuples) {
                chk = splitTuples.get(tag);
                if (chk == null)  {
                    chk = new SC.TunnelTuple(tag);
                    splitTuples.put(tag, chk);
                }
            }
        }

        final SC.TunnelTuple ts = chk;
        try {
            MiLog.i(TAG, "----- "+tag+" Split starting "+serverAddr+" -----");

            if (ts.channel==null) {

                SocketTunnelInterface oc = TunnelSocketFactory.getChannel("udp", tag);
                oc.connect(this, vpnConfig);
                oc.configureBlocking(false);
                ((UdpSplitSocketImpl)oc).alterDest(serverAddr);
                ts.channel=oc;
            }
            if ((ts.relayThread == null) || (!RelayManager.sInstance().isAlive(ts.relayThread))) {
                ts.relayThread = new RelayThread(this, RelayThread.TrafficDirection.SENTRY_TO_TUN, // it uses generic RT
                        ts.channel, true, false,
                        new RelayThread.SocketProvider() {
                            @Override
                            public void onLooperPrepared(Looper l) {
                                ts.relayLooper = l;
                                MiLog.v(ts.tag.toString(), "Using looper in relaythread "+l);
                            }
                            @Override
                            public SocketTunnelInterface getCacheSocket() {
                                if ((ts.chanbuf!=null) && ((PipeSocketImpl)ts.chanbuf).hasPackets()) {
                                    return ts.chanbuf;
                                } else {
                                    return null;
                                }
                            }
                            @Override
                            public SocketTunnelInterface getOutSocket(RelayThread.TrafficDirection d, InetSocketAddress inAddr,
                                    InetSocketAddress outAddr, int protocol) {
                                if (MiLog.isVerboseEnabled()) {
                                    if (MiLog.logTraffic == MiLog.TV_ALL) {
                                        MiLog.v(ts.tag.toString(), d + " IP: " + inAddr + " -> " + outAddr + " proto: " + protocol + " via split " + ts.tag);
                                    }
                                }

                                return getOsTunChannel();
                            }
                            @Override
                            public void closeInSocket(Object cause) {
                                if (ts.channel != null) {
                                    closeTunnelTuple(ts, false, cause.toString());
                                }
                                // Removes itself from the map on close, so the next packet from
                                // that source starts a new split.
                                splitTuples.remove(ts.tag);
                            }
                            @Override
                            public SocketTunnelInterface getDnsSocket(
                                RelayThread.TrafficDirection d,
                                InetSocketAddress inAddr,
                                InetSocketAddress outAddr,
                                int protocol) {
                                return null;
                            }
                        }
                );
                RelayManager.sInstance().startRelayThread(ts.relayThread, this);
            }
            MiLog.i(TAG, "*"+tag + "* Split is connected ------");
        } catch (Exception ex) {
            MiLog.reportException(TAG, ex);
            return false;
        }
        return true;
    }

    /**
     * For each tag with an auth FQDN, resolves it, on the active network when one is known. IPv4
     * answers are kept, plus IPv4 addresses carried inside NAT64 IPv6 answers. The set is compared
     * with authIPList and the tag's /32 routes. Returns true only when an address held by no tag
     * appears. A resolution failure is logged and the tag's old addresses are kept.
     */
    public boolean hasAuthIPChanged(VpnConfiguration vpnChg) {
        boolean kaChanges=false;

        if (vpnChg==null || vpnChg.isEmpty() || vpnChg.isDeleted()) {
            return false;
        }

        Collection<? extends Object> tt = vpnChg.getTunnelTags();
        for (Object tag : tt) {
            String authFQDN = vpnChg.getTaggedAuthFQDN(tag);

            if (StringUtils.isEmpty(authFQDN)) {
                continue;
            }

            try {
                InetAddress addrs[];
                if (activeNetwork==null) {
                    addrs = InetAddress.getAllByName(authFQDN);
                } else {
                    addrs = activeNetwork.getAllByName(authFQDN);
                }

                InetAddress nat64;
                if (activeNetwork==null) {
                    // resolving ipv4only.arpa gives the NAT64 prefix, if any
                    nat64=InetAddress.getByName("ipv4only.arpa");
                } else {
                    nat64 = activeNetwork.getByName("ipv4only.arpa");
                }

                Set<String> viaDnsIPs = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
                Set<String> currentAuthIPs = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

                for (InetAddress ip : addrs) {
                    if (ip instanceof Inet4Address) {
                        viaDnsIPs.add(ip.getHostAddress());
                        continue;
                    }
                    // The NAT64 prefix is the first 12 bytes of the IPv6 answer for ipv4only.arpa.
                    // An answer sharing those bytes carries the IPv4 address in its last 4 bytes,
                    // so 64:ff9b::a01:203 gives 10.1.2.3. IPv6 answers without the prefix are
                    // ignored.
                    if (!(nat64 instanceof Inet6Address)) {
                        continue;
                    }

                    byte b1[] = Arrays.copyOf(ip.getAddress(),12);
                    byte b2[] = Arrays.copyOf(nat64.getAddress(),12);

                    if (Arrays.equals(b1, b2)) {
                        ip = InetAddress.getByAddress(Arrays.copyOfRange(ip.getAddress(), 12, 16));
                        viaDnsIPs.add(ip.getHostAddress());
                    }
                }

                Iterator<Map.Entry<String, ConcurrentHashMap.KeySetView<Object,Boolean>>> iterator = authIPList.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, ConcurrentHashMap.KeySetView<Object, Boolean>> entry = iterator.next();
                    if (entry.getValue().contains(tag)) {
                        currentAuthIPs.add(entry.getKey());
                    }
                }

                // On change, the tag's old addresses and their /32 routes are removed and the new
                // ones added. kaChanges is set only when a new address is held by no tag.
                if (!currentAuthIPs.equals(viaDnsIPs)) {   // something changed
                    if (!authIPList.keySet().containsAll(viaDnsIPs)) { // one of the IPs changed
                        kaChanges=true;
                    }
                    for (String oAddr : currentAuthIPs) {
                        authIPList.remove(oAddr, tag);

                        VpnRoute route = new VpnRoute(oAddr + "/32");
                        if (vpnChg.getTaggedIPRoutes(tag).contains(route)) {
                            vpnChg.getTaggedIPRoutes(tag).remove(route);
                        }
                    }
                    for (String ip : viaDnsIPs) {
                        MiLog.d(TAG, tag+" found new Access Auth IP " + ip);
                        authIPList.add(ip, tag);
                        VpnRoute route = new VpnRoute(ip + "/32");
                        if (!vpnChg.getTaggedIPRoutes(tag).contains(route)) {
                            vpnChg.getTaggedIPRoutes(tag).add(route);
                        }
                    }
                } else {
                    // Unchanged addresses are still copied as /32 routes into a config object that
                    // is not the current one, so a newly processed config keeps the auth routes.
                    if (vpnChg!=vpnConfig) {
                        for (String ip : currentAuthIPs) {
                            MiLog.d(TAG, tag+" insert the Access Auth IP " + ip);

                            VpnRoute route = new VpnRoute(ip + "/32");
                            if (!vpnChg.getTaggedIPRoutes(tag).contains(route)) {
                                vpnChg.getTaggedIPRoutes(tag).add(route);
                            }
                        }
                    }
                }
            } catch(UnknownHostException uhe) {
                MiLog.i(TAG, tag+" cannot resolve the authFQDN "+authFQDN);
            }
        }

        return kaChanges;
    }

    public MIMTDManager getMtdManager()
    {
        return mtdManager;
    }

    /**
     * Handles requests from the app on the thread that created the handler. MSG_CONNECT also
     * replays every saved state, MSG_DISCONNECT cancels the alarm before the full stop, and
     * MSG_CONNECT_SOCKET is also posted by the service itself with a tag in msg.obj.
     */
    class MessageHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case Constants.MSG_BIND:
                    MiLog.d(TAG, "MSG_BIND");
                    if (msg.replyTo != null)
                        activityMessenger = msg.replyTo;
                    break;
                case Constants.MSG_UNBIND:
                    MiLog.d(TAG, "MSG_UNBIND");
                    activityMessenger = null;
                    break;
                case Constants.MSG_CONNECT:
                    MiLog.d(TAG, "MSG_CONNECT");
                    if (msg.replyTo != null) {
                        activityMessenger = msg.replyTo;
                    }
                    sendLastMessageToActivity();
                    break;
                case Constants.MSG_DISCONNECT:
                    MiLog.d(TAG, "MSG_DISCONNECT");
                    if (isAlarmRunning()) {
                        cancelAlarm();
                    }
                    stopTunnel();
                    break;
                case Constants.MSG_GET_CONFIG:
                    MiLog.v(TAG, "MSG_GET_CONFIG");
                    sendConfigToActivity();
                    break;
                case Constants.MSG_CONNECT_SOCKET:
                    MiLog.v(TAG, "MSG_CONNECT_SOCKET");
                    ConnectTunnel(msg.obj, true, null);
                    break;
                case Constants.MSG_KEY_NOT_EXIST:
                    MiLog.d(TAG, "MSG_KEY_NOT_EXIST");
                    // Blocks the certificate-consent auto-launch in canStartTunnel until a
                    // keychain change clears it.
                    keyNotExist = true;
                    break;
                case Constants.MSG_FAIL_PRIVATE_KEY:
                    MiLog.d(TAG, "MSG_FAIL_PRIVATE_KEY");
                    failPrivateKey = true;
                    break;
                case Constants.MSG_NORMAL_PRIVATE_KEY:
                    MiLog.d(TAG, "MSG_NORMAL_PRIVATE_KEY");
                    failPrivateKey = false;
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    class AppConfigurationsReceiver extends BroadcastReceiver {
        MIVpnService vpnService;

        public AppConfigurationsReceiver(MIVpnService service)
        {
            vpnService = service;
        }

        /**
         * Runs on the main thread, so slow work moves to short-lived threads. Every broadcast
         * clears the app id cache first. Registered actions without a branch below, such as user
         * unlock and managed profile events, do nothing else.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            MiLog.i(TAG, "Broadcast is received: " + intent.getAction() + " " + (intent.getData() != null ? intent.getData() : ""));
            if (vpnService.routingLogic != null)
                vpnService.routingLogic.clearAppIdCache();

            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                // A package added by an update is ignored. A newly installed package named in the
                // allowed or disallowed lists makes the OS tun close and reconnect, so the
                // interface is rebuilt with that package. addAllowedApplication refuses packages
                // that are not installed.
                if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    // nothing to do for a replaced app
                } else {

                    Thread t = new Thread("AppInstalled") {
                        public void run() {
                            MiLog.d(TAG, "START_THREAD|APPI|" + Process.myTid());
                            String packageName = intent.getData().getSchemeSpecificPart();

                            if (vpnConfig != null &&
                                    (vpnConfig.getAllowedAppList().contains(packageName) || vpnConfig.getDisallowedAppList().contains(packageName))) {
                                // let's close existing open connections and reconnect

                                if (getOsTunChannel() != null) {
                                    SC.TunnelTuple chk = tunnelTuples.get(VpnConfiguration.TAG_OS_TUN);
                                    closeTunnelTuple(chk, false, "new app installed "+packageName);
                                }
                                ConnectTunnel(VpnConfiguration.TAG_OS_TUN, false, "new installed app " + packageName);
                            }
                            MiLog.d(TAG, "STOP_THREAD|APPI|" + Process.myTid());
                        }
                    };
                    t.start();
                }
            } else if (intent.getAction().equals("configUpdate")
                || intent.getAction().equals(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED)) {

                Thread t = new Thread("Configuration Update Thread") {
                    public void run() {
                            MiLog.d(TAG, "START_THREAD|CFGU|" + Process.myTid());
                            vpnService.handleConfigurationsUpdate(intent.getAction(), intent.getIntExtra("Caller",0));
                            MiLog.d(TAG, "STOP_THREAD|CFGU|" + Process.myTid());
                    }
                };

                t.start();
            } else if (intent.getAction().equals(Intent.ACTION_UID_REMOVED)) {

                // Uids at or below Process.FIRST_APPLICATION_UID are ignored. Otherwise the access
                // and server per-app tuples for that uid are closed, reported as uninstalled and
                // removed.
                final int appUid = intent.getIntExtra(Intent.EXTRA_UID, 0);

                MiLog.d(TAG, "Removed UID: " + appUid);

                // only application uids are handled
                if (appUid <= Process.FIRST_APPLICATION_UID) {
                    ;
                } else {
                    Thread t = new Thread("AppUninstalling") {
                        public void run() {
                            MiLog.d(TAG, "START_THREAD|APPU|" + Process.myTid());

                            VpnTag tag;

                            tag =VpnConfiguration.TAG_ACCESS.append(appUid);

                            if (vpnService.tunnelTuples.containsKey(tag)) {
                                SC.TunnelTuple ttuple = vpnService.tunnelTuples.get(tag);
                                if (ttuple!=null && ttuple.channel!=null) {
                                    closeTunnelTuple(ttuple, false, "app uninstalled "+tag);
                                }
                                vpnService.sendMessageToActivity(tag, R.string.srv_msg_uninstalled, "", "", Constants.MSG_UNINSTALLED);
                                vpnService.tunnelTuples.remove(tag);
                            }
                            tag =VpnConfiguration.TAG_SENTRY.append(appUid);

                            if (vpnService.tunnelTuples.containsKey(tag)) {
                                SC.TunnelTuple ttuple = vpnService.tunnelTuples.get(tag);
                                if (ttuple!=null && ttuple.channel!=null) {
                                    closeTunnelTuple(ttuple, false, "app uninstalled "+tag);
                                }
                                vpnService.sendMessageToActivity(tag, R.string.srv_msg_uninstalled, "", "", Constants.MSG_UNINSTALLED);
                                vpnService.tunnelTuples.remove(tag);
                            }
                            MiLog.d(TAG, "STOP_THREAD|APPU|" + Process.myTid());
                        }
                    };
                    t.start();
                }
            } else if (intent.getAction().equals(KeyChain.ACTION_KEYCHAIN_CHANGED)
                || intent.getAction().equals("android.security.STORAGE_CHANGED")) {
                // A keychain change lets the next certificate check launch the consent screen
                // again.
                keyNotExist = false;

                Bundle b = intent.getExtras();

                if (b != null) {
                    for (String key : b.keySet()) {
                        MiLog.d(TAG, "KeyChain Changed " + key + " : " + b.get(key));
                    }
                }
            } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {

                // Starts the service when the user unlocks the screen, but only if the user
                // enabled the tunnel.
                if (MainActivity.getEnableTunnel((GlobalState) getApplication())) {
                    MiLog.d(TAG, "ACTION_USER_PRESENT starting service  ");
                    GlobalState.startService(context, MIVpnService.class);
                }
            }
        } // onReceive
    }

    /**
     * routing logic for packets read from the tun interface
     */
    private SocketTunnelInterface routingLogicForTun(RelayThread.TrafficDirection d, InetSocketAddress inAddr
            , InetSocketAddress outAddr, int protocol, SC.TunnelTuple tt) {
        // In MTD-only mode every packet goes to the MTD tuple, looked up with a new VpnTag("MTD")
        // key.
        if (AppConfigManager.isMTDOnly()) {
            if (MiLog.isVerboseEnabled()) {
                if (MiLog.logTraffic == MiLog.TV_ALL) {
                    MiLog.v(tt.tag.toString(), "RT|" + d + "|" + inAddr + "|" + outAddr + "|PRT " + protocol + "|" + "MTD");
                }
            }
            SC.TunnelTuple mtd = tunnelTuples.get(new VpnTag("MTD"));
            return (mtd != null) ? mtd.channel : null;
        }

            // check for ouroboros packets
        for (SC.TunnelTuple pi : new ArrayList<SC.TunnelTuple>(tunnelTuples.values())) {
            if (pi.connect!=null) {
                if (outAddr.equals(pi.connect.getRemoteAddress())) {
                    MiLog.w(TAG, "Detected loop vpn outer connection from the tunnel interface, IP: "
                            + inAddr + "->" + outAddr + " proto: " + protocol + " via tunnel " + pi.tag);

                    if (getOsTunChannel() != null) {
                        MiLog.v(TAG, "Closing android TUN channel due to ouroboros connecting "
                                + outAddr);
                        closeTunnelTuple(tunnelTuples.get(VpnConfiguration.TAG_OS_TUN), false, "");
                    }
                    ConnectTunnel(VpnConfiguration.TAG_OS_TUN, false, "ouroboros connecting " + outAddr);
                    return null;
                }
            }
        }

        Object tag=null;
        VpnTag vpntag=null;
        // With MTD and an allow list, DNS to a configured resolver, matched by address text
        // prefix, goes to TAG_SENTRY, and DNS to an announced server goes to the first tag that
        // announced it. Other packets try the MTD route lookup, then the normal lookup for
        // application destinations. Destinations that are not application destinations go to the
        // MTD channel.
        if (AppConfigManager.isMTD() && !vpnConfig.getAllowedAppList().isEmpty()) {
            if (protocol == UtilHelper.IP_PROTO_UDP && outAddr.getPort() == UtilHelper.DNS_PORT) {
                if (vpnConfig.getDNSResolverIPList().size() > 0) {
                    for (InetAddress dnsAddr : vpnConfig.getDNSResolverIPList()) {
                        if (!outAddr.getAddress().getHostAddress().startsWith(dnsAddr.getHostAddress())) {
                            continue;
                        }
                        tag = VpnConfiguration.TAG_SENTRY;
                        break;
                    }
                }
                if (tag == null) {
                    Set<Object> server = serverDNSIpList.get(outAddr.getAddress().getHostAddress());
                    if (server != null && !server.isEmpty()) {
                        tag = server.iterator().next();
                    }
                }
            }
            if (tag == null) {
                tag = RoutingLogic.routes(protocol, additionalRoutes, outAddr, getVpnConfig(), true);
                if (tag == null) {
                    boolean applicationDestination = routingLogic.applicationDestination(protocol, inAddr, outAddr);
                    if (applicationDestination) {
                        tag = RoutingLogic.routes(protocol, additionalRoutes, outAddr, getVpnConfig(), false);
                    }
                    if (tag == null && !applicationDestination) {
                        SC.TunnelTuple ot = tunnelTuples.get(new VpnTag("MTD"));
                        return (ot != null) ? ot.channel : null;
                    }
                }
            }
        }

        // Plain route lookup. Unrouted DNS to an announced server falls back to the first tag that
        // announced it.
        if (tag == null) {
            tag = RoutingLogic.routes(protocol, additionalRoutes, outAddr, getVpnConfig(), false);
        }

        if (tag == null && protocol == UtilHelper.IP_PROTO_UDP && outAddr.getPort() == UtilHelper.DNS_PORT) {
            Set<Object> server = serverDNSIpList.get(outAddr.getAddress().getHostAddress());
            if (server != null && !server.isEmpty()) {
                tag = server.iterator().next();
            }
        }

        if (tag != null) {
            // Split traffic gets one tuple per source address, started on first use. The result is
            // null when that start failed.
            if (tag == VpnConfiguration.TAG_SPLIT) {
                vpntag = ((VpnTag) tag).append(inAddr);
                if (MiLog.isVerboseEnabled()) {
                    if (MiLog.logTraffic == MiLog.TV_ALL) {
                        MiLog.v(tt.tag.toString()
                                , d + " IP: " + inAddr + " -> " + outAddr
                                + " proto: " + protocol + " via split " + vpntag + " for dst " + outAddr);
                    }
                }
                SC.TunnelTuple ts = splitTuples.get(vpntag);
                if (ts==null) {
                    MiLog.d(tt.tag.toString(),"start split for *"+vpntag+"*");
                    startSplit(vpntag, null);
                    ts = splitTuples.get(vpntag);
                }
                return (ts!=null) ? ts.channel : null;
            }

            // uid starts as the protocol number, which is always below FIRST_APPLICATION_UID, so
            // the base tag is used unless the owner lookup runs. Per-app TCP tunnels apply when
            // the tag allows them or the "App" route object names the tag. System-owned
            // connections stay on the base tag.
            Integer uid = protocol;
            if ((vpnConfig.getTaggedAllowPerAppTunnel(tag)
                    ||(atcRouteList.containsKey("App")&&atcRouteList.get("App").contains(tag)))
                    && protocol == UtilHelper.IP_PROTO_TCP /* tcp */) {

                uid = NetStats.getConnectionOwnerUid(protocol, inAddr, outAddr);
            }

            if (uid<Process.FIRST_APPLICATION_UID) {
                vpntag = (VpnTag)tag;
            } else {
                vpntag = ((VpnTag) tag).append(uid);
            }

            if (MiLog.isVerboseEnabled()) {
                if (MiLog.logTraffic == MiLog.TV_ALL) {
                    MiLog.v(tt.tag.toString(), d + " IP: " + inAddr + " -> " + outAddr
                            + " proto: " + protocol + " via tunnel " + vpntag + " for app " + uid);
                }
            }

            Collection<Integer> protList = vpnConfig.getTaggedAllowedIPProtocols(tag);

            // An empty protocol list allows every protocol; otherwise unlisted protocols are
            // dropped.
            if (!protList.isEmpty() && !protList.contains(protocol)) {
                if (MiLog.isVerboseEnabled() && MiLog.logTraffic != MiLog.TV_OFF) {
                    MiLog.v(tt.tag.toString(), "IP proto " + protocol + " has been filtered out.");
                }

                return null; // filtered out.
            }

            // A missing tuple is connected at once and looked up again; it is still null when the
            // tag has no config.
            SC.TunnelTuple chk = tunnelTuples.get(vpntag);
            if (chk == null) {
                MiLog.d(tt.tag.toString(),"connect tunnel  for *"+vpntag+"*");
                ConnectTunnel(vpntag, true, "");
                chk = tunnelTuples.get(vpntag);
            }
            if (chk != null) {
                SocketTunnelInterface sii = chk.channel;
                // While the channel is missing or its relay has not started, packets go to the
                // buffer. When the buffer is still empty, MSG_CONNECT_SOCKET asks the handler to
                // connect now, which ends the waiting state in ConnectTunnel.
                if ( (sii==null || !sii.relayStarted()) && (chk.chanbuf!=null)) { // retain incoming packets to be send to a newly started tunnel
                    sii = chk.chanbuf;
                        if (!((PipeSocketImpl)chk.chanbuf).hasPackets()) {
                            Message msg = Message.obtain(null, Constants.MSG_CONNECT_SOCKET
                                , chk.tag);

                            try {
                                messenger.send(msg);
                            } catch (RemoteException ex) {
                                MiLog.reportException(TAG,ex);
                            }
                        }
                }
                return sii;
            }
        } else {
            // Unrouted packets go to MTD when it is enabled; otherwise they are dropped.
            if (AppConfigManager.isMTD()) {
                SC.TunnelTuple ot = tunnelTuples.get(new VpnTag("MTD"));
                return (ot != null) ? ot.channel : null;
            } else if (MiLog.isVerboseEnabled()) {
                MiLog.v(tt.tag.toString(), "no sock found for packet "+inAddr+" -> "+outAddr+" proto: "+protocol);
            }
        }
        return null;
    } // end routingLogic

    /**
     * Returns the live map, not a copy, so callers see later rebuilds.
     */
    public Map<Object, ArrayList<VpnRoute>> getAdditionalRoutes() {
        return additionalRoutes;
    }

    /**
     * Returns the live map that getSystemDNSServers and configureVPNTun rewrite.
     */
    public HashMap<InetAddress, InetAddress> getD2sDnsMap() {
        return d2sDnsMap;
    }

}
