/*
 * Loads sinkhole block and allow lists from the sinkhole_settings shared preferences and turns
 * them into JSON commands, each tagged in its Type field with a VpnCommand code. The constructor
 * runs initialize, which fills four lists (blocked and allowed domains, blocked and allowed IPv4
 * address/mask pairs) and the default-block flag. createJSONCommands then reads that state through
 * appendListCommands and appends a settings command built from ZipsStatistics values. No method
 * reloads the preferences, so a new instance is needed to see newer stored settings. Static
 * helpers build standalone clear and shutdown commands and record an extra whitelisted host under
 * a ZipsStatistics key.
 */
package com.prinevia.zdetection.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prinevia.zdetection.internal.DetectionLoginManager;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zlog.ZLog;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZVpnSettings {
   private List<String> blacklistedDomains = new ArrayList<>();
   private List<String> whitelistedDomains = new ArrayList<>();
   /**
    * Only initialize creates entries here, because the SinkholeAddress constructor is private, so
    * every entry has already passed parseAddress for both address and mask.
    */
   private List<ZVpnSettings.SinkholeAddress> blacklistedAddresses = new ArrayList<>();
   private List<ZVpnSettings.SinkholeAddress> whitelistedAddresses = new ArrayList<>();
   /**
    * Changed only by a case-insensitive "default" entry: an included list sets it true and an
    * excluded list sets it false. Excluded lists are read after included ones, so when both carry
    * "default", false wins.
    */
   private boolean defaultBlock = false;
   private Context context;
   /**
    * Read from the update_time preference before the JSON is checked, so it is set even when no
    * settings JSON is stored; it stays 0 if the key is absent.
    */
   private long updateTime = 0L;

   /**
    * Loading happens only here; initialize catches its own exceptions, including a null context,
    * so construction does not fail on bad stored data and just leaves the lists empty or partly
    * filled.
    */
   public ZVpnSettings(Context context) {
      this.context = context;
      this.initialize();
   }

   private static void log(String message) {
      ZLog.i("ZVpnSettings: " + message);
   }

   public static void addWhitelistedPrineviaUrl(String url) {
      try {
         if (url != null && url.length() >= 2) {
            String host = URI.create(url).getHost();
            if (host == null) {
               return;
            }

            Set<String> domains = ZipsStatistics.getSetStat("STAT_PHISHING_PRINEVIA_WHITELIST_DOMAINS");
            // A missing set starts empty, and a Set ignores a host it already holds, so repeated
            // calls with the same URL leave it unchanged.
            if (domains == null) {
               domains = new HashSet<>();
            }

            domains.add(host);
            log("addWhitelistedPrineviaUrl - " + host);
            ZipsStatistics.setStat("STAT_PHISHING_PRINEVIA_WHITELIST_DOMAINS", domains);
         }
      } catch (Exception e) {
      }

   }

   /**
    * Carries only the Type field with code 9 and no list data; the shutdown helper below does the
    * same with code 15.
    */
   public static JSONObject createClearJSONCommand() throws JSONException {
      JSONObject command = new JSONObject();
      command.put("Type", ZVpnSettings.VpnCommand.CLEAR_LISTS.getCode());
      return command;
   }

   public static JSONObject createShutdownJSONCommand() throws JSONException {
      JSONObject command = new JSONObject();
      command.put("Type", ZVpnSettings.VpnCommand.SHUTDOWN.getCode());
      return command;
   }

   /**
    * The ZPROTECT flag picks the source: when set, all three arguments are ignored, the sinkhole
    * and phishing switches come from ZipsStatistics and TunnelUnsecureTraffic is forced to false;
    * otherwise the arguments are used as given. Either way the list commands come first and one
    * SETTINGS command, code 16, is last. Missing stats read as false and the threshold as 75.0.
    */
   public JSONArray createJSONCommands(boolean sinkholeEnabled, boolean tunnelUnsecureTraffic, boolean phishingEnabled) throws JSONException {
      if (ZipsStatistics.getBooleanStat("STAT_ZPROTECT_CONFIG_ENABLED", false)) {
         log("Using ZPROTECT CONFIG");
         JSONArray commands = new JSONArray();
         this.appendListCommands(commands, ZipsStatistics.getBooleanStat("STAT_ZPROTECT_SINKHOLE_ENABLED", false));
         JSONObject settings = new JSONObject();
         settings.put("Type", ZVpnSettings.VpnCommand.SETTINGS.getCode());
         settings.put("RemoteInspection", ZipsStatistics.getBooleanStat("STAT_PHISHING_REMOTE_INSPECTION", false));
         settings.put("ActionBlock", ZipsStatistics.getBooleanStat("STAT_PHISHING_ACTION_BLOCK", false));
         settings.put("EnablePhishing", ZipsStatistics.getBooleanStat("STAT_ZPROTECT_PHISHING_ENABLED", false));
         settings.put("ZPhishClassifierEnabled", ZipsStatistics.getBooleanStat("STAT_PHISHING_CLASSIFIER_ENABLED", false));
         settings.put("ZPhishClassifierThreshold", ZipsStatistics.getFloatStat("STAT_PHISHING_THRESHOLD", 75.0F));
         settings.put("TunnelUnsecureTraffic", false);
         // Concatenating with "" makes the token a string, so a null token is sent as the text
         // "null".
         settings.put("AuthToken", "" + DetectionLoginManager.getInstance().getAuthToken(ZDetectionInternal.getAppContext()));
         commands.put(settings);
         return commands;
      }

      JSONArray commands = new JSONArray();
      this.appendListCommands(commands, sinkholeEnabled);
      JSONObject settings = new JSONObject();
      settings.put("Type", ZVpnSettings.VpnCommand.SETTINGS.getCode());
      settings.put("RemoteInspection", ZipsStatistics.getBooleanStat("STAT_PHISHING_REMOTE_INSPECTION", false));
      settings.put("ActionBlock", ZipsStatistics.getBooleanStat("STAT_PHISHING_ACTION_BLOCK", false));
      settings.put("EnablePhishing", phishingEnabled);
      settings.put("ZPhishClassifierEnabled", ZipsStatistics.getBooleanStat("STAT_PHISHING_CLASSIFIER_ENABLED", false));
      settings.put("ZPhishClassifierThreshold", ZipsStatistics.getFloatStat("STAT_PHISHING_THRESHOLD", 75.0F));
      settings.put("TunnelUnsecureTraffic", tunnelUnsecureTraffic);
      settings.put("AuthToken", "" + DetectionLoginManager.getInstance().getAuthToken(ZDetectionInternal.getAppContext()));
      commands.put(settings);
      return commands;
   }

   public String getBlackListAsString() {
      StringBuilder builder = new StringBuilder();
      int addressCount = 0;
      int domainCount = 0;

      for (String domain : this.blacklistedDomains) {
         if (++domainCount > 5) {
            builder.append(" and ");
            builder.append(this.blacklistedDomains.size() - domainCount + 1);
            builder.append(" more");
            break;
         }

         log("\t\t: " + domain);
         if (builder.length() > 0) {
            builder.append(", ");
         }

         builder.append(domain);
      }

      for (ZVpnSettings.SinkholeAddress address : this.blacklistedAddresses) {
         if (++addressCount > 5) {
            builder.append(" and ");
            builder.append(this.blacklistedAddresses.size() - addressCount + 1);
            builder.append(" more");
            break;
         }

         log("\t\t: " + address);
         if (builder.length() > 0) {
            builder.append(", ");
         }

         builder.append("[");
         builder.append(address.address);
         // Stored entries passed parseAddress, which throws on an empty mask, so for them the
         // slash and mask are written.
         if (!TextUtils.isEmpty(address.mask)) {
            builder.append("/");
            builder.append(address.mask);
         }

         builder.append("]");
      }

      return builder.toString();
   }

   /**
    * Returns the live field, not a copy, so a caller's changes show up in later summaries,
    * hasBlackList results and commands; the other three list getters behave the same way.
    */
   public List<ZVpnSettings.SinkholeAddress> getBlacklistedAddressess() {
      return this.blacklistedAddresses;
   }

   public List<String> getBlacklistedDomains() {
      return this.blacklistedDomains;
   }

   public long getUpdateTime() {
      return this.updateTime;
   }

   /**
    * Same format and five-per-group cut-off as getBlackListAsString, applied to the allow lists;
    * after a full load the hosts added at the end of initialize appear among these domains.
    */
   public String getWhiteListAsString() {
      StringBuilder builder = new StringBuilder();
      int addressCount = 0;
      int domainCount = 0;

      for (String domain : this.whitelistedDomains) {
         if (++domainCount > 5) {
            builder.append(" and ");
            builder.append(this.whitelistedDomains.size() - domainCount + 1);
            builder.append(" more");
            break;
         }

         log("\t\t: " + domain);
         if (builder.length() > 0) {
            builder.append(", ");
         }

         builder.append(domain);
      }

      for (ZVpnSettings.SinkholeAddress address : this.whitelistedAddresses) {
         if (++addressCount > 5) {
            builder.append(" and ");
            builder.append(this.whitelistedAddresses.size() - addressCount + 1);
            builder.append(" more");
            break;
         }

         log("\t\t: " + address);
         if (builder.length() > 0) {
            builder.append(", ");
         }

         builder.append("[");
         builder.append(address.address);
         if (!TextUtils.isEmpty(address.mask)) {
            builder.append("/");
            builder.append(address.mask);
         }

         builder.append("]");
      }

      return builder.toString();
   }

   public List<ZVpnSettings.SinkholeAddress> getWhitelistedAddressess() {
      return this.whitelistedAddresses;
   }

   public List<String> getWhitelistedDomains() {
      return this.whitelistedDomains;
   }

   /**
    * True if either blocked list has an entry; the defaultBlock flag alone does not count, and the
    * same holds for hasWhiteList.
    */
   public boolean hasBlackList() {
      return this.blacklistedAddresses.size() > 0 || this.blacklistedDomains.size() > 0;
   }

   public boolean hasWhiteList() {
      return this.whitelistedAddresses.size() > 0 || this.whitelistedDomains.size() > 0;
   }

   public boolean isDefaultBlock() {
      return this.defaultBlock;
   }

   /**
    * Reads four arrays in a fixed order (included addresses, included domains, excluded addresses,
    * excluded domains) and then appends internal hosts. Included entries fill the black lists and
    * excluded entries the white lists; empty strings are skipped, and a "default" entry changes
    * the flag instead of being added.
    */
   private void initialize() {
      log("initialize()");

      try {
         Context context = this.context;
         int index = 0;
         // Mode 0 is Context.MODE_PRIVATE.
         SharedPreferences preferences = context.getSharedPreferences("sinkhole_settings", 0);
         this.updateTime = preferences.getLong("update_time", 0L);
         String json = preferences.getString("SinkholeSettings", null);
         if (json != null) {
            log("\tjson=" + json);
            // A missing list key reads as an empty list, and an address entry with a missing mask
            // or a malformed value is skipped. Any other exception, such as a malformed URI, lands
            // in the catch below and keeps whatever was added before it.
            JSONObject settings = new JSONObject(json);
            JSONArray includedAddresses = settings.has("SinkholeIncludedAddresses") ? settings.getJSONArray("SinkholeIncludedAddresses") : new JSONArray();

            for (int i = 0; i < includedAddresses.length(); i++) {
               JSONObject entry = includedAddresses.getJSONObject(i);
               String address = entry.getString("Address");
               if (!TextUtils.isEmpty(address)) {
                  if (address.equalsIgnoreCase("default")) {
                     this.defaultBlock = true;
                  } else {
                     // Mask is read only for non-default entries. A malformed address or mask
                     // throws in the SinkholeAddress constructor and only that entry is
                     // skipped.
                     try {
                        String mask = entry.getString("Mask");
                        log("\tBlacklisting: " + address + "/" + mask);
                        this.blacklistedAddresses.add(new ZVpnSettings.SinkholeAddress(address, mask));
                     } catch (Exception ex) {
                        log("\tSkipping address entry: " + ex);
                     }
                  }
               }
            }

            JSONArray includedDomains = settings.has("SinkholeIncludedDomains") ? settings.getJSONArray("SinkholeIncludedDomains") : new JSONArray();

            for (int i = 0; i < includedDomains.length(); i++) {
               String domain = includedDomains.getString(i);
               if (!TextUtils.isEmpty(domain)) {
                  if (domain.equalsIgnoreCase("default")) {
                     this.defaultBlock = true;
                  } else {
                     log("\tBlacklisting: " + domain);
                     this.blacklistedDomains.add(domain);
                  }
               }
            }

            JSONArray excludedAddresses = settings.has("SinkholeExcludedAddresses") ? settings.getJSONArray("SinkholeExcludedAddresses") : new JSONArray();

            for (int i = 0; i < excludedAddresses.length(); i++) {
               JSONObject entry = excludedAddresses.getJSONObject(i);
               String address = entry.getString("Address");
               if (!TextUtils.isEmpty(address)) {
                  if (address.equalsIgnoreCase("default")) {
                     this.defaultBlock = false;
                  } else {
                     try {
                        String mask = entry.getString("Mask");
                        log("\tWhitelisting: " + address + "/" + mask);
                        this.whitelistedAddresses.add(new ZVpnSettings.SinkholeAddress(address, mask));
                     } catch (Exception ex) {
                        log("\tSkipping address entry: " + ex);
                     }
                  }
               }
            }

            JSONArray excludedDomains = settings.has("SinkholeExcludedDomains") ? settings.getJSONArray("SinkholeExcludedDomains") : new JSONArray();

            for (int i = 0; i < excludedDomains.length(); i++) {
               String domain = excludedDomains.getString(i);
               if (!TextUtils.isEmpty(domain)) {
                  if (domain.equalsIgnoreCase("default")) {
                     this.defaultBlock = false;
                  } else {
                     log("\tWhitelisting: " + domain);
                     this.whitelistedDomains.add(domain);
                  }
               }
            }

            // The SDK's own servers are always whitelisted
            String[] internalUrls = new String[]{ZDetectionInternal.getAcceptor(this.context), ZDetectionInternal.getThreatResponseManager().getCommandsUrl()};

            for (; index < 2; index++) {
               String internalUrl = internalUrls[index];
               if (!TextUtils.isEmpty(internalUrl)) {
                  URI uri = new URI(internalUrl);
                  log("\twhitelisted Internal domain: " + uri.getHost());
                  this.whitelistedDomains.add(uri.getHost());
               }
            }
         } else {
            log("\tjson=null");
         }
      } catch (Exception e) {
         log("\tException initializing zVpnSettings: " + e);
      }
   }

   /**
    * With sinkhole on, each list command is added only when its list has an entry, and
    * SET_DEFAULT_BLOCK always follows with the loaded flag; with sinkhole off only
    * SET_DEFAULT_BLOCK false is sent and list contents are ignored. For example, sinkhole on with
    * two blocked domains and no allowed entries gives ADD_BLACKLIST (3) then SET_DEFAULT_BLOCK
    * (6).
    */
   private void appendListCommands(JSONArray commands, boolean sinkholeEnabled) throws JSONException {
      if (sinkholeEnabled) {
         if (!this.blacklistedDomains.isEmpty() || !this.blacklistedAddresses.isEmpty()) {
            JSONObject command = new JSONObject();
            command.put("Type", ZVpnSettings.VpnCommand.ADD_BLACKLIST.getCode());
            // A list command carries both a Domains array and an Ips array even when one of them
            // is empty; each Ips element is an object with the ip and mask strings.
            command.put("Domains", new JSONArray(this.blacklistedDomains));
            JSONArray ips = new JSONArray();

            for (ZVpnSettings.SinkholeAddress address : this.blacklistedAddresses) {
               JSONObject ip = new JSONObject();
               ip.put("ip", address.address);
               ip.put("mask", address.mask);
               ips.put(ip);
            }

            command.put("Ips", ips);
            commands.put(command);
         }

         if (!this.whitelistedDomains.isEmpty() || !this.whitelistedAddresses.isEmpty()) {
            JSONObject command = new JSONObject();
            command.put("Type", ZVpnSettings.VpnCommand.ADD_WHITELIST.getCode());
            command.put("Domains", new JSONArray(this.whitelistedDomains));
            JSONArray ips = new JSONArray();

            for (ZVpnSettings.SinkholeAddress address : this.whitelistedAddresses) {
               JSONObject ip = new JSONObject();
               ip.put("ip", address.address);
               ip.put("mask", address.mask);
               ips.put(ip);
            }

            command.put("Ips", ips);
            commands.put(command);
         }

         JSONObject command = new JSONObject();
         command.put("Type", ZVpnSettings.VpnCommand.SET_DEFAULT_BLOCK.getCode());
         command.put("DefaultBlock", this.defaultBlock);
         commands.put(command);
      } else {
         JSONObject command = new JSONObject();
         command.put("Type", ZVpnSettings.VpnCommand.SET_DEFAULT_BLOCK.getCode());
         command.put("DefaultBlock", false);
         commands.put(command);
      }
   }

   /**
    * Keeps the address and mask as the given strings; the numbers parsed in the constructor are
    * discarded, so parsing only decides whether an entry is accepted.
    */
   public static class SinkholeAddress {
      public final String address;
      public final String mask;

      // Converts a dotted IPv4 string to its numeric value; throws on malformed input
      private long parseAddress(String value) {
         // The dot is escaped because split takes a regex and a bare dot matches any character.
         // Fewer than four parts throw ArrayIndexOutOfBoundsException, a non-numeric part throws
         // NumberFormatException, and parts past the fourth are ignored.
         String[] parts = value.split("\\.");
         long result = 0L;

         for (int shift = 3; shift >= 0; --shift) {
            result |= Long.parseLong(parts[3 - shift]) << shift * 8;
         }

         return result;
      }

      @Override
      public String toString() {
         // Used by the per-entry log lines in the summary builders.
         return "address=" + this.address + "/" + this.mask;
      }

      private SinkholeAddress(String address, String mask) {
         this.address = address;
         this.mask = mask;
         // Validates both values
         this.parseAddress(address);
         this.parseAddress(mask);
      }
   }

   /**
    * The explicit numbers, not the ordinals, go into each command's Type field, so reordering
    * constants leaves the output unchanged while renumbering one changes it. Only ADD_BLACKLIST,
    * ADD_WHITELIST, SET_DEFAULT_BLOCK, CLEAR_LISTS, SHUTDOWN and SETTINGS are used in this class.
    */
   public enum VpnCommand {
      PAUSE(1),
      RESUME(2),
      ADD_BLACKLIST(3),
      ADD_WHITELIST(4),
      GET_STATS(5),
      SET_DEFAULT_BLOCK(6),
      COPY_PCAP(7),
      GET_SESSIONS(8),
      CLEAR_LISTS(9),
      BLOCK_COUNTRY(10),
      ALLOW_COUNTRY(11),
      BLOCK_APP(12),
      ALLOW_APP(13),
      PHISHING_CHECK_RESULT(14),
      SHUTDOWN(15),
      SETTINGS(16),
      RELOAD_CONFIG(17),
      ADD_TUNNEL_BYPASS(18),
      WIFI_CHANGE(19);

      private final int code;

      VpnCommand(int code) {
         this.code = code;
      }

      public int getCode() {
         return this.code;
      }
   }
}
