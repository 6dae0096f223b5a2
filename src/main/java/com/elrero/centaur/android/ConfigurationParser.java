/*
 * Turns a managed-configuration Bundle into a VpnConfiguration and converts such settings between
 * JSON and Bundle form. parseConfiguration(ctx, bundle) starts a global parse. parseEntries walks
 * the confKeys table and uses GSField to reach the matching member of VpnConfiguration by
 * reflection. Each text value is converted to the member's type, and parse errors and a debug hint
 * are collected. The global parse then adds an MTD sub-configuration, applies certificate pinning
 * and builds access and sentry sub-configurations by cloning and parsing again. The result is
 * published through the static AppConfigManager tunnel mode, which every parse call resets first.
 */
package com.elrero.centaur.android;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.elrero.common.MiLog;
import com.elrero.common.utils.StringUtils;
import com.elrero.common.utils.UtilHelper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.lang3.Range;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The base getConfiguration only throws, so a usable configuration comes from
 * parseConfiguration(ctx, bundle) or from an override of getConfiguration.
 */
public class ConfigurationParser {
	protected static final String TAG = "ConfigurationParser";

	/**
	 * Boolean strings are upper-cased and trimmed before they are compared with these, so "true"
	 * and " False " are accepted. Any other text falls back to the entry's default.
	 */
	private static final String TRUE_VAL = "TRUE";
	private static final String FALSE_VAL = "FALSE";

	/**
	 * Every table entry carries one of these values, but parseEntries never reads it. Along with
	 * displayLabel and showForZero, it only describes how an entry is presented.
	 */
	protected enum CfgShow {
		NOT_SHOW, SHOW_FOR_TAG, SHOW_FOR_DIFF, SHOW_IN_GLOBAL, SHOW_FOR_MTD
	}

	/**
	 * One row of confKeys. key is matched case-insensitively against a VpnConfiguration field or
	 * getter/setter pair. defaultValue must have the runtime type the parser casts it to: String
	 * for String and list members, Integer for Integer and Boolean for Boolean. Otherwise a
	 * ClassCastException is recorded as a parsing error for that key.
	 */
	protected static class CfgEntry {
		public String key;
		public String displayLabel;
		public Object defaultValue;
		public CfgShow showInView;
		/**
		 * Every constructor sets this to "-"; only the four-argument overload that takes a String
		 * replaces it.
		 */
		public String showForZero = "-";
		/**
		 * In parseEntries this only affects String members, whose value is logged as "<hidden>" in
		 * the hint, as for MTDLicense.
		 */
		public boolean hideValue = false;

		/**
		 * The label equals the key, and the entry is marked SHOW_IN_GLOBAL.
		 */
		public CfgEntry(String name, Object defaultVal) {
			this.key = name;
			this.displayLabel = name;
			this.defaultValue = defaultVal;
			this.showInView = CfgShow.SHOW_IN_GLOBAL;
			this.showForZero = "-";
		}

		public CfgEntry(String name, Object defaultVal, CfgShow showInView) {
			this.key = name;
			this.displayLabel = name;
			this.defaultValue = defaultVal;
			this.showInView = showInView;
			this.showForZero = "-";
		}

		/**
		 * This is the only overload that gives a label different from the key and sets hideValue.
		 */
		public CfgEntry(String name, Object defaultVal, CfgShow showInView, String displayLabel, boolean hideValue) {
			this.key = name;
			this.displayLabel = displayLabel;
			this.defaultValue = defaultVal;
			this.showInView = showInView;
			this.showForZero = "-";
			this.hideValue = hideValue;
		}

		public CfgEntry(String name, Object defaultVal, CfgShow showInView, String showForZero) {
			this.key = name;
			this.displayLabel = name;
			this.defaultValue = defaultVal;
			this.showInView = showInView;
			this.showForZero = showForZero;
		}

	}

	/**
	 * The value under this key is an array of Bundles, and each one is parsed into its own tagged
	 * sentry configuration.
	 */
	protected static final String SENTRY_SERVERS = "sentryServers";
	/**
	 * json2Bundle keeps this value as a raw JSON string. The global parse later turns it into the
	 * TAG_ACCESS configuration.
	 */
	protected static final String ACCESS_COMMON = "accessCommon";
	/**
	 * This is a raw JSON string that is parsed on top of the accessCommon result, so its keys
	 * override the common ones.
	 */
	protected static final String ACCESS_PLATFORM = "accessPlatform";

	// pre-defined mapping key-value for Bundle
	protected static CfgEntry[] confKeys = { new CfgEntry("Server", null, CfgShow.NOT_SHOW),
			new CfgEntry("AllowedAppList", "", CfgShow.SHOW_FOR_TAG),
			new CfgEntry("DisallowedAppList", "", CfgShow.SHOW_FOR_TAG),
			new CfgEntry("AllowBypass", false, CfgShow.SHOW_IN_GLOBAL),
			new CfgEntry("AddedRoutesList", null, CfgShow.SHOW_FOR_TAG),
			new CfgEntry("DNSResolverIPList", "", CfgShow.SHOW_FOR_TAG, "<Server provided IPs>"),
			new CfgEntry("SplitDomainsList", null, CfgShow.SHOW_FOR_TAG, "<all DNS requests through VPN>"),
			new CfgEntry("SearchDomainList", "", CfgShow.SHOW_FOR_TAG),
			new CfgEntry("SentryService", "<IP_ANY>", CfgShow.NOT_SHOW),
			new CfgEntry("SentryPort", VpnConfiguration.DEFAULT_PORT, CfgShow.NOT_SHOW),
			new CfgEntry("Service", "<IP_ANY>", CfgShow.SHOW_FOR_TAG),
			new CfgEntry("Port", VpnConfiguration.DEFAULT_PORT, CfgShow.SHOW_FOR_TAG),
			new CfgEntry("AuthFQDN", null, CfgShow.SHOW_FOR_TAG),
			new CfgEntry("DeviceUUID", null, CfgShow.SHOW_IN_GLOBAL),
			new CfgEntry("ConfigUUID", null, CfgShow.SHOW_IN_GLOBAL),
			new CfgEntry("AuthName", null, CfgShow.SHOW_IN_GLOBAL),
			new CfgEntry("ClientCertAlias", null, CfgShow.SHOW_FOR_TAG),
			new CfgEntry("ServerCertificateCN", null, CfgShow.SHOW_FOR_TAG, "<not provided>"),
			new CfgEntry("ServerCertificateIssuerCN", null, CfgShow.SHOW_FOR_TAG, "<not provided>"),
			new CfgEntry("SentryCertificate", null, CfgShow.NOT_SHOW),
			new CfgEntry("ServerCertificate", null, CfgShow.NOT_SHOW),
			new CfgEntry("DisablePinning", false, CfgShow.SHOW_FOR_TAG),
			new CfgEntry("EnableUserControl", true, CfgShow.SHOW_IN_GLOBAL),
			new CfgEntry("HideUserControl", false, CfgShow.NOT_SHOW),
			new CfgEntry("UINotificationLevel", 0, CfgShow.NOT_SHOW),
			new CfgEntry("DebugLog", 0, CfgShow.NOT_SHOW),
			new CfgEntry("TrafficVerboseLog", "OFF", CfgShow.NOT_SHOW),
			new CfgEntry("AllowCapture", false, CfgShow.SHOW_IN_GLOBAL),
			new CfgEntry("TcpIdleTmoMs", VpnConfiguration.DEFAULT_SENTRY_IDLE_TIMEOUT_MSEC, CfgShow.SHOW_FOR_DIFF),
			new CfgEntry("MTU", VpnConfiguration.DEFAULT_MTU, CfgShow.SHOW_IN_GLOBAL),
			new CfgEntry("DebugInfoRecipient", null, CfgShow.SHOW_IN_GLOBAL),
			new CfgEntry("quickRetryMaxAttempts", VpnConfiguration.DEFAULT_QUICKRETRYMAXATTEMPTS, CfgShow.SHOW_IN_GLOBAL),
			new CfgEntry("quickRetryIntervalSec", VpnConfiguration.DEFAULT_QUICKRETRYINTERVALSEC, CfgShow.SHOW_IN_GLOBAL),
			new CfgEntry("slowRetryIntervalSec", VpnConfiguration.DEFAULT_SLOWRETRYINTERVALSEC, CfgShow.SHOW_IN_GLOBAL),
			new CfgEntry("appRunningCheckIntervalSec", VpnConfiguration.DEFAULT_APPRUNNINGCHECKINTERVALSEC, CfgShow.SHOW_IN_GLOBAL),
			new CfgEntry("SplitDNSDeviceIP", null, CfgShow.SHOW_FOR_TAG),
			new CfgEntry("TcpKeepIdleSec", VpnConfiguration.DEFAULT_TCP_KEEPIDLE, CfgShow.SHOW_FOR_DIFF, "<disabled>"),
			new CfgEntry("TcpKeepCount", VpnConfiguration.DEFAULT_TCP_KEEPCNT, CfgShow.SHOW_FOR_DIFF, "<disabled>"),
			new CfgEntry("TcpKeepIntervalSec", VpnConfiguration.DEFAULT_TCP_KEEPINTVL, CfgShow.SHOW_FOR_DIFF, "<disabled>"),
			new CfgEntry("DefaultMaxLogSize", MiLog.KMI_LOG_DEFAULT_MAX_LOG_SIZE, CfgShow.SHOW_IN_GLOBAL),
			new CfgEntry("DefaultMaxNumLogs", MiLog.KMI_LOG_DEFAULT_MAX_NUM_LOGS, CfgShow.SHOW_IN_GLOBAL),
			new CfgEntry("DefaultMaxPcapSize", MiLog.KMI_LOG_DEFAULT_MAX_PCAP_SIZE, CfgShow.SHOW_IN_GLOBAL),
			new CfgEntry("DefaultMaxNumPcaps", MiLog.KMI_LOG_DEFAULT_MAX_NUM_PCAPS, CfgShow.SHOW_IN_GLOBAL),
			new CfgEntry("ServerCertificateOverride", null, CfgShow.NOT_SHOW),
			new CfgEntry("TunIP", null, CfgShow.SHOW_FOR_DIFF, "<not provided>"),
			new CfgEntry("IPRoutes", null, CfgShow.SHOW_FOR_TAG),
			new CfgEntry("RetryOnDemand", false, CfgShow.SHOW_FOR_DIFF),
			new CfgEntry("AllowedIPProtocols", null, CfgShow.SHOW_FOR_TAG),
			new CfgEntry("InternalDebugOptions", null, CfgShow.SHOW_FOR_DIFF),
			new CfgEntry("ExcludeTethering", false, CfgShow.SHOW_IN_GLOBAL),
			new CfgEntry("EMMDeviceOwner", null, CfgShow.NOT_SHOW),
			new CfgEntry("AnalyticsEnabled", VpnConfiguration.KMI_LOG_DEFAULT_ANLT_ENABLE, CfgShow.SHOW_IN_GLOBAL),
			new CfgEntry("AnalyticsReportMinutes", VpnConfiguration.KMI_LOG_DEFAULT_ANLT_MINUTES, CfgShow.NOT_SHOW),
			new CfgEntry("AtpProbeIdleSec", VpnConfiguration.DEFAULT_ATP_PROBEIDLE, CfgShow.SHOW_FOR_DIFF, "<disabled>"),
			new CfgEntry("AtpProbeCount", VpnConfiguration.DEFAULT_ATP_PROBECNT, CfgShow.SHOW_FOR_DIFF, "<disabled>"),
			new CfgEntry("AtpProbeIntervalSec", VpnConfiguration.DEFAULT_ATP_PROBEINTVL, CfgShow.SHOW_FOR_DIFF, "<disabled>"),
			new CfgEntry("AtpProbeIdleLimit", VpnConfiguration.DEFAULT_ATP_RECONNECT, CfgShow.SHOW_FOR_DIFF, "<disabled>"),
			new CfgEntry("SaveAfwConfiguration", false, CfgShow.SHOW_IN_GLOBAL),
			new CfgEntry("AutoBackgroundLaunch", false, CfgShow.SHOW_IN_GLOBAL),
			new CfgEntry("SplitUdpPortList", null, CfgShow.SHOW_FOR_TAG, "<all UDP traffic through VPN>"),
			new CfgEntry("UdpIdleTmoMs", VpnConfiguration.DEFAULT_SPLIT_IDLE_TIMEOUT_MSEC, CfgShow.SHOW_IN_GLOBAL),
			new CfgEntry("AllowPerAppTunnel", false, CfgShow.SHOW_FOR_TAG),
			new CfgEntry("ClientCertsNumInChain", 1, CfgShow.SHOW_IN_GLOBAL),
			new CfgEntry("ProxyUri", null, CfgShow.SHOW_FOR_TAG),
			new CfgEntry("AccessTunnelAppendDeviceIdToTenant", false, CfgShow.SHOW_IN_GLOBAL),
			new CfgEntry("NoSentry", false, CfgShow.NOT_SHOW),
			new CfgEntry("MTDLicense", null, CfgShow.SHOW_FOR_MTD, "MTD License", true),
			new CfgEntry("MTDDeviceUUID", null, CfgShow.NOT_SHOW, "MTD Device ID", true), // excluded from show, but added later. See addMTDConfig()
			new CfgEntry("EnableAntiPhishing", false, CfgShow.SHOW_FOR_MTD, "Anti-Phishing Enabled", false),
			new CfgEntry("SDKVersion", null, CfgShow.SHOW_FOR_MTD, "SDK Version", false),
			new CfgEntry("CustomerName", null, CfgShow.SHOW_FOR_MTD, "Configuration Group", false),
			new CfgEntry("PrivacyPolicyDate", null, CfgShow.SHOW_FOR_MTD, "Privacy Policy Date", false),
			new CfgEntry("PhishingDBDate", null, CfgShow.SHOW_FOR_MTD, "Phishing DB Date", false),
			new CfgEntry("PhishingDBRevisionNumber", null, CfgShow.SHOW_FOR_MTD, "Phishing DB Revision", false),
			new CfgEntry("PhishingClassifierDownloadDate", null, CfgShow.SHOW_FOR_MTD,
				"Phishing Classifier Downloaded", false),
			new CfgEntry("PhishingClassifierEnabled", false, CfgShow.SHOW_FOR_MTD, "Phishing Classifier Enabled",
				false),
			new CfgEntry("PhishingThreshold", 0, CfgShow.SHOW_FOR_MTD, "Phishing Threshold", false),
			new CfgEntry("MTDSize", null, CfgShow.SHOW_FOR_MTD, "Local data size", false), };

	/**
	 * Within this class only reset() writes these three fields. It clears both messages and sets
	 * the status back to PV_UNKNOWN.
	 */
	protected String mValidationErrorMsg = "";
	protected String mValidationWarningMsg = "";
  protected Constants.ValidationStatusCode validationStatusCode;

	// public to provide information what is exactly wrong with configuration
	public static class ConfigurationException extends Exception {
    public final Constants.ValidationStatusCode validationStatusCode;
    public final String validationErrorMsg;

    /**
     * No message is passed to Exception, so getMessage() returns null. Readers must use
     * validationErrorMsg and validationStatusCode instead.
     */
    public ConfigurationException(Constants.ValidationStatusCode validationStatusCode, String validationErrorMsg) {
      this.validationStatusCode = validationStatusCode;
      this.validationErrorMsg = validationErrorMsg;
    }
  }

	// Centralize a place to provide all field access (get/set/field/type).
	// Private fields cannot be referenced directly. Need to provide either
	// public getter or access private fields by reflection.
	public static class GSField {
		/**
		 * This is the length of the "get"/"set" prefix that accessor names lose, so "getMTU"
		 * yields "MTU".
		 */
		static final int PREF_LEN = 3;
		/**
		 * A GSField wraps either a field or a getter/setter pair. When a field is present it takes
		 * precedence in every accessor below.
		 */
		private Field field;
		private Method getter;
		private Method setter;

		// GSField only do field-name manipulation inside this class,
		// for caller of this class, only use the name without "get/set"
		protected GSField(Field f) {
			field = f;
			if (f != null) {
				// setAccessible is done once here, so later get/set calls on private members do
				// not fail with IllegalAccessException.
				f.setAccessible(true);
			}
		}

		protected GSField(Method get, Method set) {
			getter = get;
			if (get != null) {
				get.setAccessible(true);
			}
			setter = set;
			if (set != null) {
				set.setAccessible(true);
			}
		}

		/**
		 * With neither a field nor a setter, the call does nothing and the value is silently
		 * dropped.
		 */
		public void set(Object instance, Object value) throws IllegalAccessException, IllegalArgumentException,
				InvocationTargetException {
			if (field != null) {
				field.set(instance, value);
			} else if (setter != null) {
				setter.invoke(instance, value);
			}
		}

		/**
		 * Returns null when nothing is wrapped, which looks the same as a member holding null.
		 */
		public Object get(Object instance) throws IllegalAccessException, IllegalArgumentException,
				InvocationTargetException {
			if (field != null) {
				return field.get(instance);
			} else if (getter != null) {
				return getter.invoke(instance);
			}
			return null;
		}

		/**
		 * The fallback order is field type, then getter return type, then the setter's first
		 * parameter type.
		 */
		public Class<?> getType() {
			if (field != null) {
				return field.getType();
			} else if (getter != null) {
				return getter.getReturnType();
			} else if (setter != null) {
				return setter.getParameterTypes()[0];
			}
			return null;
		}

		/**
		 * parseEntries uses this to read a list's element type; for example, ArrayList<VpnRoute>
		 * yields VpnRoute as the first type argument.
		 */
		public Type getGenericType() {
			if (field != null) {
				return field.getGenericType();
			} else if (getter != null) {
				return getter.getGenericReturnType();
			} else if (setter != null) {
				return setter.getGenericParameterTypes()[0];
			}
			return null;
		}

		/**
		 * Accessor names lose their three-letter prefix and field names are returned unchanged.
		 * parseEntries compares the result against certificate names with exact case, so the
		 * casing of the member name decides whether a certificate is decoded.
		 */
		public String getName() {
			if (field != null) {
				return field.getName();
			} else if (getter != null) {
				return getter.getName().substring(PREF_LEN);
			} else if (setter != null) {
				return setter.getName().substring(PREF_LEN);
			}
			return null;
		}

		/**
		 * The search looks only at members declared directly on clazz, as getDeclaredFields and
		 * getDeclaredMethods do, and name matching ignores case. A getter/setter pair is returned
		 * only when both halves exist. A lone getter or setter is ignored, and the search then
		 * falls back to fields or returns null.
		 */
		public static GSField find(Class<?> clazz, String name, boolean getSetFirst) {

			Field[] fields = clazz.getDeclaredFields();
			Method[] methods = clazz.getDeclaredMethods();

			// parseEntries passes false, so a same-named field beats a getter/setter pair.
			if (!getSetFirst) {
				for (Field f : fields) {
					if (f.getName().compareToIgnoreCase(name) == 0) {
						return new GSField(f);
					}
				}
			}

			Method set = null;
			Method get = null;
			for (Method m : methods) {
				String mname = m.getName();
				// Only the part after the first three characters is compared, so "getMtu" and
				// "setMTU" both match "mtu". Only names that start with "set" or "get" are then
				// kept.
				if (mname.substring(PREF_LEN).compareToIgnoreCase(name) == 0) {
					if (mname.startsWith("set")) {
						set = m;
					} else if (mname.startsWith("get")) {
						get = m;
					}
					// The search returns as soon as both halves are seen, so any later overloads
					// with the same name are never considered.
					if (set != null && get != null) {
						return new GSField(get, set);
					}
				}
			}

			if (getSetFirst) {
				for (Field f : fields) {
					if (f.getName().compareToIgnoreCase(name) == 0) {
						return new GSField(f);
					}
				}
			}

			// A null result makes parseEntries log that the key "uses default value" and leave the
			// member untouched.
			return null;
		}
	}

	public VpnConfiguration getConfiguration(Context ctx) throws ConfigurationException {
		
		// Always throws PV_ERR_INVALID in this class.
		throw new ConfigurationException(Constants.ValidationStatusCode.PV_ERR_INVALID, "not implemented");
	
	}

	protected void reset() {
		mValidationErrorMsg = "";
		mValidationWarningMsg = "";
		validationStatusCode = Constants.ValidationStatusCode.PV_UNKNOWN;
	}

	/**
	 * Uses a fresh configuration and the global tag, so every key missing from the bundle gets its
	 * table default rather than an inherited value.
	 */
	protected VpnConfiguration parseConfiguration(Context ctx, Bundle bundle) {
		VpnConfiguration configuration = new VpnConfiguration();
		return parseConfiguration(ctx, VpnConfiguration.TAG_GLOBAL, bundle, configuration);

	}

	/**
	 * Works in two steps. First the key's case is normalised to the table spelling, then legacy
	 * names are renamed; for example, "sentryport" becomes "SentryPort" and then "Port".
	 * "SendDeviceID" is not in the table, but the second step still maps it. Any other unknown key
	 * is returned unchanged.
	 */
	protected static String correctKeyName(String key) {
		for(CfgEntry e: confKeys) {
			if(e.key.equalsIgnoreCase(key)) {
				key = e.key;
			}
		}
		// map legacy key names to their current names
		if ("SentryService".equalsIgnoreCase(key)) {
			key = "Service";
		}
		if ("SentryPort".equalsIgnoreCase(key)) {
			key = "Port";
		}
		if ("SentryCertificate".equalsIgnoreCase(key)) {
			key = "ServerCertificate";
		}
		// After this rename, a SplitDNSDeviceIP value is parsed as the InternalDebugOptions entry.
		// That holds only for bundles built by json2Bundle or bundle2Json, since only those call
		// this method.
		if("SplitDNSDeviceIP".equalsIgnoreCase(key)) {
			key = "InternalDebugOptions";
		}
		if("SendDeviceID".equalsIgnoreCase(key)) {
			key = "AccessTunnelAppendDeviceIdToTenant";
		}
		return key;
	}

	/**
	 * Visits confKeys in table order and converts each bundle value to the member's type:
	 * semicolon-separated ArrayList, String, Integer or Boolean. Members of any other type are
	 * left alone. For the global tag a missing key receives its default. For other tags a missing
	 * key keeps the value cloned from the parent. Returns the decoded ServerCertificateOverride
	 * bytes, or null.
	 */
	private byte[] parseEntries(Context ctx, Object tag, Bundle extras, VpnConfiguration configuration) throws RuntimeException, InvocationTargetException {
		Class<?> clazz = configuration.getClass();
		StringBuilder hint = new StringBuilder();
		byte[] pinningCert = null;

		// The counter rises for every entry, including skipped ones, so the numbers in the hint
		// match table positions.
		int i = 0;
		for (CfgEntry entry : confKeys) {
			i++;
			Object val = null;
			Class<?> type;
			try {
				GSField f = GSField.find(clazz, entry.key, false);
				if (f != null) {
					// The raw value is captured before conversion so the outer catch can quote it
					// in the error text.
					val = extras.get(entry.key);
					type = f.getType();
					// The comparison is an exact class match, so a member declared as List or as
					// another ArrayList subtype does not take this branch.
					if (type == ArrayList.class) {
						String delim = ";";
						String prepared = extras.getString(entry.key);
						if (prepared == null) {
							// Tags are compared by identity, so only the TAG_GLOBAL constant
							// itself counts as global.
							if (tag == VpnConfiguration.TAG_GLOBAL) {
								if (entry.defaultValue != null) {
									prepared = (String) entry.defaultValue;
								} else {
									prepared = "";
								}
							} else {
								// For a non-global tag, a missing list keeps the list inherited
								// from the cloned parent.
								continue;
							}
						}
						prepared = prepared.trim();
						Class<?> typeArg;
						Type gtype = f.getGenericType();
						ParameterizedType ptype = (ParameterizedType) gtype;
						Type typeObj = ptype.getActualTypeArguments()[0];
						// A nested generic such as Range<Integer> is reduced to its raw class, so
						// the Range branch below can match it.
						if (typeObj instanceof ParameterizedType) {
							typeArg = (Class<?>) ((ParameterizedType) typeObj).getRawType();
						} else {
							typeArg = (Class<?>) typeObj;
						}
						// String.split drops trailing empty items, and blank items are skipped
						// below. So "a; ;b;" gives [a, b], and an empty string still replaces the
						// member with an empty list.
						String[] values = prepared.split(delim);
						try {
							if (typeArg == String.class) {
								// comma separated list value
								ArrayList<String> arr = new ArrayList<>();
								hint.append("\n   " + i + "." + entry.key + "=");
								for (String value : values) {
									value = value.trim();
									if (value.length() == 0) {
										continue;
									}
									arr.add(value);
									hint.append(" ").append(value);
								}
								f.set(configuration, arr);
							} else if (typeArg == Integer.class) {
								ArrayList<Integer> arr = new ArrayList<>();
								hint.append("\n   " + i + "." + entry.key + "=");
								for (String value : values) {
									value = value.trim();
									if (value.length() == 0) {
										continue;
									}
									// A malformed number throws NumberFormatException, a subclass
									// of IllegalArgumentException, which the inner catch handles.
									arr.add(Integer.valueOf(value));
									hint.append(" ").append(value);
								}
								f.set(configuration, arr);
							} else if (typeArg == VpnRoute.class) {
								ArrayList<VpnRoute> arr = new ArrayList<>();
								hint.append("\n   " + i + "." + entry.key + "=");
								for (String value : values) {
									value = value.trim();
									if (value.length() == 0) {
										continue;
									}
									arr.add(new VpnRoute(value));
									hint.append(" ").append(value);
								}
								f.set(configuration, arr);
							} else if (typeArg == InetAddress.class) {
								ArrayList<InetAddress> arr = new ArrayList<>();
								hint.append("\n   " + i + "." + entry.key + "=");
								for (String value : values) {
									value = value.trim();
									if (value.length() == 0) {
										continue;
									}
									// A literal IP is parsed without a lookup, but a host name is
									// resolved through DNS. Failure raises UnknownHostException,
									// which the inner catch handles.
									arr.add(InetAddress.getByName(value));
									hint.append(" ").append(value);
								}
								f.set(configuration, arr);
							} else if (typeArg == Range.class) {
								ArrayList<Range<Integer>> arr = new ArrayList<>();
								hint.append("\n   " + i + "." + entry.key + "=");
								for (String value : values) {
									value = value.trim();
									if (value.length() == 0) {
										continue;
									}
									Range<Integer> range;
									String[] vals = value.split("-");
									Integer bottom2;
									if (vals.length > 1) {
										bottom2 = Integer.valueOf(vals[0].trim());
										range = Range.between(bottom2, Integer.valueOf(vals[vals.length - 1].trim()));
									} else if (vals.length > 0) {
										range = Range.is(Integer.valueOf(vals[0].trim()));
									} else {
										continue;
									}
									arr.add(range);
									hint.append(" ").append(value);
								}
								f.set(configuration, arr);
							}
						} catch (IllegalArgumentException | UnknownHostException e) {
							// an unparsable list item invalidates the whole value
							hint.append("\n  " + entry.key + ":" + e.getMessage());
							configuration.appendParsingError("\n - Value of '" + entry.key + "' = '" + prepared
									+ "' is invalid");
							configuration.setParsingError(true);
							continue;
						}
					} else {
						type = f.getType();
						if (type == String.class) {
							String prepared = extras.getString(entry.key);
							if (prepared == null) {
								if (tag == VpnConfiguration.TAG_GLOBAL) {
									if (entry.defaultValue != null) {
										prepared = (String) entry.defaultValue;
									}
								} else {
									continue;
								}
							}
							// For the global tag, a missing key with a null default explicitly
							// sets the member to null.
							f.set(configuration, prepared);
							// Only these three members are treated as PEM certificates. The
							// BEGIN/END lines are stripped and the body is Base64-decoded. A
							// decode failure is an IllegalArgumentException, which the outer catch
							// records for this key.
							if (f.getName().contentEquals("SentryCertificate")
									|| f.getName().contentEquals("ServerCertificate")
									|| f.getName().contentEquals("ServerCertificateOverride")) {
								if (!StringUtils.isEmpty(prepared)) {
									prepared = prepared.replaceAll("-----BEGIN CERTIFICATE-----", "");
									prepared = prepared.replaceAll("-----END CERTIFICATE-----", "");
									byte[] decodedCert = Base64.decode(prepared, 0);
									if (f.getName().contentEquals("SentryCertificate")
											|| f.getName().contentEquals("ServerCertificate")) {
										// Sentry and server certificates go straight into the
										// configuration. The override certificate is returned
										// instead, and parseConfiguration applies it after all
										// entries so that it replaces these.
										configuration.setDecodedSentryCertificate(decodedCert);
									} else {
										pinningCert = decodedCert;
									}
									// hide certificate (to avoid loops)
									hint.append("\n   " + i + "." + entry.key + "= <provided>");
								} else {
									hint.append("\n   " + i + "." + entry.key + "= ");
								}
							} else {
								hint.append("\n   " + i + "." + entry.key + "="
										+ (entry.hideValue ? "<hidden>" : f.get(configuration)));
							}
						} else if (f.getType() == Integer.class) {
							val = extras.get(entry.key);
							if (val == null) {
								if (tag == VpnConfiguration.TAG_GLOBAL) {
									// A null default is stored as 0.
									f.set(configuration, entry.defaultValue != null ? (Integer) entry.defaultValue : 0);
									hint.append("\n   " + i + "." + entry.key + "=" + f.get(configuration));
								}
								continue;
							}
							Class<?> t = val.getClass();
							if (t == Integer.class) {
								f.set(configuration, val);
							} else {
								String prepared = (String) val;
								f.set(configuration, Integer.parseInt(prepared));
							}
							hint.append("\n   " + i + "." + entry.key + "=" + f.get(configuration));
						} else if (f.getType() == Boolean.class) {
							val = extras.get(entry.key);
							if (val != null || tag == VpnConfiguration.TAG_GLOBAL) {//if value is null, it will be saved for global tag.
								if (val instanceof String) {
									// accept 'boolean as string', such as
									// "false", "true", "TRUE", "FALSE"
									String valStr = extras.getString(entry.key);
									if (valStr == null) {
										f.set(configuration, entry.defaultValue);
									} else {
										valStr = valStr.toUpperCase().trim();
										boolean v;
										if (valStr.equals(TRUE_VAL)) {
											v = true;
										} else if (valStr.equals(FALSE_VAL)) {
											v = false;
										} else {
											MiLog.d(TAG, "incorrect defaultValue for " + entry.key + " : "
													+ valStr);
											// An unrecognised string such as "yes" falls back to
											// the entry's default.
											v = (Boolean) entry.defaultValue;
										}
										f.set(configuration, v);
									}
								} else if (val instanceof Boolean) {
									boolean dv = Boolean.valueOf((Boolean) entry.defaultValue);
									f.set(configuration, extras.getBoolean(entry.key, dv));
								} else {
									// This is reached when the global tag has no value, or when
									// the value is neither String nor Boolean. In both cases the
									// default is stored.
									f.set(configuration, (Boolean) entry.defaultValue);
								}
								hint.append("\n   " + i + "." + entry.key + "=" + f.get(configuration));
							}
						}
					}
				} else {
					// Without a matching member the entry is logged as using its default. The
					// member keeps whatever value the configuration already held.
					val = null;
					configuration
							.appendParsingError("\nkey '" + entry.key + "' uses default value.");
					hint.append("\nkey '" + entry.key + "' uses default value.");
					continue;
				}
			} catch (IllegalAccessException | RuntimeException e) {
				configuration.appendParsingError("\n Value of '" + entry.key + "' = '" + ((val == null) ? "" : val.toString())
						+ "' is invalid");
				configuration.setParsingError(true);
			}
		}

		// This runs after all entries, so NoSentry clears the server no matter where the two
		// appear in the table.
		if (configuration.isNoSentry()) {
			MiLog.d(TAG, "found 'NoSentry', fixed " + configuration.getServer());
			configuration.setServer(null);
		}
		MiLog.d(TAG, hint.toString());
		return pinningCert;
	}

	/**
	 * Only the device ID, license and anti-phishing flag are copied into the TAG_MTD
	 * configuration. Other MTD entries such as SDKVersion remain only on the main configuration.
	 */
	private void addMTDConfig(VpnConfiguration configuration){
		MiLog.d(TAG, "Adding MTD configuration");
		VpnConfiguration MTDConfig = new VpnConfiguration();
		MTDConfig.setMTDDeviceUUID(configuration.getMTDDeviceUUID());
		MTDConfig.setMTDLicense(configuration.getMTDLicense());
		MTDConfig.setEnableAntiPhishing(configuration.getEnableAntiPhishing());
		configuration.setTaggedConfiguration(VpnConfiguration.TAG_MTD, MTDConfig);
	}
	
	/**
	 * MTD counts as enabled only when the license and device ID are both non-empty and
	 * EnableAntiPhishing is true. Any one check failing returns false and logs which one failed.
	 */
	private boolean parseMTD(VpnConfiguration configuration) {
		if(configuration.getMTDLicense() == null || configuration.getMTDLicense().isEmpty()) {
			MiLog.d(TAG, "parseMTD: MTDLicense not present"); 
			return false;
		}
		if(configuration.getMTDDeviceUUID() == null || configuration.getMTDDeviceUUID().isEmpty()) {
			MiLog.d(TAG, "parseMTD: MTDDeviceUUID not present"); 
			return false;			
		}
		if(!configuration.getEnableAntiPhishing()) {
			MiLog.d(TAG, "parseMTD: EnableAntiPhishing is set to false"); 
			return false;
		}
		return true;
	}
	
	private void logConfig(Object tag, Bundle extras) {
		// Skipped unless the log level is at or below Log.DEBUG. For the listed secret keys only
		// the key name is printed, not the value.
		if (MiLog.getLogLevel() > Log.DEBUG) {
			return;
		}

		StringBuilder sb = new StringBuilder();
		sb.append(tag + " configuration Settings in raw format:");

		for (String key : extras.keySet()) {
			if (key.contentEquals("SentryCertificate") || key.contentEquals("ServerCertificate") || key.contentEquals("MTDLicense")) {
				sb.append("\n   " + key);
			} else {
				sb.append("\n   " + key + " : " + extras.get(key).toString());
			}
		}

		MiLog.d(TAG, sb.toString());
	}

	/**
	 * Both flags give TM_VPN_MTD, either alone gives its own mode, and neither gives TM_UNKNOWN.
	 */
	private void determineTunnelMode(boolean mtd, boolean vpn) {
		if(mtd && vpn) {
			AppConfigManager.setTunnelMode(AppConfigManager.TUNNELMODE.TM_VPN_MTD);
		} else if(mtd) {
			AppConfigManager.setTunnelMode(AppConfigManager.TUNNELMODE.TM_MTD);
		} else if(vpn) {
			AppConfigManager.setTunnelMode(AppConfigManager.TUNNELMODE.TM_VPN);
		} else {
			MiLog.i(TAG, "VPN or MTD are not enabled");
			AppConfigManager.setTunnelMode(AppConfigManager.TUNNELMODE.TM_UNKNOWN);
		}	
	}
	
	/**
	 * Nested calls for access and sentry bundles also reset AppConfigManager and set a tunnel
	 * mode. The outer global call runs determineTunnelMode last, so its hasMTD and hasVPN decide
	 * the final mode. Exceptions are caught and recorded, and the partly filled configuration is
	 * still returned.
	 */
	private VpnConfiguration parseConfiguration(Context ctx, Object tag, Bundle extras, VpnConfiguration configuration) {
		boolean hasVPN = false, hasMTD = false; //defaults
		StringBuilder hint = new StringBuilder();
		configuration.resetParsingError();
		AppConfigManager.reset();
		
		try{
			// An empty bundle marks the configuration deleted and returns early. The tunnel mode
			// is then left as reset and setEmpty(false) is not called.
			if (extras.size() == 0) {
				MiLog.i(TAG, "There are no " + tag + " configuration settings, current config is removed");
				configuration.setDeleted(true);
				return configuration;
			}
	
			hint.append("\nParsing '" + extras.size() + "' " + tag + " configuration settings:");
			byte[] pinningCert = null;
			logConfig(tag, extras);
			//parse all CfgEntry's
			pinningCert = parseEntries(ctx, tag, extras, configuration);
			boolean validMTD = parseMTD(configuration);
			if(validMTD) { 
				//"enabled" MTD config, add it as a tag
				addMTDConfig(configuration);
				hasMTD = true;
			}

			
			// A ServerCertificateOverride takes precedence. Without one, a global parse that has
			// no accessCommon asks AccessPinning to look up endpoints for the configured server.
			if (pinningCert != null) {
			    MiLog.d(TAG, "Pinning Certificate is provided by OverwriteCertificate");
                configuration.setDecodedSentryCertificate(pinningCert);
			} else if (tag == VpnConfiguration.TAG_GLOBAL && !extras.containsKey(ACCESS_COMMON)) {
			    new AccessPinning().findAccessEndpoints(ctx, configuration.getServer(), configuration);
			}
	
			if (tag == VpnConfiguration.TAG_GLOBAL) {
				ArrayList<VpnRoute> added = configuration.getAddedRoutesList();
	
				// newConf is the candidate single sentry configuration. With no AddedRoutesList it
				// gets VpnRoute.allNet; otherwise it gets the added routes, which are then cleared
				// from the main configuration.
				VpnConfiguration newConf = configuration.clone();
				Object val;
				if (added.isEmpty()) {
					newConf.getIPRoutes().add(VpnRoute.allNet);
				} else {
					newConf.getIPRoutes().addAll(added);
					configuration.getAddedRoutesList().clear();
				}
	
				// This clone is taken after the added routes were cleared, so the access and
				// sentry children start without them.
				VpnConfiguration baseGlobalConf = configuration.clone();
				VpnConfiguration accessConf = null;
	
				// The access bundle is parsed with TAG_ACCESS onto a global clone. Keys absent
				// from the access JSON therefore keep the global values, except server and auth
				// FQDN, which start empty.
				if (extras.containsKey(ACCESS_COMMON)) { 
					val = extras.getString(ACCESS_COMMON);
					if (!StringUtils.isEmpty((String) val)) {
						JSONObject json = new JSONObject((String) val);
	            Bundle bundle = ConfigurationParser.json2Bundle(json);
	
	            accessConf = baseGlobalConf.clone();
	            // access configuration starts without server and auth FQDN
	            accessConf.setServer(null);
	            accessConf.setAuthFQDN(null);
	            accessConf = parseConfiguration(ctx, VpnConfiguration.TAG_ACCESS, bundle, accessConf);
	
	            if (extras.containsKey(ACCESS_PLATFORM)) { 
	              val = extras.getString(ACCESS_PLATFORM);
	              if (!StringUtils.isEmpty((String) val)) {
	                json = new JSONObject((String) val);
	                bundle = ConfigurationParser.json2Bundle(json);
	                accessConf = parseConfiguration(ctx, VpnConfiguration.TAG_ACCESS, bundle, accessConf);
	              }
	            }
	            // Access routes are dropped when the IgnoreAccessRoutes debug option is present or
	            // an auth FQDN is set.
	            if (configuration.getInternalDebugOption("IgnoreAccessRoutes") != null ||
                    !StringUtils.isEmpty(accessConf.getAuthFQDN())) {
	              accessConf.getIPRoutes().clear();
	            }
	            // Without an auth FQDN, one is derived from the server by replacing its first
	            // label: a server "a.b.c" gives "access.b.c". A server without a dot leaves it
	            // empty.
	            if (StringUtils.isEmpty(accessConf.getAuthFQDN())) {
	              if (!StringUtils.isEmpty(accessConf.getServer())) {
	                String server = accessConf.getServer();

	                int pos = server.indexOf('.');
	                if (pos != -1) {
	                  accessConf.setAuthFQDN("access" + server.substring(pos));
	                }
	              }
	            }
	            configuration.setTaggedConfiguration(VpnConfiguration.TAG_ACCESS, accessConf);
	            hasVPN = true;
					}
				}
	
				{
					// Each array element is parsed from a fresh global clone and stored under tags
					// "<TAG_SENTRY>#0", "#1" and so on in array order. The single sentry candidate
					// is then dropped.
					if (extras.containsKey(SENTRY_SERVERS) ) {
						Bundle[] sentryBundles = (Bundle[])extras.getParcelableArray(SENTRY_SERVERS);
						for (int i = 0; i < sentryBundles.length; ++i) {
							String tagSen = VpnConfiguration.TAG_SENTRY + "#" + i;
                            
							VpnConfiguration sentryConf = baseGlobalConf.clone();
							sentryConf = parseConfiguration(ctx, tagSen, sentryBundles[i], sentryConf);
							configuration.setTaggedConfiguration(tagSen, sentryConf);
						}
						newConf = null;
					} else if (accessConf!= null && 
						(StringUtils.isEmpty(newConf.getServer()) || 
						UtilHelper.areEqual(accessConf.getServer(), newConf.getServer()))) {
						newConf = null;
					}
					
					// The single sentry configuration is registered only when its server,
					// SentryService and client certificate CN are all non-empty.
					if (newConf != null && newConf.getServer() != null && !newConf.getServer().isEmpty() &&
						newConf.getSentryService() != null && !newConf.getSentryService().isEmpty() &&
						newConf.getClientCertificateCN() != null && !newConf.getClientCertificateCN().isEmpty()) {
						configuration.setTaggedConfiguration(VpnConfiguration.TAG_SENTRY, newConf);
						hasVPN = true;
					}
				}
			}
			// update tunnel mode from MTD and VPN state
			determineTunnelMode(hasMTD, hasVPN);
		
			// Reached only on success. The error path below leaves the empty flag unchanged.
			configuration.setEmpty(false);
	
			return configuration;
		} catch (Exception e) {
			MiLog.e(TAG, e.getMessage()+e.toString());
			configuration.setParsingError(true);
			configuration.appendParsingError("\nconfiguration cannot be parsed");
		}
		// In this method hint holds only the "Parsing N settings" header; per-entry details were
		// already logged by parseEntries.
		if (configuration.isParsingError()) {
			MiLog.e(TAG, "Configuration parsing error:\n" + hint.toString());
		}
		
		return configuration;
	
	}

	/**
	 * Works recursively. A JSON object becomes a nested Bundle and an array becomes a Bundle[],
	 * where non-object elements come out as null. Other values are stored as strings under names
	 * normalised by correctKeyName, so Integer and Boolean members receive text. If two keys
	 * normalise to the same name, such as "SentryPort" and "Port", whichever is read later wins.
	 * Any failure becomes PV_ERR_JSON_FORMAT.
	 */
	public static Bundle json2Bundle(JSONObject json) throws ConfigurationException {
		if (json == null) {
			return null;
		}
		try {
			Bundle val = new Bundle();
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();

				// The access keys are matched regardless of case but stored under the exact
				// constant names, which parseConfiguration looks up.
				if (key.equalsIgnoreCase(ACCESS_COMMON)) {// add the AccessCommon as raw JSON string.
					MiLog.v(TAG, "'" + key + "' = " + "<access common>");
					val.putString(ACCESS_COMMON, json.optString(key));
					continue;
				}

				if (key.equalsIgnoreCase(ACCESS_PLATFORM)) {// add the AccessPlatform as raw JSON string.
					MiLog.v(TAG, "'" + key + "' = " + "<access platform>");
					val.putString(ACCESS_PLATFORM, json.optString(key));
					continue;
				}

				JSONObject obj = json.optJSONObject(key);
				if (obj != null) {
					MiLog.v(TAG, "'" + key + "' = " + "<json object>");
					val.putBundle(key, ConfigurationParser.json2Bundle(obj));
					continue;
				}

				JSONArray arr = json.optJSONArray(key);
				if (arr != null) {
					MiLog.v(TAG, "'" + key + "' = " + "<json array>");
					Bundle[] vals = new Bundle[arr.length()];
					for (int i = 0; i < arr.length(); ++i) {
						JSONObject child = arr.optJSONObject(i);
						vals[i] = ConfigurationParser.json2Bundle(child);
					}
					val.putParcelableArray(key, vals);
					continue;
				}

				String value = json.getString(key);
				MiLog.v(TAG, "'" + key + "' = '" + ("MTDLicense".equalsIgnoreCase(key) ? "<hidden>" : value) + "'");
				key = correctKeyName(key);
				val.putString(key, value);
			}
			return val;
		} catch (Exception e) {
			throw new ConfigurationException(Constants.ValidationStatusCode.PV_ERR_JSON_FORMAT, e.getMessage());
		}
	}

	/**
	 * Mirrors json2Bundle: nested Bundles become objects, Bundle arrays become JSON arrays, and
	 * scalar keys go through correctKeyName. putOpt skips null values, so keys mapped to null are
	 * absent from the result.
	 */
	public static JSONObject bundle2Json(Bundle val) throws ConfigurationException {
		if (val == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject();
			for (String key : val.keySet()) {
				Object object = val.get(key);

				if (key.equalsIgnoreCase(ACCESS_COMMON)) {// add the AccessCommon as raw JSON string.
					MiLog.v(TAG, "'" + key + "' = " + "<access common>");
					json.put(ACCESS_COMMON, val.getString(key));
					continue;
				}
				if (key.equalsIgnoreCase(ACCESS_PLATFORM)) {// add the AccessPlatform as raw JSON string.
					MiLog.v(TAG, "'" + key + "' = " + "<access platform>");
					json.put(ACCESS_PLATFORM, val.getString(key));
					continue;
				}

				if (object instanceof Bundle) {
					MiLog.v(TAG, "'" + key + "' = " + "<bundle>");
					json.put(key, ConfigurationParser.bundle2Json((Bundle) object));
				} else if (object instanceof Bundle[]) {
					MiLog.v(TAG, "'" + key + "' = " + "<bundle[]>");
					Bundle[] bundles = (Bundle[]) object;
					JSONArray arr = new JSONArray();
					for (Bundle bundle : bundles) {
						JSONObject child = ConfigurationParser.bundle2Json(bundle);
						arr.put(child);
					}
					json.put(key, arr);
				} else {
					// MTDLicense values are masked in the verbose log but still written to the
					// JSON.
					MiLog.v(TAG, "'" + key + "' = " + "'" + ("MTDLicense".equalsIgnoreCase(key) ? "<hidden>" : object) + "'");
					key = correctKeyName(key);
					json.putOpt(key, object);
				}
			}
			return json;
		} catch (Exception e) {
			throw new ConfigurationException(Constants.ValidationStatusCode.PV_ERR_JSON_FORMAT, e.getMessage());
		}
	}

	public void reportConfigStatusToSender(Context ctx, boolean success, String tag) {
		// no-op in the base class
	}
}
