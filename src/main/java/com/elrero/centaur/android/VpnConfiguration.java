/*
 * Holds one VPN profile's settings, including the tunnel address, routes, per-app allow and deny
 * lists, DNS, the server endpoint and its certificates, keepalive and probe timings, logging
 * limits and MTD/phishing metadata. Per-tunnel child profiles live in TaggedConfig and are keyed
 * by the category of a VpnTag. The getTagged* getters read a child's value and fall back to this
 * object's own value when no child exists. equals, hashCode, printToString and compareTo run once
 * at the top level with TAG_GLOBAL, then once more for each child with that child's tag, and never
 * go deeper. Several getters also treat entries parsed from the InternalDebugOptions string as
 * overrides.
 */
package com.elrero.centaur.android;

import com.elrero.common.MiLog;
import com.elrero.common.utils.StringUtils;
import com.elrero.common.utils.UtilHelper;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.Range;

/**
 * One class serves both as the top-level profile and as each per-tunnel child stored in
 * TaggedConfig. Which role applies is decided by the tag argument passed to the private recursive
 * helpers, not by any field.
 */
public class VpnConfiguration implements Serializable, Cloneable {
    /**
     * These two lines are the standard PEM armor that wraps a base64 X.509 certificate block.
     */
    public static final String BEGIN_CERT = "-----BEGIN CERTIFICATE-----";
    public static final String DEFAULT_TUNIP = "172.16.13.9";
    /**
     * This separator joins list text in list2String, getAddedRoutesString, getDNSResolverIPString
     * and printToString. setInternalDebugOptions splits on the same character, written there as a
     * literal.
     */
    public static final String DELIMIT = ";";
    /**
     * This is the map key under which setInternalDebugOptions stores any option that has no "=".
     * getSplitDNSDeviceIP reads it back.
     */
    public static final String DO_DEVDNS = "devdns";
    public static final String END_CERT = "-----END CERTIFICATE-----";
    private static final String SNULL = "null";
    private static final String TAG = "MIVPNConfiguration";
    /**
     * The tag constants are compared by identity (==) in hashCode, equals, printToString,
     * compareTo, setTaggedConfiguration and the getTagged* methods. A separately built VpnTag with
     * the same name will not take those branches. compareTo reports TAG_OS_TUN for tunnel-level
     * differences and TAG_MTD for MTD differences.
     */
    public static final VpnTag TAG_OS_TUN = new VpnTag("TUN");
    public static final VpnTag TAG_GLOBAL = new VpnTag("Global");
    public static final VpnTag TAG_SENTRY = new VpnTag("Sentry");
    public static final VpnTag TAG_ACCESS = new VpnTag("Access");
    public static final VpnTag TAG_SPLIT = new VpnTag("Split");
    public static final VpnTag TAG_MTD = new VpnTag("MTD");
    /**
     * reset restores MTU to this value. compareTo reports any MTU difference under TAG_OS_TUN.
     */
    public static final int DEFAULT_MTU = 1400;
    /**
     * 3600000 ms is one hour, used as the TCP idle timeout after reset. The next constant, 63000
     * ms, is 63 seconds and becomes the UDP idle timeout.
     */
    public static final int DEFAULT_SENTRY_IDLE_TIMEOUT_MSEC = 3600000;
    public static final int DEFAULT_SPLIT_IDLE_TIMEOUT_MSEC = 63000;
    /**
     * reset uses these defaults for the app-running check and the slow and quick retry schedule:
     * quick retries every 1 s for up to 3 attempts, and slow retries every 60 s.
     */
    public static final int DEFAULT_APPRUNNINGCHECKINTERVALSEC = 60;
    public static final int DEFAULT_SLOWRETRYINTERVALSEC = 60;
    public static final int DEFAULT_QUICKRETRYINTERVALSEC = 1;
    public static final int DEFAULT_QUICKRETRYMAXATTEMPTS = 3;
    /**
     * An idle time of zero makes getTcpKeepCount and getTcpKeepIntervalSec report 0. With these
     * defaults, the keep count of 20 and interval of 2 are stored but read back as 0 until the
     * idle time is set to a nonzero value.
     */
    public static final int DEFAULT_TCP_KEEPIDLE = 0;
    public static final int DEFAULT_TCP_KEEPCNT = 20;
    public static final int DEFAULT_TCP_KEEPINTVL = 2;
    /**
     * The default probe idle time is nonzero, so after reset getAtpProbeCount returns 5 and
     * getAtpProbeIntervalSec returns 1. The probe idle limit is 300.
     */
    public static final int DEFAULT_ATP_PROBEIDLE = 60;
    public static final int DEFAULT_ATP_PROBECNT = 5;
    public static final int DEFAULT_ATP_PROBEINTVL = 1;
    public static final int DEFAULT_ATP_RECONNECT = 300;
    public static final int DEFAULT_DEBUG_LEVEL = -1;
    public static final int DEFAULT_SPLIT_UDP_PORT = 1024;
    public static final int DEBUG_LVL_DEBUG = 3;
    /**
     * Analytics is on by default, with a report interval of 1440 minutes, which is 24 hours.
     */
    public static final Boolean KMI_LOG_DEFAULT_ANLT_ENABLE = true;
    public static final Integer KMI_LOG_DEFAULT_ANLT_MINUTES = 1440;
    public static final int DEBUG_LVL_DEFAULT = 0;
    /**
     * getPort returns this value whenever Port is null, which it is right after reset.
     */
    public static final Integer DEFAULT_PORT = 443;
    public static final int DEBUG_LVL_ERROR = 6;
    public static final int DEBUG_LVL_INFO = 4;
    public static final int DEBUG_LVL_VERBOSE = 2;
    /**
     * These are the values for UINotificationLevel. reset stores UI_NOTIFICATION_DEFAULT (-1),
     * which is distinct from every explicit choice.
     */
    public static final int UI_NOTIFICATION_ALL = 2;
    public static final int UI_NOTIFICATION_DEFAULT = -1;
    public static final int UI_NOTIFICATION_ERRORS_ONLY = 1;
    public static final int UI_NOTIFICATION_NEVER = 0;
    private String AccessPointDownloadDate;
    private Boolean AccessTunnelAppendDeviceIdToTenant;
    private Boolean AllowBypass;
    private Integer AtpProbeCount;
    private Integer AtpProbeIdleLimit;
    private Integer AtpProbeIdleSec;
    private Integer AtpProbeIntervalSec;
    private String AuthFQDN;
    private String AuthName;
    private String ClientCertAlias;
    private String ClientCertPEM;
    private String ClientKeyPEM;
    private String ConfigUUID;
    private String CustomerName;
    private String DebugInfoRecipient;
    private Integer DefaultMaxLogSize;
    private Integer DefaultMaxNumLogs;
    private Integer DefaultMaxNumPcaps;
    private Integer DefaultMaxPcapSize;
    private String DeviceID;
    private String DeviceUUID;
    private Boolean DisablePinning;
    private Boolean EnableUserControl;
    private Boolean HideUserControl;
    private String InternalDebugOptions;
    private String MTDDeviceUUID;
    private String MTDLicense;
    private String MdmID;
    private String PhishingClassifierDownloadDate;
    private boolean PhishingClassifierEnabled;
    private String PhishingDBDate;
    private String PhishingDBRevisionNumber;
    private float PhishingThreshold;
    private Integer Port;
    private String PrivacyPolicyDate;
    private String ProxyUri;
    private String SDKVersion;
    private String SchemaVersion;
    private String Server;
    private String ServerCertificate;
    private String ServerCertificateCN;
    private String ServerCertificateIssuerCN;
    private String ServerCertificateOverride;
    private String ServerName;
    private String Service;
    private Integer TcpIdleTmoMs;
    private Integer TcpKeepCount;
    private Integer TcpKeepIdleSec;
    private Integer TcpKeepIntervalSec;
    private String ThreatPolicyDate;
    private String TrafficVerboseLog;
    private String TunIP;
    private Integer UdpIdleTmoMs;
    private String WhitelistCertsDate;
    private String Z9DownloadDate;
    private Integer appRunningCheckIntervalSec;
    private byte[] decodedServerCertificate;
    private byte[] decodedServerPublicKey;
    /**
     * This builder stays null until resetParsingError creates it. Until then appendParsingError
     * discards its text and only logs a warning.
     */
    private StringBuilder parsingErrorSB;
    private Integer quickRetryIntervalSec;
    private Integer quickRetryMaxAttempts;
    private String serverCertificatePEM;
    private Integer slowRetryIntervalSec;
    /**
     * The map is keyed by the category of a VpnTag, not by the tag passed in. clone gives the copy
     * a fresh empty map, and reset leaves this map untouched.
     */
    private Map<Object, VpnConfiguration> TaggedConfig = new HashMap();
    private ArrayList<String> AllowedAppList = new ArrayList();
    private ArrayList<String> DisallowedAppList = new ArrayList();
    private ArrayList<VpnRoute> AddedRoutesList = new ArrayList();
    private ArrayList<VpnRoute> ExcludedRoutes = new ArrayList();
    private ArrayList<InetAddress> DNSResolverIPList = new ArrayList();
    private ArrayList<String> SearchDomainList = new ArrayList();
    private ArrayList<String> SplitDomainsList = new ArrayList();
    /**
     * Each entry is an inclusive port range. list2String and printToString render it as "min-max",
     * so 1024 to 2048 becomes "1024-2048".
     */
    private ArrayList<Range<Integer>> SplitUdpPortList = new ArrayList();
    /**
     * This is the parsed form of InternalDebugOptions, filled by setInternalDebugOptions and
     * rebuilt on demand by getInternalDebugOption when it is empty.
     */
    private Map<String, String> InternalDebugOptionMap = new HashMap();
    /**
     * This list is printed and hashed only for child profiles, since the top level uses
     * AddedRoutesList instead. setTaggedConfiguration feeds a child's IPRoutes, minus its
     * ExcludedRoutes, into the parent's AddedRoutesList.
     */
    private ArrayList<Integer> AllowedIPProtocols = new ArrayList();
    private ArrayList<VpnRoute> IPRoutes = new ArrayList();
    private Boolean NoSentry = false;
    private Integer ClientCertsNumInChain = 1;
    /**
     * Many of the field initializers here are assigned again by reset, which the constructor calls
     * straight away, so the values in reset are the ones that count.
     */
    private Integer UINotificationLevel = UI_NOTIFICATION_DEFAULT;
    private Boolean UIToast = true;
    private Boolean ExcludeTethering = false;
    private Boolean SaveAfwConfiguration = false;
    private Boolean AutoBackgroundLaunch = false;
    private Integer DebugLog = DEBUG_LVL_DEFAULT;
    private Integer MTU = DEFAULT_MTU;
    private Boolean AllowCapture = false;
    private Boolean RetryOnDemand = false;
    private String EMMDeviceOwner = null;
    private Boolean AllowPerAppTunnel = false;
    private Boolean EnableAntiPhishing = false;
    private Long MTDSize = 0L;
    private Boolean AnalyticsEnabled = KMI_LOG_DEFAULT_ANLT_ENABLE;
    private Integer AnalyticsReportMinutes = KMI_LOG_DEFAULT_ANLT_MINUTES;
    private String installVersion = "";
    private Boolean parsingError = false;
    /**
     * This flag stays true until setEmpty(false) is called. reset sets it back to true.
     */
    private Boolean isEmpty = true;
    private Boolean isDeleted = false;
    /**
     * Each thread sees its own alias value through this ThreadLocal. The field is transient, so
     * the alias is not part of the serialized form.
     */
    private transient ThreadLocal<String> alias = new ThreadLocal();

    /**
     * Every field listed in reset starts at its reset value, not at its field initializer.
     */
    public VpnConfiguration() {
        reset();
    }

    /**
     * Restores defaults for almost every setting. It does not touch TaggedConfig,
     * ServerCertificate, ServerCertificateIssuerCN, UIToast, SDKVersion, installVersion or the
     * parsing-error state, so those survive a reset. Every list and the debug-option map are
     * replaced with new empty objects rather than cleared, so any list a caller obtained earlier
     * keeps its old contents.
     */
    protected void reset() {
        this.TunIP = null;
        this.Server = null;
        this.NoSentry = Boolean.FALSE;
        this.AllowedAppList = new ArrayList();
        this.DisallowedAppList = new ArrayList();
        // Null here reads back as FALSE through getAllowBypass. equals and compareTo, however,
        // compare the raw field, so null and FALSE count as different there.
        this.AllowBypass = null;
        this.AddedRoutesList = new ArrayList();
        this.DNSResolverIPList = new ArrayList();
        this.SearchDomainList = new ArrayList();
        this.SplitDomainsList = new ArrayList();
        this.SplitUdpPortList = new ArrayList();
        // The map and the string are reset together so getInternalDebugOption cannot serve options
        // from the old string.
        this.InternalDebugOptionMap = new HashMap();
        this.InternalDebugOptions = null;
        this.IPRoutes = new ArrayList();
        this.AllowedIPProtocols = new ArrayList();
        this.Service = null;
        this.Port = null;
        this.DeviceUUID = null;
        this.ConfigUUID = null;
        this.AuthName = null;
        this.AuthFQDN = null;
        this.ClientCertAlias = null;
        this.ClientCertsNumInChain = 1;
        this.ClientKeyPEM = null;
        this.ClientCertPEM = null;
        this.ServerCertificateCN = null;
        this.DisablePinning = Boolean.FALSE;
        this.EnableUserControl = Boolean.TRUE;
        this.HideUserControl = Boolean.FALSE;
        this.RetryOnDemand = Boolean.FALSE;
        this.UINotificationLevel = UI_NOTIFICATION_DEFAULT;
        this.DebugLog = DEBUG_LVL_DEFAULT;
        this.TcpIdleTmoMs = Integer.valueOf(DEFAULT_SENTRY_IDLE_TIMEOUT_MSEC);
        this.UdpIdleTmoMs = Integer.valueOf(DEFAULT_SPLIT_IDLE_TIMEOUT_MSEC);
        this.MTU = DEFAULT_MTU;
        this.DebugInfoRecipient = null;
        this.TrafficVerboseLog = "OFF";
        this.serverCertificatePEM = null;
        this.SchemaVersion = null;
        this.decodedServerCertificate = null;
        this.decodedServerPublicKey = null;
        this.AllowCapture = Boolean.FALSE;
        this.AnalyticsEnabled = KMI_LOG_DEFAULT_ANLT_ENABLE;
        this.AnalyticsReportMinutes = KMI_LOG_DEFAULT_ANLT_MINUTES;
        this.quickRetryMaxAttempts = DEFAULT_QUICKRETRYMAXATTEMPTS;
        this.quickRetryIntervalSec = DEFAULT_QUICKRETRYINTERVALSEC;
        this.slowRetryIntervalSec = DEFAULT_SLOWRETRYINTERVALSEC;
        this.appRunningCheckIntervalSec = DEFAULT_APPRUNNINGCHECKINTERVALSEC;
        this.isEmpty = Boolean.TRUE;
        this.isDeleted = Boolean.FALSE;
        this.SaveAfwConfiguration = Boolean.FALSE;
        this.AutoBackgroundLaunch = Boolean.FALSE;
        this.AllowPerAppTunnel = Boolean.FALSE;
        this.TcpKeepIdleSec = DEFAULT_TCP_KEEPIDLE;
        this.TcpKeepCount = DEFAULT_TCP_KEEPCNT;
        this.TcpKeepIntervalSec = DEFAULT_TCP_KEEPINTVL;
        this.AtpProbeIdleSec = DEFAULT_ATP_PROBEIDLE;
        this.AtpProbeCount = DEFAULT_ATP_PROBECNT;
        this.AtpProbeIntervalSec = DEFAULT_ATP_PROBEINTVL;
        this.AtpProbeIdleLimit = DEFAULT_ATP_RECONNECT;
        this.DefaultMaxLogSize = MiLog.KMI_LOG_DEFAULT_MAX_LOG_SIZE;
        this.DefaultMaxNumLogs = MiLog.KMI_LOG_DEFAULT_MAX_NUM_LOGS;
        this.DefaultMaxPcapSize = MiLog.KMI_LOG_DEFAULT_MAX_PCAP_SIZE;
        this.DefaultMaxNumPcaps = MiLog.KMI_LOG_DEFAULT_MAX_NUM_PCAPS;
        this.ExcludedRoutes = new ArrayList();
        this.ExcludeTethering = Boolean.FALSE;
        this.EMMDeviceOwner = null;
        this.ProxyUri = null;
        this.AccessTunnelAppendDeviceIdToTenant = Boolean.FALSE;
        this.MTDLicense = null;
        this.MTDDeviceUUID = null;
        this.EnableAntiPhishing = Boolean.FALSE;
        // The MTD download and policy details are cleared last through the public helper, so they
        // are reset in the same way as a direct resetMTDDetails call.
        resetMTDDetails();
    }

    /**
     * Clears only the MTD status details. MTDLicense, MTDDeviceUUID and EnableAntiPhishing are
     * reset by reset itself, not here, so calling this alone keeps the license and device id.
     */
    public void resetMTDDetails() {
        this.ServerName = null;
        this.CustomerName = null;
        this.ThreatPolicyDate = null;
        this.PrivacyPolicyDate = null;
        this.Z9DownloadDate = null;
        this.MdmID = null;
        this.DeviceID = null;
        this.WhitelistCertsDate = null;
        this.PhishingDBDate = null;
        this.PhishingDBRevisionNumber = null;
        this.AccessPointDownloadDate = null;
        this.PhishingClassifierDownloadDate = null;
        this.PhishingClassifierEnabled = false;
        this.PhishingThreshold = 0.0f;
        this.MTDSize = 0L;
    }

    public Boolean getSaveAfwConfiguration() {
        return this.SaveAfwConfiguration;
    }

    public void setSaveAfwConfiguration(Boolean z) {
        this.SaveAfwConfiguration = z;
    }

    public Boolean getAutoBackgroundLaunch() {
        // Returns true if the field is set or if any value exists under the debug key
        // "AutoBackgroundLaunch". Even "AutoBackgroundLaunch=0" enables it, because only presence
        // is tested. A bare "AutoBackgroundLaunch" without "=" is stored under DO_DEVDNS instead,
        // so it does not enable it.
        return Boolean.valueOf(this.AutoBackgroundLaunch.booleanValue() || getInternalDebugOption("AutoBackgroundLaunch") != null);
    }

    public void setAutoBackgroundLaunch(Boolean bool) {
        this.AutoBackgroundLaunch = bool;
    }

    public Boolean getAllowPerAppTunnel() {
        // This works the same way as getAutoBackgroundLaunch. Any parsed value for the debug key
        // "AllowPerAppTunnel" turns it on, whatever that value is.
        return Boolean.valueOf(this.AllowPerAppTunnel.booleanValue() || getInternalDebugOption("AllowPerAppTunnel") != null);
    }

    public void setAllowPerAppTunnel(Boolean bool) {
        this.AllowPerAppTunnel = bool;
    }

    public Integer getClientCertsNumInChain() {
        return this.ClientCertsNumInChain;
    }

    public void setClientCertsNumInChain(Integer num) {
        this.ClientCertsNumInChain = num;
    }

    /**
     * Returns an empty string for a null collection, and joins the elements with DELIMIT. An
     * InetAddress is written as its host address, a Range as "min-max", and anything else through
     * string concatenation, so a null element becomes "null". For example, [Range 1024..2048,
     * Range 53..53] becomes "1024-2048;53-53".
     */
    public static String list2String(Collection<?> collection) {
        if (collection == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Object next : collection) {
            if (sb.length() > 0) {
                sb.append(DELIMIT);
            }
            // InetAddress and Range both need special formatting. Their default toString output
            // would add a host-name prefix or brackets.
            if (next == null || !(next instanceof InetAddress)) {
                if (next == null || !(next instanceof Range)) {
                    sb.append("" + next);
                } else {
                    Range range = (Range) next;
                    sb.append(range.getMinimum());
                    sb.append('-');
                    sb.append(range.getMaximum());
                }
            } else {
                sb.append(((InetAddress) next).getHostAddress());
            }
        }
        return sb.toString();
    }

    public final String getMTDLicense() {
        return this.MTDLicense;
    }

    public void setMTDLicense(String str) {
        this.MTDLicense = str;
    }

    /**
     * Falls back to the raw DeviceUUID when the MTD id is null or empty. Unlike getDeviceUUID,
     * this fallback can return null.
     */
    public String getMTDDeviceUUID() {
        String str = this.MTDDeviceUUID;
        if (str == null || str.isEmpty()) {
            return this.DeviceUUID;
        }
        return this.MTDDeviceUUID;
    }

    public String getSDKVersion() {
        return this.SDKVersion;
    }

    public void setSDKVersion(String str) {
        this.SDKVersion = str;
    }

    public String getServerName() {
        return this.ServerName;
    }

    public void setServerName(String str) {
        this.ServerName = str;
    }

    public String getCustomerName() {
        return this.CustomerName;
    }

    public void setCustomerName(String str) {
        this.CustomerName = str;
    }

    public String getThreatPolicyDate() {
        return this.ThreatPolicyDate;
    }

    public void setThreatPolicyDate(String str) {
        this.ThreatPolicyDate = str;
    }

    public String getPrivacyPolicyDate() {
        return this.PrivacyPolicyDate;
    }

    public void setPrivacyPolicyDate(String str) {
        this.PrivacyPolicyDate = str;
    }

    public String getZ9DownloadDate() {
        return this.Z9DownloadDate;
    }

    public void setZ9DownloadDate(String str) {
        this.Z9DownloadDate = str;
    }

    public String getDeviceID() {
        return this.DeviceID;
    }

    public void setDeviceID(String str) {
        this.DeviceID = str;
    }

    public String getMdmID() {
        return this.MdmID;
    }

    public void setMdmID(String str) {
        this.MdmID = str;
    }

    public String getWhitelistCertsDate() {
        return this.WhitelistCertsDate;
    }

    public void setWhitelistCertsDate(String str) {
        this.WhitelistCertsDate = str;
    }

    public String getPhishingDBDate() {
        return this.PhishingDBDate;
    }

    public void setPhishingDBDate(String str) {
        this.PhishingDBDate = str;
    }

    public String getPhishingDBRevisionNumber() {
        return this.PhishingDBRevisionNumber;
    }

    public void setPhishingDBRevisionNumber(String str) {
        this.PhishingDBRevisionNumber = str;
    }

    public String getAccessPointDownloadDate() {
        return this.AccessPointDownloadDate;
    }

    public void setAccessPointDownloadDate(String str) {
        this.AccessPointDownloadDate = str;
    }

    public String getPhishingClassifierDownloadDate() {
        return this.PhishingClassifierDownloadDate;
    }

    public void setPhishingClassifierDownloadDate(String str) {
        this.PhishingClassifierDownloadDate = str;
    }

    public boolean getPhishingClassifierEnabled() {
        return this.PhishingClassifierEnabled;
    }

    public void setPhishingClassifierEnabled(boolean z) {
        this.PhishingClassifierEnabled = z;
    }

    public float getPhishingThreshold() {
        return this.PhishingThreshold;
    }

    public void setPhishingThreshold(float f) {
        this.PhishingThreshold = f;
    }

    public Long getMTDSize() {
        // Returns a new Long built from the stored value rather than the field object itself.
        return Long.valueOf(this.MTDSize.longValue());
    }

    public void setMTDSize(long j) {
        this.MTDSize = Long.valueOf(j);
    }

    public void setMTDDeviceUUID(String str) {
        this.MTDDeviceUUID = str;
    }

    public final Boolean getEnableAntiPhishing() {
        return this.EnableAntiPhishing;
    }

    public void setEnableAntiPhishing(Boolean bool) {
        this.EnableAntiPhishing = bool;
    }

    public String getServer() {
        return this.Server;
    }

    public void setServer(String str) {
        this.Server = str;
    }

    public ArrayList<String> getAllowedAppList() {
        return this.AllowedAppList;
    }

    public String getAllowedAppString() {
        return list2String(this.AllowedAppList);
    }

    public void setAllowedAppList(ArrayList<String> arrayList) {
        this.AllowedAppList = arrayList;
    }

    public void setAllowedAppString(String str) {
    }

    public ArrayList<String> getDisallowedAppList() {
        return this.DisallowedAppList;
    }

    public String getDisallowedAppString() {
        return list2String(this.DisallowedAppList);
    }

    public void setDisallowedAppList(ArrayList<String> arrayList) {
        this.DisallowedAppList = arrayList;
    }

    public void setDisallowedAppString(String str) {
    }

    public Boolean getAllowBypass() {
        // A null field reads as FALSE, so callers of this getter never see null.
        Boolean bool = this.AllowBypass;
        return bool == null ? Boolean.FALSE : bool;
    }

    /**
     * Hashes the full top-level view. That includes AddedRoutesList and every tagged child.
     */
    public int hashCode() {
        return hashCode(TAG_GLOBAL);
    }

    /**
     * Combines the fields with the usual multiply-by-31 pattern. It calls hashCode on each field
     * directly, so every field named here must be non-null when it runs. After reset, fields such
     * as Server and TunIP are null, so they need values before this is called.
     */
    private int hashCode(Object obj) {
        int hashCode = ((this.Server.hashCode() * 31 + this.AllowedAppList.hashCode()) * 31
                + this.DisallowedAppList.hashCode()) * 31 + this.AllowBypass.hashCode();
        int i;
        int routesHash;
        // The top level hashes its merged AddedRoutesList. A child hashes its own IPRoutes
        // instead.
        if (obj == TAG_GLOBAL) {
            i = hashCode * 31;
            routesHash = this.AddedRoutesList.hashCode();
        } else {
            i = hashCode * 31;
            routesHash = this.IPRoutes.hashCode();
        }
        int result = i + routesHash;
        result = result * 31 + this.DNSResolverIPList.hashCode();
        result = result * 31 + this.SplitDomainsList.hashCode();
        result = result * 31 + this.InternalDebugOptions.hashCode();
        result = result * 31 + this.SearchDomainList.hashCode();
        result = result * 31 + this.Service.hashCode();
        result = result * 31 + this.Port.hashCode();
        result = result * 31 + this.DeviceUUID.hashCode();
        result = result * 31 + this.ConfigUUID.hashCode();
        result = result * 31 + this.AuthName.hashCode();
        result = result * 31 + this.AuthFQDN.hashCode();
        result = result * 31 + this.ClientCertAlias.hashCode();
        result = result * 31 + this.ClientKeyPEM.hashCode();
        result = result * 31 + this.ClientCertPEM.hashCode();
        result = result * 31 + this.ServerCertificateCN.hashCode();
        result = result * 31 + this.ServerCertificateIssuerCN.hashCode();
        result = result * 31 + this.DisablePinning.hashCode();
        result = result * 31 + this.EnableUserControl.hashCode();
        result = result * 31 + this.UINotificationLevel.hashCode();
        result = result * 31 + this.UIToast.hashCode();
        result = result * 31 + this.DebugLog.hashCode();
        result = result * 31 + this.TcpIdleTmoMs.hashCode();
        result = result * 31 + this.MTU.hashCode();
        result = result * 31 + this.DebugInfoRecipient.hashCode();
        result = result * 31 + this.AllowCapture.hashCode();
        result = result * 31 + this.ServerCertificate.hashCode();
        result = result * 31 + this.serverCertificatePEM.hashCode();
        result = result * 31 + this.SchemaVersion.hashCode();
        result = result * 31 + this.quickRetryMaxAttempts.hashCode();
        result = result * 31 + this.quickRetryIntervalSec.hashCode();
        result = result * 31 + this.slowRetryIntervalSec.hashCode();
        result = result * 31 + this.appRunningCheckIntervalSec.hashCode();
        result = result * 31 + this.TcpKeepIdleSec.hashCode();
        result = result * 31 + this.TcpKeepCount.hashCode();
        result = result * 31 + this.TcpKeepIntervalSec.hashCode();
        result = result * 31 + this.AnalyticsEnabled.hashCode();
        result = result * 31 + this.AnalyticsReportMinutes.hashCode();
        result = result * 31 + this.RetryOnDemand.hashCode();
        result = result * 31 + this.TunIP.hashCode();
        result = result * 31 + this.AllowedIPProtocols.hashCode();
        result = result * 31 + this.UdpIdleTmoMs.hashCode();
        result = result * 31 + this.SplitUdpPortList.hashCode();
        result = result * 31 + this.AllowPerAppTunnel.hashCode();
        result = result * 31 + this.ClientCertsNumInChain.hashCode();
        result = result * 31 + this.ProxyUri.hashCode();
        result = result * 31 + this.AccessTunnelAppendDeviceIdToTenant.hashCode();
        result = result * 31 + this.MTDLicense.hashCode();
        result = result * 31 + this.MTDDeviceUUID.hashCode();
        result = result * 31 + this.EnableAntiPhishing.hashCode();
        // Only the top level folds in its children. Each child is hashed with its own tag, so it
        // takes the non-global branch and does not recurse further.
        if (obj == TAG_GLOBAL) {
            for (Object tag : getTunnelTags()) {
                result = result * 31 + getTaggedConfiguration(tag).hashCode(tag);
            }
        }
        return result;
    }

    public void setAllowBypass(Boolean bool) {
        this.AllowBypass = bool;
    }

    public ArrayList<VpnRoute> getAddedRoutesList() {
        return this.AddedRoutesList;
    }

    public String getAddedRoutesString() {
        if (this.AddedRoutesList == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (VpnRoute vpnRoute : this.AddedRoutesList) {
            if (sb.length() > 0) {
                sb.append(DELIMIT);
            }
            sb.append(vpnRoute.destination.getHostAddress());
            sb.append('/');
            sb.append(vpnRoute.prefixLength);
        }
        return sb.toString();
    }

    public void setAddedRoutesString(String str) {
    }

    public void setAddedRoutesList(ArrayList<VpnRoute> arrayList) {
        this.AddedRoutesList = arrayList;
    }

    /**
     * Works out the routes to install on the tun interface. When tethering is excluded, the base
     * routes are AddedRoutesList, or VpnRoute.allNet if that list is empty, with
     * VpnRoute.tetherRoutes as the exclusions. Otherwise an empty AddedRoutesList returns an empty
     * result, and a non-empty one goes through calcAllowedIPRoutes with no exclusions. The
     * ExcludedRoutes field is not consulted here.
     */
    public ArrayList<VpnRoute> getTunAddedRoutes() {
        ArrayList<VpnRoute> excludedRoutes = new ArrayList<>();
        if (this.ExcludeTethering.booleanValue()) {
            // In this method, the list named excludedRoutes holds only the tether routes. It stays
            // empty whenever ExcludeTethering is false.
            excludedRoutes.addAll(VpnRoute.tetherRoutes);
        } else {
            ArrayList<VpnRoute> addedRoutes = this.AddedRoutesList;
            if (addedRoutes == null || addedRoutes.isEmpty()) {
                return excludedRoutes;
            }
        }
        ArrayList<VpnRoute> routes = new ArrayList<>();
        ArrayList<VpnRoute> addedRoutes = this.AddedRoutesList;
        if (addedRoutes == null || addedRoutes.isEmpty()) {
            routes.add(VpnRoute.allNet);
        } else {
            routes.addAll(this.AddedRoutesList);
        }
        return calcAllowedIPRoutes(routes, excludedRoutes);
    }

    /**
     * Passes each route in turn to VpnRoute.allowedRoutes, together with the shared output list
     * and the exclusions. The result holds whatever those calls add, route by route in input
     * order. routes must not be null.
     */
    public static ArrayList<VpnRoute> calcAllowedIPRoutes(ArrayList<VpnRoute> routes, ArrayList<VpnRoute> excludedRoutes) {
        ArrayList<VpnRoute> allowedRoutes = new ArrayList<>();
        Iterator<VpnRoute> it = routes.iterator();
        while (it.hasNext()) {
            VpnRoute.allowedRoutes(allowedRoutes, it.next(), excludedRoutes);
        }
        return allowedRoutes;
    }

    public ArrayList<InetAddress> getDNSResolverIPList() {
        return this.DNSResolverIPList;
    }

    /**
     * This formats the resolvers like list2String does for addresses. Each host address is joined
     * with DELIMIT, and a null list gives an empty string.
     */
    public String getDNSResolverIPString() {
        if (this.DNSResolverIPList == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (InetAddress next : this.DNSResolverIPList) {
            if (sb.length() > 0) {
                sb.append(DELIMIT);
            }
            sb.append(next.getHostAddress());
        }
        return sb.toString();
    }

    public void setDNSResolverIPList(ArrayList<InetAddress> arrayList) {
        this.DNSResolverIPList = arrayList;
    }

    public void setDNSResolverIPString(String str) {
    }

    public ArrayList<String> getSearchDomainList() {
        // When the field is null, this returns a new empty list that is not stored. Anything added
        // to it is lost.
        ArrayList<String> arrayList = this.SearchDomainList;
        return arrayList == null ? new ArrayList<>() : arrayList;
    }

    public String getSearchDomainString() {
        return list2String(this.SearchDomainList);
    }

    public void setSearchDomainList(ArrayList<String> arrayList) {
        this.SearchDomainList = arrayList;
    }

    public void setSearchDomainString(String str) {
    }

    public ArrayList<Integer> getAllowedIPProtocols() {
        return this.AllowedIPProtocols;
    }

    public void setAllowedIPProtocols(ArrayList<Integer> arrayList) {
        this.AllowedIPProtocols = arrayList;
    }

    public ArrayList<VpnRoute> getIPRoutes() {
        return this.IPRoutes;
    }

    public String getSentryService() {
        return getService();
    }

    public String getService() {
        String str = this.Service;
        return str == null ? "" : str;
    }

    public void setSentryService(String str) {
        setService(str);
    }

    public void setService(String str) {
        this.Service = str;
    }

    public Integer getSentryPort() {
        return getPort();
    }

    public Integer getPort() {
        Integer num = this.Port;
        // A null Port reads as DEFAULT_PORT (443). equals and compareTo compare the raw field, so
        // null and 443 still count as different there.
        return num == null ? DEFAULT_PORT : num;
    }

    public void setSentryPort(Integer num) {
        setPort(num);
    }

    public void setPort(Integer num) {
        this.Port = num;
    }

    public String getDeviceUUID() {
        String str = this.DeviceUUID;
        return str == null ? "" : str;
    }

    public void setDeviceUUID(String str) {
        this.DeviceUUID = str;
    }

    public String getConfigUUID() {
        String str = this.ConfigUUID;
        return str == null ? "" : str;
    }

    public void setConfigUUID(String str) {
        this.ConfigUUID = str;
    }

    public String getAuthName() {
        String str = this.AuthName;
        return str == null ? "" : str;
    }

    public void setAuthName(String str) {
        this.AuthName = str;
    }

    public String getAuthFQDN() {
        String str = this.AuthFQDN;
        return str == null ? "" : str;
    }

    public void setAuthFQDN(String str) {
        this.AuthFQDN = str;
    }

    /**
     * Despite its name, this returns the client certificate alias, with null mapped to an empty
     * string.
     */
    public String getClientCertificateCN() {
        String str = this.ClientCertAlias;
        return str == null ? "" : str;
    }

    public String getSentryCertificate() {
        return getServerCertificate();
    }

    public String getServerCertificate() {
        return this.ServerCertificate;
    }

    public String getSentryCertificateCN() {
        return getServerCertificateCN();
    }

    public String getServerCertificateCN() {
        String str = this.ServerCertificateCN;
        return str == null ? "" : str;
    }

    public String getSentryCertificateIssuerCN() {
        return getServerCertificateIssuerCN();
    }

    public String getServerCertificateIssuerCN() {
        String str = this.ServerCertificateIssuerCN;
        return str == null ? "" : str;
    }

    public void setSentryCertificateIssuerCN(String str) {
        setServerCertificateIssuerCN(str);
    }

    public void setServerCertificateIssuerCN(String str) {
        this.ServerCertificateIssuerCN = str;
    }

    public void setSentryCertificateCN(String str) {
        setServerCertificateCN(str);
    }

    public void setServerCertificateCN(String str) {
        this.ServerCertificateCN = str;
    }

    public void setSentryCertificate(String str) {
        setServerCertificate(str);
    }

    public void setServerCertificate(String str) {
        this.ServerCertificate = str;
    }

    public Boolean isDisablePinning() {
        Boolean bool = this.DisablePinning;
        return bool == null ? Boolean.FALSE : bool;
    }

    public void setDisablePinning(boolean z) {
        this.DisablePinning = Boolean.valueOf(z);
    }

    public Boolean isEnableUserControl() {
        Boolean bool = this.EnableUserControl;
        // EnableUserControl is the one flag in this group that defaults to TRUE when null.
        // DisablePinning and HideUserControl default to FALSE.
        return bool == null ? Boolean.TRUE : bool;
    }

    public void setEnableUserControl(boolean z) {
        this.EnableUserControl = Boolean.valueOf(z);
    }

    public Boolean isHideUserControl() {
        Boolean bool = this.HideUserControl;
        return bool == null ? Boolean.FALSE : bool;
    }

    public void setHideUserControl(boolean z) {
        this.HideUserControl = Boolean.valueOf(z);
    }

    public Integer getUINotificationLevel() {
        return this.UINotificationLevel;
    }

    public void setUINotificationLevel(Integer num) {
        this.UINotificationLevel = num;
    }

    public Integer getDebugLog() {
        return this.DebugLog;
    }

    public String getTrafficVerboseLog() {
        return this.TrafficVerboseLog;
    }

    public Integer getTcpIdleTmoMs() {
        return this.TcpIdleTmoMs;
    }

    public void setTcpIdleTmoMs(Integer num) {
        this.TcpIdleTmoMs = num;
    }

    public Integer getUdpIdleTmoMs() {
        return this.UdpIdleTmoMs;
    }

    public void setUdpIdleTmoMs(Integer num) {
        this.UdpIdleTmoMs = num;
    }

    public void setMTU(Integer num) {
        this.MTU = num;
    }

    public Integer getMTU() {
        return this.MTU;
    }

    public String getTunIP() {
        return this.TunIP;
    }

    public String getDebugInfoRecipient() {
        return this.DebugInfoRecipient;
    }

    public void setDebugInfoRecipient(String str) {
        this.DebugInfoRecipient = str;
    }

    public String getClientCertificatePEM() {
        return this.ClientCertPEM;
    }

    public void setClientCertificatePEM(String str) {
        this.ClientCertPEM = str;
    }

    public String getClientKeyPEM() {
        return this.ClientKeyPEM;
    }

    public void setClientKeyPEM(String str) {
        this.ClientKeyPEM = str;
    }

    public String getServerCertificatePEM() {
        return this.serverCertificatePEM;
    }

    public void setServerCertificatePEM(String str) {
        this.serverCertificatePEM = str;
    }

    public Integer getSlowRetryIntervalSec() {
        return this.slowRetryIntervalSec;
    }

    public void setSlowRetryIntervalSec(Integer num) {
        this.slowRetryIntervalSec = num;
    }

    public Integer getQuickRetryIntervalSec() {
        return this.quickRetryIntervalSec;
    }

    public void setQuickRetryIntervalSec(Integer num) {
        this.quickRetryIntervalSec = num;
    }

    public Integer getQuickRetryMaxAttempts() {
        return this.quickRetryMaxAttempts;
    }

    public void setQuickRetryMaxAttempts(int i) {
        this.quickRetryMaxAttempts = Integer.valueOf(i);
    }

    public Integer getAppRunningCheckIntervalSec() {
        return this.appRunningCheckIntervalSec;
    }

    public void setAppRunningCheckIntervalSec(Integer num) {
        this.appRunningCheckIntervalSec = num;
    }

    public String getProxyUri() {
        String str = this.ProxyUri;
        // An explicit ProxyUri wins. Otherwise this returns the parsed debug option "ProxyUri",
        // which is null if that option was never given.
        return str == null ? getInternalDebugOption("ProxyUri") : str;
    }

    public void setProxyUri(String str) {
        this.ProxyUri = str;
    }

    /**
     * Produces a multi-line dump of the top-level profile, followed by each tagged child.
     */
    public String printToString() {
        return printToString(TAG_GLOBAL);
    }

    /**
     * Opens with the tag's toString and then writes one "Name: value" line per setting. The top
     * level prints TunIP and AddedRoutesList, while children print IPRoutes instead. Most list
     * entries carry a trailing separator. Key and certificate material is not printed, and the
     * ServerCertificate line shows only the CN.
     */
    private String printToString(Object obj) {
        StringBuilder sb = new StringBuilder();
        sb.append("\n" + obj.toString() + ": {");
        sb.append("\nServer: ");
        sb.append(this.Server);
        sb.append("\nAllowedAppList: ");
        if (this.AllowedAppList == null) {
            sb.append("null");
        } else {
            Iterator<String> allowedApps = this.AllowedAppList.iterator();
            while (allowedApps.hasNext()) {
                sb.append(allowedApps.next());
                sb.append(DELIMIT);
            }
        }
        sb.append("\nDisallowedAppList: ");
        if (this.DisallowedAppList == null) {
            sb.append("null");
        } else {
            Iterator<String> disallowedApps = this.DisallowedAppList.iterator();
            while (disallowedApps.hasNext()) {
                sb.append(disallowedApps.next());
                sb.append(DELIMIT);
            }
        }
        if (obj == TAG_GLOBAL) {
            sb.append("\nTunIP: ");
            sb.append(this.TunIP);
            sb.append("\nAddedRoutesList: ");
            if (this.AddedRoutesList == null) {
                sb.append("null");
            } else {
                Iterator<VpnRoute> addedRoutes = this.AddedRoutesList.iterator();
                while (addedRoutes.hasNext()) {
                    VpnRoute route = addedRoutes.next();
                    sb.append(route.destination.toString());
                    sb.append('/');
                    sb.append(route.prefixLength);
                }
            }
        } else {
            sb.append("\nIPRoutes: ");
            if (this.IPRoutes == null) {
                sb.append("null");
            } else {
                Iterator<VpnRoute> ipRoutes = this.IPRoutes.iterator();
                while (ipRoutes.hasNext()) {
                    VpnRoute route = ipRoutes.next();
                    sb.append(route.destination.toString());
                    sb.append('/');
                    sb.append(route.prefixLength);
                    sb.append(',');
                }
            }
        }
        sb.append("\nDNSResolverIPList: ");
        if (this.DNSResolverIPList == null) {
            sb.append("null");
        } else {
            Iterator<InetAddress> dnsResolvers = this.DNSResolverIPList.iterator();
            while (dnsResolvers.hasNext()) {
                sb.append(dnsResolvers.next().toString());
                sb.append(",");
            }
        }
        sb.append("\nSplitDomainsList: ");
        if (this.SplitDomainsList == null) {
            sb.append("null");
        } else {
            Iterator<String> splitDomains = this.SplitDomainsList.iterator();
            while (splitDomains.hasNext()) {
                sb.append(splitDomains.next());
                sb.append(DELIMIT);
            }
        }
        sb.append("\nSearchDomainList: ");
        if (this.SearchDomainList == null) {
            sb.append("null");
        } else {
            Iterator<String> searchDomains = this.SearchDomainList.iterator();
            while (searchDomains.hasNext()) {
                sb.append(searchDomains.next());
                sb.append(DELIMIT);
            }
        }
        sb.append("\nAllowedIPProtocols: ");
        if (this.AllowedIPProtocols == null) {
            sb.append("null");
        } else {
            Iterator<Integer> ipProtocols = this.AllowedIPProtocols.iterator();
            while (ipProtocols.hasNext()) {
                sb.append(ipProtocols.next());
                sb.append(DELIMIT);
            }
        }
        sb.append("\nSplitUdpPortList: ");
        if (this.SplitUdpPortList == null) {
            sb.append("null");
        } else {
            Iterator<Range<Integer>> udpPortRanges = this.SplitUdpPortList.iterator();
            while (udpPortRanges.hasNext()) {
                Range portRange = udpPortRanges.next();
                sb.append(portRange.getMinimum());
                sb.append('-');
                sb.append(portRange.getMaximum());
                sb.append(DELIMIT);
            }
        }
        sb.append("\nAllowBypass: ");
        sb.append(this.AllowBypass);
        sb.append("\nService: ");
        sb.append(this.Service);
        sb.append("\nPort: ");
        sb.append(this.Port);
        sb.append("\nDeviceUUID: ");
        sb.append(this.DeviceUUID);
        sb.append("\nConfigUUID: ");
        sb.append(this.ConfigUUID);
        sb.append("\nAuthName: ");
        sb.append(this.AuthName);
        sb.append("\nAuthFQDN: ");
        sb.append(this.AuthFQDN);
        sb.append("\nClientCertificate: ");
        sb.append(this.ClientCertAlias);
        sb.append("\nServerCertificate: ");
        sb.append(this.ServerCertificateCN);
        sb.append("\nServerCertIssuer: ");
        sb.append(this.ServerCertificateIssuerCN);
        sb.append("\nDisablePinning: ");
        sb.append(this.DisablePinning);
        sb.append("\nEnableUserControl: ");
        sb.append(this.EnableUserControl);
        sb.append("\nHideUserControl: ");
        sb.append(this.HideUserControl);
        sb.append("\nUINotificationLevel: ");
        sb.append(this.UINotificationLevel);
        sb.append("\nDebugLog: ");
        sb.append(this.DebugLog);
        sb.append("\nTrafficVerboseLog: ");
        sb.append(this.TrafficVerboseLog);
        sb.append("\nTcpIdleTmoMs: ");
        sb.append(this.TcpIdleTmoMs);
        sb.append("\nUdpIdleTmoMs: ");
        sb.append(this.UdpIdleTmoMs);
        sb.append("\nTcpKeepIdleSec: ");
        sb.append(this.TcpKeepIdleSec);
        sb.append("\nTcpKeepCount: ");
        sb.append(this.TcpKeepCount);
        sb.append("\nTcpKeepIntervalSec: ");
        sb.append(this.TcpKeepIntervalSec);
        sb.append("\nAtpProbeIdleSec: ");
        sb.append(this.AtpProbeIdleSec);
        sb.append("\nAtpProbeCount: ");
        sb.append(this.AtpProbeCount);
        sb.append("\nAtpProbeIntervalSec: ");
        sb.append(this.AtpProbeIntervalSec);
        sb.append("\nAtpProbeIdleLimit: ");
        sb.append(this.AtpProbeIdleLimit);
        sb.append("\nMTU: ");
        sb.append(this.MTU);
        sb.append("\nDebugInfoRecipient: ");
        sb.append(this.DebugInfoRecipient);
        sb.append("\nInternalDebugOptions: ");
        sb.append(this.InternalDebugOptions);
        sb.append("\nAllowCapture: ");
        sb.append(this.AllowCapture);
        sb.append("\nRetryOnDemand: ");
        sb.append(this.RetryOnDemand);
        sb.append("\nExcludeTethering: ");
        sb.append(this.ExcludeTethering);
        sb.append("\nExcludedRoutes: ");
        if (this.ExcludedRoutes == null) {
            sb.append("null");
        } else {
            Iterator<VpnRoute> excludedRoutes = this.ExcludedRoutes.iterator();
            while (excludedRoutes.hasNext()) {
                VpnRoute route = excludedRoutes.next();
                sb.append(route.destination.toString());
                sb.append('/');
                sb.append(route.prefixLength);
            }
        }
        sb.append("\nSchemaVersion: ");
        sb.append(this.SchemaVersion);
        sb.append("\nAnalyticsEnabled: ");
        sb.append(this.AnalyticsEnabled);
        sb.append("\nAnalyticsReportMinutes: ");
        sb.append(this.AnalyticsReportMinutes);
        sb.append("\nSaveAfwConfiguration: ");
        sb.append(this.SaveAfwConfiguration);
        sb.append("\nAutoBackgroundLaunch: ");
        sb.append(this.AutoBackgroundLaunch);
        sb.append("\nAllowPerAppTunnel: ");
        sb.append(this.AllowPerAppTunnel);
        sb.append("\nClientCertsNumInChain: ");
        sb.append(this.ClientCertsNumInChain);
        sb.append("\nProxyUri: ");
        sb.append(this.ProxyUri);
        sb.append("\nAccessTunnelAppendDeviceIdToTenant: ");
        sb.append(this.AccessTunnelAppendDeviceIdToTenant);
        sb.append("\nMTD License: ");
        // Only whether a license exists is written, never its content.
        sb.append(this.MTDLicense == null ? "none" : "present");
        sb.append("\nMTDDeviceUUID: ");
        sb.append(this.MTDDeviceUUID);
        sb.append("\nEnableAntiPhishing: ");
        sb.append(this.EnableAntiPhishing);
        sb.append("\n}");
        // Children are appended after the top-level closing brace. Each is printed with its own
        // tag, so it shows IPRoutes and does not recurse.
        if (obj == TAG_GLOBAL) {
            for (Object tag : getTunnelTags()) {
                sb.append(getTaggedConfiguration(tag).printToString(tag));
            }
        }
        return sb.toString();
    }

    public byte[] getDecodedSentryCertificate() {
        return getDecodedServerCertificate();
    }

    public byte[] getDecodedServerCertificate() {
        return this.decodedServerCertificate;
    }

    public byte[] getDecodedServerPublicKey() {
        return this.decodedServerPublicKey;
    }

    public void setDecodedSentryCertificate(byte[] bArr) {
        setDecodedServerCertificate(bArr);
    }

    public void setDecodedServerCertificate(byte[] bArr) {
        this.decodedServerCertificate = bArr;
    }

    public void setDecodedServerPublicKey(byte[] bArr) {
        this.decodedServerPublicKey = bArr;
    }

    public void setDebugLog(Integer num) {
        this.DebugLog = num;
    }

    public void setTrafficVerboseLog(String str) {
        this.TrafficVerboseLog = str;
    }

    /**
     * Object.clone makes a field-by-field copy, so the lists, byte arrays, debug-option map and
     * alias ThreadLocal are shared with the original. Only TaggedConfig is replaced, with an empty
     * map, so the clone starts with no tagged children.
     */
    public VpnConfiguration clone() throws CloneNotSupportedException {
        VpnConfiguration vpnConfiguration = (VpnConfiguration) super.clone();
        vpnConfiguration.TaggedConfig = new HashMap();
        return vpnConfiguration;
    }

    /**
     * Equality covers the full top-level view, including each tagged child.
     */
    public boolean equals(Object obj) {
        return equals(obj, TAG_GLOBAL);
    }

    /**
     * Compares the raw fields one by one with UtilHelper.areEqual and returns false at the first
     * difference. Getter defaults do not apply, so a null Port and 443 count as different. An
     * AuthName difference is also logged with the other object's name before returning.
     */
    private boolean equals(Object obj, Object tag) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof VpnConfiguration)) {
            return false;
        }
        VpnConfiguration vpnConfiguration = (VpnConfiguration) obj;
        if (!UtilHelper.areEqual(this.Server, vpnConfiguration.Server)) {
            return false;
        }
        if (!UtilHelper.areEqual(this.AllowedAppList, vpnConfiguration.AllowedAppList)) {
            return false;
        }
        if (!UtilHelper.areEqual(this.DisallowedAppList, vpnConfiguration.DisallowedAppList)) {
            return false;
        }
        if (!UtilHelper.areEqual(this.AllowBypass, vpnConfiguration.AllowBypass)) {
            return false;
        }
        if (!UtilHelper.areEqual(this.AddedRoutesList, vpnConfiguration.AddedRoutesList)) {
            return false;
        }
        if (!UtilHelper.areEqual(this.DNSResolverIPList, vpnConfiguration.DNSResolverIPList)) {
            return false;
        }
        if (!UtilHelper.areEqual(this.SearchDomainList, vpnConfiguration.SearchDomainList)) {
            return false;
        }
        if (!UtilHelper.areEqual(this.SplitDomainsList, vpnConfiguration.SplitDomainsList)) {
            return false;
        }
        if (!UtilHelper.areEqual(this.SplitUdpPortList, vpnConfiguration.SplitUdpPortList)) {
            return false;
        }
        if (!UtilHelper.areEqual(this.InternalDebugOptions, vpnConfiguration.InternalDebugOptions)) {
            return false;
        }
        if (!UtilHelper.areEqual(this.Service, vpnConfiguration.Service)) {
            return false;
        }
        if (!UtilHelper.areEqual(this.Port, vpnConfiguration.Port)) {
            return false;
        }
        if (!UtilHelper.areEqual(this.DeviceUUID, vpnConfiguration.DeviceUUID)) {
            return false;
        }
        if (!UtilHelper.areEqual(this.ConfigUUID, vpnConfiguration.ConfigUUID)) {
            return false;
        }
        if (!UtilHelper.areEqual(this.AuthName, vpnConfiguration.AuthName)) {
            MiLog.d(TAG, "CONFIG: AuthName changed to  '" + vpnConfiguration.AuthName + "'");
            return false;
        } else if (!UtilHelper.areEqual(this.AuthFQDN, vpnConfiguration.AuthFQDN)) {
            return false;
        } else {
            if (!UtilHelper.areEqual(this.ClientCertAlias, vpnConfiguration.ClientCertAlias)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.DisablePinning, vpnConfiguration.DisablePinning)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.EnableUserControl, vpnConfiguration.EnableUserControl)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.UINotificationLevel, vpnConfiguration.UINotificationLevel)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.DebugLog, vpnConfiguration.DebugLog)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.TrafficVerboseLog, vpnConfiguration.TrafficVerboseLog)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.TcpIdleTmoMs, vpnConfiguration.TcpIdleTmoMs)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.UdpIdleTmoMs, vpnConfiguration.UdpIdleTmoMs)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.MTU, vpnConfiguration.MTU)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.DebugInfoRecipient, vpnConfiguration.DebugInfoRecipient)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.SchemaVersion, vpnConfiguration.SchemaVersion)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.AllowCapture, vpnConfiguration.AllowCapture)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.AnalyticsEnabled, vpnConfiguration.AnalyticsEnabled)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.AnalyticsReportMinutes, vpnConfiguration.AnalyticsReportMinutes)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.quickRetryMaxAttempts, vpnConfiguration.quickRetryMaxAttempts)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.quickRetryIntervalSec, vpnConfiguration.quickRetryIntervalSec)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.slowRetryIntervalSec, vpnConfiguration.slowRetryIntervalSec)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.appRunningCheckIntervalSec, vpnConfiguration.appRunningCheckIntervalSec)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.TcpKeepIdleSec, vpnConfiguration.TcpKeepIdleSec)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.TcpKeepCount, vpnConfiguration.TcpKeepCount)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.TcpKeepIntervalSec, vpnConfiguration.TcpKeepIntervalSec)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.AtpProbeIdleSec, vpnConfiguration.AtpProbeIdleSec)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.AtpProbeCount, vpnConfiguration.AtpProbeCount)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.AtpProbeIntervalSec, vpnConfiguration.AtpProbeIntervalSec)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.AtpProbeIdleLimit, vpnConfiguration.AtpProbeIdleLimit)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.TunIP, vpnConfiguration.TunIP)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.IPRoutes, vpnConfiguration.IPRoutes)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.RetryOnDemand, vpnConfiguration.RetryOnDemand)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.AllowedIPProtocols, vpnConfiguration.AllowedIPProtocols)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.ExcludeTethering, vpnConfiguration.ExcludeTethering)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.ExcludedRoutes, vpnConfiguration.ExcludedRoutes)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.EMMDeviceOwner, vpnConfiguration.EMMDeviceOwner)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.SaveAfwConfiguration, vpnConfiguration.SaveAfwConfiguration)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.AutoBackgroundLaunch, vpnConfiguration.AutoBackgroundLaunch)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.AllowPerAppTunnel, vpnConfiguration.AllowPerAppTunnel)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.ClientCertsNumInChain, vpnConfiguration.ClientCertsNumInChain)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.ProxyUri, vpnConfiguration.ProxyUri)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.AccessTunnelAppendDeviceIdToTenant, vpnConfiguration.AccessTunnelAppendDeviceIdToTenant)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.MTDLicense, vpnConfiguration.MTDLicense)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.MTDDeviceUUID, vpnConfiguration.MTDDeviceUUID)) {
                return false;
            }
            if (!UtilHelper.areEqual(this.EnableAntiPhishing, vpnConfiguration.EnableAntiPhishing)) {
                return false;
            }
            // At the top level, both objects must have the same set of tag keys. Each shared child
            // is then compared with its own tag, so the comparison stays one level deep. Once
            // tagsEqual turns false it stays false for the remaining tags.
            if (tag == TAG_GLOBAL) {
                if (!UtilHelper.areEqual(getTunnelTags(), vpnConfiguration.getTunnelTags())) {
                    return false;
                }
                HashSet hashSet = new HashSet();
                hashSet.addAll(getTunnelTags());
                Collection<? extends Object> tunnelTags = vpnConfiguration.getTunnelTags();
                boolean tagsEqual = true;
                for (Object next : tunnelTags) {
                    if (hashSet.contains(next)) {
                        if (!tagsEqual || !getTaggedConfiguration(next).equals(vpnConfiguration.getTaggedConfiguration(next), next)) {
                            tagsEqual = false;
                        }
                    }
                }
                if (!tagsEqual) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Despite its name, this is not an ordering. It returns the set of tags whose settings differ
     * between this profile and the argument, and an empty set means nothing relevant changed.
     */
    public Collection<Object> compareTo(VpnConfiguration vpnConfiguration) {
        return compareTo(vpnConfiguration, TAG_GLOBAL);
    }

    /**
     * Differences in tunnel-interface fields add TAG_OS_TUN, and differences in MTD fields add
     * TAG_MTD. Differences in connection fields add the tag under comparison, which is TAG_GLOBAL
     * at the top level. The result is empty when both objects are the same instance or the
     * argument is null.
     */
    private Collection<Object> compareTo(VpnConfiguration vpnConfiguration, Object obj) {
        VpnConfiguration taggedConfiguration;
        HashSet hashSet = new HashSet();
        if (this == vpnConfiguration) {
            return hashSet;
        }
        if (vpnConfiguration == null) {
            return hashSet;
        }
        if (!UtilHelper.areEqual(this.TunIP, vpnConfiguration.TunIP)) {
            hashSet.add(TAG_OS_TUN);
        }
        if (!UtilHelper.areEqual(this.AllowedAppList, vpnConfiguration.AllowedAppList)) {
            hashSet.add(TAG_OS_TUN);
        }
        if (!UtilHelper.areEqual(this.DisallowedAppList, vpnConfiguration.DisallowedAppList)) {
            hashSet.add(TAG_OS_TUN);
        }
        if (!UtilHelper.areEqual(this.AllowBypass, vpnConfiguration.AllowBypass)) {
            hashSet.add(TAG_OS_TUN);
        }
        if (!UtilHelper.areEqual(this.AddedRoutesList, vpnConfiguration.AddedRoutesList)) {
            hashSet.add(TAG_OS_TUN);
        }
        if (!UtilHelper.areEqual(this.DNSResolverIPList, vpnConfiguration.DNSResolverIPList)) {
            hashSet.add(TAG_OS_TUN);
        }
        if (!UtilHelper.areEqual(this.SearchDomainList, vpnConfiguration.SearchDomainList)) {
            hashSet.add(TAG_OS_TUN);
        }
        if (!UtilHelper.areEqual(this.MTU, vpnConfiguration.MTU)) {
            hashSet.add(TAG_OS_TUN);
        }
        if (!UtilHelper.areEqual(this.ExcludedRoutes, vpnConfiguration.ExcludedRoutes)) {
            hashSet.add(TAG_OS_TUN);
        }
        if (!UtilHelper.areEqual(this.ExcludeTethering, vpnConfiguration.ExcludeTethering)) {
            hashSet.add(TAG_OS_TUN);
        }
        if (!UtilHelper.areEqual(this.AuthFQDN, vpnConfiguration.AuthFQDN)) {
            hashSet.add(TAG_OS_TUN);
        }
        if (!UtilHelper.areEqual(this.ProxyUri, vpnConfiguration.ProxyUri)) {
            hashSet.add(TAG_OS_TUN);
        }
        if (!UtilHelper.areEqual(this.MTDLicense, vpnConfiguration.MTDLicense)) {
            hashSet.add(TAG_MTD);
        }
        if (!UtilHelper.areEqual(this.MTDDeviceUUID, vpnConfiguration.MTDDeviceUUID)) {
            hashSet.add(TAG_MTD);
        }
        if (!UtilHelper.areEqual(this.EnableAntiPhishing, vpnConfiguration.EnableAntiPhishing)) {
            hashSet.add(TAG_MTD);
        }
        // These connection-level fields are reported under obj. At the top level that is
        // TAG_GLOBAL, and in a child call it is the child's own tag, which points the caller at
        // the tunnel that changed.
        if (!UtilHelper.areEqual(this.Server, vpnConfiguration.Server)) {
            hashSet.add(obj);
        }
        if (!UtilHelper.areEqual(this.Service, vpnConfiguration.Service)) {
            hashSet.add(obj);
        }
        if (!UtilHelper.areEqual(this.Port, vpnConfiguration.Port)) {
            hashSet.add(obj);
        }
        if (!UtilHelper.areEqual(this.DeviceUUID, vpnConfiguration.DeviceUUID)) {
            hashSet.add(obj);
        }
        if (!UtilHelper.areEqual(this.ConfigUUID, vpnConfiguration.ConfigUUID)) {
            hashSet.add(obj);
        }
        if (!UtilHelper.areEqual(this.AuthName, vpnConfiguration.AuthName)) {
            hashSet.add(obj);
        }
        if (!UtilHelper.areEqual(this.ClientCertAlias, vpnConfiguration.ClientCertAlias)) {
            hashSet.add(obj);
        }
        if (!UtilHelper.areEqual(this.TcpKeepIdleSec, vpnConfiguration.TcpKeepIdleSec)) {
            hashSet.add(obj);
        }
        if (!UtilHelper.areEqual(this.TcpKeepCount, vpnConfiguration.TcpKeepCount)) {
            hashSet.add(obj);
        }
        if (!UtilHelper.areEqual(this.TcpKeepIntervalSec, vpnConfiguration.TcpKeepIntervalSec)) {
            hashSet.add(obj);
        }
        if (!UtilHelper.areEqual(this.TcpIdleTmoMs, vpnConfiguration.TcpIdleTmoMs)) {
            hashSet.add(obj);
        }
        if (!UtilHelper.areEqual(this.AtpProbeIdleSec, vpnConfiguration.AtpProbeIdleSec)) {
            hashSet.add(obj);
        }
        if (!UtilHelper.areEqual(this.AtpProbeCount, vpnConfiguration.AtpProbeCount)) {
            hashSet.add(obj);
        }
        if (!UtilHelper.areEqual(this.AtpProbeIntervalSec, vpnConfiguration.AtpProbeIntervalSec)) {
            hashSet.add(obj);
        }
        if (!UtilHelper.areEqual(this.AtpProbeIdleLimit, vpnConfiguration.AtpProbeIdleLimit)) {
            hashSet.add(obj);
        }
        if (!UtilHelper.areEqual(this.RetryOnDemand, vpnConfiguration.RetryOnDemand)) {
            hashSet.add(obj);
        }
        if (!UtilHelper.areEqual(this.ClientCertsNumInChain, vpnConfiguration.ClientCertsNumInChain)) {
            hashSet.add(obj);
        }
        if (!UtilHelper.areEqual(this.AccessTunnelAppendDeviceIdToTenant, vpnConfiguration.AccessTunnelAppendDeviceIdToTenant)) {
            hashSet.add(obj);
        }
        // Starts from this object's tag keys. Each tag that also exists in the other object is
        // removed, then re-added only if its child comparison finds a difference. Tags found on
        // just one side stay in the result. For example, with own tags {Sentry, Split}, other tags
        // {Sentry}, and Sentry children differing only in Port, the result is {Sentry, Split}.
        if (obj == TAG_GLOBAL) {
            hashSet.addAll(getTunnelTags());
            for (Object t : vpnConfiguration.getTunnelTags()) {
                if (hashSet.contains(t)) {
                    hashSet.remove(t);
                    VpnConfiguration ownTaggedConfiguration = getTaggedConfiguration(t);
                    MiLog.v(TAG, "addAll " + t);
                    // If either side has no stored child for a shared key, that tag is dropped
                    // from the result rather than reported.
                    if (!(ownTaggedConfiguration == null || (taggedConfiguration = vpnConfiguration.getTaggedConfiguration(t)) == null)) {
                        hashSet.addAll(ownTaggedConfiguration.compareTo(taggedConfiguration, t));
                    }
                } else {
                    hashSet.add(t);
                }
            }
        }
        return hashSet;
    }

    /**
     * Returns the value set by this thread only. Other threads, including ones that share this
     * object, see their own value or null.
     */
    public String getAlias() {
        return this.alias.get();
    }

    public void setAlias(String str) {
        this.alias.set(str);
    }

    public Boolean getUIToast() {
        return this.UIToast;
    }

    public void setUIToast(Boolean bool) {
        this.UIToast = bool;
    }

    public String getInstallVersion() {
        return this.installVersion;
    }

    public void setInstallVersion(String str) {
        this.installVersion = str;
    }

    public Boolean getAllowCapture() {
        return this.AllowCapture;
    }

    public void setAllowCapture(Boolean bool) {
        this.AllowCapture = bool;
    }

    public Boolean isAnalyticsEnabled() {
        return this.AnalyticsEnabled;
    }

    public void setAnalytics(Boolean bool) {
        this.AnalyticsEnabled = bool;
    }

    public Integer getAnalyticsReportMinutes() {
        return this.AnalyticsReportMinutes;
    }

    public void setAnalyticsReportMinutes(Integer num) {
        this.AnalyticsReportMinutes = num;
    }

    public Boolean getRetryOnDemand() {
        return this.RetryOnDemand;
    }

    public void setRetryOnDemand(Boolean bool) {
        this.RetryOnDemand = bool;
    }

    public ArrayList<String> getSplitDomainsList() {
        return this.SplitDomainsList;
    }

    public String getSplitDomainsListAsString() {
        return list2String(this.SplitDomainsList);
    }

    public void setSplitDomainsList(ArrayList<String> arrayList) {
        this.SplitDomainsList = arrayList;
    }

    public ArrayList<Range<Integer>> getSplitUdpPortList() {
        return this.SplitUdpPortList;
    }

    public String getSplitUdpPortListAsString() {
        return list2String(this.SplitUdpPortList);
    }

    public void setSplitUdpPortList(ArrayList<Range<Integer>> arrayList) {
        this.SplitUdpPortList = arrayList;
    }

    /**
     * Returns the bare debug option, one without "=", which is stored under DO_DEVDNS.
     */
    public String getSplitDNSDeviceIP() {
        return getInternalDebugOption(DO_DEVDNS);
    }

    /**
     * Replaces the whole InternalDebugOptions string with the argument. A bare value such as an
     * address is then parsed into DO_DEVDNS, and any earlier map entries remain unless
     * overwritten.
     */
    public void setSplitDNSDeviceIP(String str) {
        setInternalDebugOptions(str);
    }

    public void setInternalDebugOptions(String str) {
        this.InternalDebugOptions = str;
        if (str != null) {
            for (String option : str.split(";")) {
                if (option.contains("=")) {
                    String[] split = option.split("=");
                    if (split.length > 1) {
                        this.InternalDebugOptionMap.put(split[0], split[1]);
                    }
                } else {
                    this.InternalDebugOptionMap.put(DO_DEVDNS, option);
                }
            }
            return;
        }
        this.InternalDebugOptionMap.clear();
    }

    public String getInternalDebugOption(String str) {
        // Parses lazily. If the map is empty but the raw string is set, it re-parses before the
        // lookup. A missing key returns null.
        if (this.InternalDebugOptionMap.isEmpty() && !StringUtils.isEmpty(this.InternalDebugOptions)) {
            setInternalDebugOptions(this.InternalDebugOptions);
        }
        return this.InternalDebugOptionMap.get(str);
    }

    public String getInternalDebugOptions() {
        return this.InternalDebugOptions;
    }

    public int validateProfile() {
        return 0;
    }

    public String getParsingError() {
        // An empty string means either that nothing was appended or that resetParsingError was
        // never called.
        StringBuilder sb = this.parsingErrorSB;
        return sb == null ? "" : sb.toString();
    }

    /**
     * This must run before any appendParsingError call, because appends made before it are
     * dropped. The flag is cleared here but is set only through setParsingError, not by appending
     * text.
     */
    public void resetParsingError() {
        this.parsingErrorSB = new StringBuilder();
        this.parsingError = Boolean.FALSE;
    }

    public void appendParsingError(String str) {
        StringBuilder sb = this.parsingErrorSB;
        if (sb == null) {
            MiLog.w(TAG, "parsing error was not reset");
        } else {
            sb.append(str);
        }
    }

    public Boolean isParsingError() {
        return this.parsingError;
    }

    public void setParsingError(Boolean bool) {
        this.parsingError = bool;
    }

    public boolean isEmpty() {
        return this.isEmpty.booleanValue();
    }

    public void setEmpty(boolean z) {
        this.isEmpty = Boolean.valueOf(z);
    }

    public boolean isDeleted() {
        return this.isDeleted.booleanValue();
    }

    public void setDeleted(boolean z) {
        this.isDeleted = Boolean.valueOf(z);
    }

    public Integer getTcpKeepIdleSec() {
        return this.TcpKeepIdleSec;
    }

    public void setTcpKeepIdleSec(Integer num) {
        this.TcpKeepIdleSec = num;
    }

    public Integer getTcpKeepCount() {
        // A zero TCP keep-idle time forces this to 0, so the stored count applies only when idle
        // is nonzero. For example, idle 0 with count 20 returns 0, while idle 30 with count 20
        // returns 20.
        return this.TcpKeepIdleSec.intValue() == 0 ? 0 : this.TcpKeepCount;
    }

    public void setTcpKeepCount(Integer num) {
        this.TcpKeepCount = num;
    }

    public Integer getTcpKeepIntervalSec() {
        // This follows the same rule as getTcpKeepCount. With a zero keep-idle time the interval
        // reads 0, whatever was stored.
        return this.TcpKeepIdleSec.intValue() == 0 ? 0 : this.TcpKeepIntervalSec;
    }

    public void setTcpKeepIntervalSec(Integer num) {
        this.TcpKeepIntervalSec = num;
    }

    public Integer getDefaultMaxLogSize() {
        return this.DefaultMaxLogSize;
    }

    public Integer getAtpProbeIdleSec() {
        return this.AtpProbeIdleSec;
    }

    public void setAtpProbeIdleSec(Integer num) {
        this.AtpProbeIdleSec = num;
    }

    public Integer getAtpProbeCount() {
        // A zero probe idle time reports a probe count of 0. With the defaults (idle 60, count 5)
        // this returns 5.
        return this.AtpProbeIdleSec.intValue() == 0 ? 0 : this.AtpProbeCount;
    }

    public void setAtpProbeCount(Integer num) {
        this.AtpProbeCount = num;
    }

    public Integer getAtpProbeIntervalSec() {
        // A zero probe idle time also reports an interval of 0. Otherwise this returns the stored
        // value, 1 after reset.
        return this.AtpProbeIdleSec.intValue() == 0 ? 0 : this.AtpProbeIntervalSec;
    }

    public void setAtpProbeIntervalSec(Integer num) {
        this.AtpProbeIntervalSec = num;
    }

    public Integer getAtpProbeIdleLimitReconnect() {
        return this.AtpProbeIdleLimit;
    }

    public void setAtpProbeIdleLimitReconnect(Integer num) {
        this.AtpProbeIdleLimit = num;
    }

    public void setDefaultMaxLogSize(Integer num) {
        this.DefaultMaxLogSize = num;
    }

    public Integer getDefaultMaxNumLogs() {
        return this.DefaultMaxNumLogs;
    }

    public void setDefaultMaxNumLogs(Integer num) {
        this.DefaultMaxNumLogs = num;
    }

    public Integer getDefaultMaxPcapSize() {
        return this.DefaultMaxPcapSize;
    }

    public void setDefaultMaxPcapSize(Integer num) {
        this.DefaultMaxPcapSize = num;
    }

    public Integer getDefaultMaxNumPcaps() {
        return this.DefaultMaxNumPcaps;
    }

    public void setDefaultMaxNumPcaps(Integer num) {
        this.DefaultMaxNumPcaps = num;
    }

    /**
     * Returns the live key set of TaggedConfig. It holds the stored category keys and reflects
     * later puts and removals.
     */
    public Collection<? extends Object> getTunnelTags() {
        return this.TaggedConfig.keySet();
    }

    public VpnConfiguration getTaggedConfiguration(Object obj) {
        // The argument must be a VpnTag, or the cast throws. The lookup uses its category, and the
        // result is null when no child is stored.
        return this.TaggedConfig.get(((VpnTag) obj).category());
    }

    public void removeTaggedConfiguration(Object obj) {
        this.TaggedConfig.remove(((VpnTag) obj).category());
    }

    /**
     * Stores the child under the tag's category, replacing any earlier child. Unless the tag is
     * the TAG_ACCESS instance itself, the child's IPRoutes minus its ExcludedRoutes are also
     * appended to this profile's AddedRoutesList. Routes added for an earlier child stay in that
     * list after it is replaced or removed, and the child's IPRoutes must not be null.
     */
    public void setTaggedConfiguration(Object obj, VpnConfiguration vpnConfiguration) {
        VpnTag category = ((VpnTag) obj).category();
        this.TaggedConfig.put(category, vpnConfiguration);
        if (obj != TAG_ACCESS) {
            this.AddedRoutesList.addAll(calcAllowedIPRoutes(vpnConfiguration.IPRoutes, vpnConfiguration.ExcludedRoutes));
        }
    }

    public Collection<VpnRoute> getTaggedIPRoutes(Object obj) {
        // Every getTagged* getter follows this pattern. It uses the child stored for the tag if
        // there is one, and otherwise this profile's own value.
        VpnConfiguration taggedConfiguration = getTaggedConfiguration(obj);
        return taggedConfiguration != null ? taggedConfiguration.getIPRoutes() : getIPRoutes();
    }

    public String getTaggedServer(Object obj) {
        VpnConfiguration taggedConfiguration = getTaggedConfiguration(obj);
        return taggedConfiguration != null ? taggedConfiguration.getServer() : getServer();
    }

    public Integer getTaggedPort(Object obj) {
        VpnConfiguration taggedConfiguration = getTaggedConfiguration(obj);
        return taggedConfiguration != null ? taggedConfiguration.getPort() : getPort();
    }

    public String getTaggedService(Object obj) {
        VpnConfiguration taggedConfiguration = getTaggedConfiguration(obj);
        return taggedConfiguration != null ? taggedConfiguration.getService() : getService();
    }

    public byte[] getTaggedDecodedServerCertificate(Object obj) {
        VpnConfiguration taggedConfiguration = getTaggedConfiguration(obj);
        return taggedConfiguration != null ? taggedConfiguration.getDecodedServerCertificate() : getDecodedServerCertificate();
    }

    public byte[] getTaggedDecodedServerPublicKey(Object obj) {
        VpnConfiguration taggedConfiguration = getTaggedConfiguration(obj);
        return taggedConfiguration != null ? taggedConfiguration.getDecodedServerPublicKey() : getDecodedServerPublicKey();
    }

    public Boolean isTaggedDisablePinning(Object obj) {
        VpnConfiguration taggedConfiguration = getTaggedConfiguration(obj);
        return taggedConfiguration != null ? taggedConfiguration.isDisablePinning() : isDisablePinning();
    }

    public Boolean getTaggedRetryOnDemand(Object obj) {
        // The tun-interface tag always reports FALSE without looking up a child.
        if (obj == TAG_OS_TUN) {
            return Boolean.FALSE;
        }
        VpnConfiguration taggedConfiguration = getTaggedConfiguration(obj);
        return taggedConfiguration != null ? taggedConfiguration.getRetryOnDemand() : getRetryOnDemand();
    }

    public Boolean getTaggedAllowPerAppTunnel(Object obj) {
        // As with retry-on-demand, TAG_OS_TUN never allows per-app tunnelling. Other tags take the
        // child's combined field and debug-option answer, or this profile's.
        if (obj == TAG_OS_TUN) {
            return Boolean.FALSE;
        }
        VpnConfiguration taggedConfiguration = getTaggedConfiguration(obj);
        return taggedConfiguration != null ? taggedConfiguration.getAllowPerAppTunnel() : getAllowPerAppTunnel();
    }

    public Integer getTaggedTcpIdleTmoMs(Object obj) {
        VpnConfiguration taggedConfiguration = getTaggedConfiguration(obj);
        return taggedConfiguration != null ? taggedConfiguration.getTcpIdleTmoMs() : getTcpIdleTmoMs();
    }

    public Integer getTaggedTcpKeepIdleSec(Object obj) {
        VpnConfiguration taggedConfiguration = getTaggedConfiguration(obj);
        return taggedConfiguration != null ? taggedConfiguration.getTcpKeepIdleSec() : getTcpKeepIdleSec();
    }

    public Integer getTaggedTcpKeepCount(Object obj) {
        VpnConfiguration taggedConfiguration = getTaggedConfiguration(obj);
        return taggedConfiguration != null ? taggedConfiguration.getTcpKeepCount() : getTcpKeepCount();
    }

    public Integer getTaggedTcpKeepIntervalSec(Object obj) {
        VpnConfiguration taggedConfiguration = getTaggedConfiguration(obj);
        return taggedConfiguration != null ? taggedConfiguration.getTcpKeepIntervalSec() : getTcpKeepIntervalSec();
    }

    public Integer getTaggedAtpProbeIdleSec(Object obj) {
        VpnConfiguration taggedConfiguration = getTaggedConfiguration(obj);
        return taggedConfiguration != null ? taggedConfiguration.getAtpProbeIdleSec() : getAtpProbeIdleSec();
    }

    public Integer getTaggedAtpProbeCount(Object obj) {
        VpnConfiguration taggedConfiguration = getTaggedConfiguration(obj);
        return taggedConfiguration != null ? taggedConfiguration.getAtpProbeCount() : getAtpProbeCount();
    }

    public Integer getTaggedAtpProbeIntervalSec(Object obj) {
        VpnConfiguration taggedConfiguration = getTaggedConfiguration(obj);
        return taggedConfiguration != null ? taggedConfiguration.getAtpProbeIntervalSec() : getAtpProbeIntervalSec();
    }

    public Integer getTaggedAtpProbeIdleLimitReconnect(Object obj) {
        VpnConfiguration taggedConfiguration = getTaggedConfiguration(obj);
        return taggedConfiguration != null ? taggedConfiguration.getAtpProbeIdleLimitReconnect() : getAtpProbeIdleLimitReconnect();
    }

    public String getTaggedTunIP(Object obj) {
        VpnConfiguration taggedConfiguration = getTaggedConfiguration(obj);
        return taggedConfiguration != null ? taggedConfiguration.getTunIP() : getTunIP();
    }

    public String getTaggedAuthFQDN(Object obj) {
        VpnConfiguration taggedConfiguration = getTaggedConfiguration(obj);
        // Unlike the other tagged getters, this returns an empty string, not the top-level
        // AuthFQDN, when no child exists for the tag.
        return taggedConfiguration != null ? taggedConfiguration.getAuthFQDN() : "";
    }

    public ArrayList<Integer> getTaggedAllowedIPProtocols(Object obj) {
        VpnConfiguration taggedConfiguration = getTaggedConfiguration(obj);
        return taggedConfiguration != null ? taggedConfiguration.getAllowedIPProtocols() : getAllowedIPProtocols();
    }

    public boolean isNoSentry() {
        // Calls booleanValue directly, so a null set through reflection or deserialization would
        // throw here. reset and the setter always store a non-null value.
        return this.NoSentry.booleanValue();
    }

    public void setNoSentry(boolean z) {
        this.NoSentry = Boolean.valueOf(z);
    }

    public String getEMMDeviceOwner() {
        return this.EMMDeviceOwner;
    }

    public void setEMMDeviceOwner(String str) {
        this.EMMDeviceOwner = str;
    }

    public Boolean getAccessTunnelAppendDeviceIdToTenant() {
        return this.AccessTunnelAppendDeviceIdToTenant;
    }

    public void setAccessTunnelAppendDeviceIdToTenant(Boolean bool) {
        this.AccessTunnelAppendDeviceIdToTenant = bool;
    }
}
