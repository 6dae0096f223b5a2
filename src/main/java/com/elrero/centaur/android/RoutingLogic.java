package com.elrero.centaur.android;

import android.content.Context;
import android.content.pm.PackageManager;

import com.elrero.common.MiLog;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Range;

/**
 * Filters traffic per app, using either an allow list or a deny list, and caches uid to app name
 * lookups.
 */
public class RoutingLogic {
  private static final String           TAG = "MIRoutingLogic";

  // if allowedAppsOnlyMode is enabled, only apps in appAllowedList are allowed to access tunnels
  // otherwise apps in appAllowedList are disallowed
  private boolean                       allowedAppsOnlyMode;
  private Context                       context;
  /**
   * Keys are app names; the value is true for allowed and false for denied. Only whether a key is
   * present is checked.
   */
  private HashMap                       appAllowedList = new HashMap();
  /**
   * Maps uid to app name, or to "" when the package manager knows no name for that uid.
   */
  private HashMap cachedAppUI = new HashMap();

  public RoutingLogic( Context theContext ) {
    context = theContext;
    MiLog.v( TAG, "initializing routing logic" );
  }

  /**
   * A non-empty allowedApps turns on allow-only mode, and deniedApps is then ignored. If both
   * lists are empty, deny mode has nothing listed. Neither list may be null.
   */
  public void updateAppsList( ArrayList<String> allowedApps,
                              ArrayList<String> deniedApps ) {
    appAllowedList.clear();
    clearAppIdCache();
    allowedAppsOnlyMode = false;

    for( String allowed: allowedApps ) {
      appAllowedList.put( allowed, true );
      if( !allowedAppsOnlyMode ) {
        allowedAppsOnlyMode = true;
      }
    }

    if( !allowedAppsOnlyMode ) {
      for( String denied: deniedApps ) {
        appAllowedList.put( denied, false );
      }
    }
  }

  /**
   * clear the cache of (uid, appName) tuples
   */
  public void clearAppIdCache() {
    if( MiLog.isVerboseEnabled() ) {
      StringBuilder sb = new StringBuilder();
      for( Object key: cachedAppUI.keySet() ) {
        sb.append( key.toString() ).append( " " ).
          append( cachedAppUI.get( key ) ).append( "\n" );
      }
      MiLog.v(
        TAG,
        "cached app ids: " +
        cachedAppUI.size() + "\n" + sb.toString() );
    }

    cachedAppUI.clear();
  }

  /**
   * Decide whether the Application owning socket(protocol, laddr, rem) should be accepted
   * @param protocol  tcp/udp
   * @param laddr local address (local address, local port)
   * @param rem remote address (remote address, remote port)
   * @return true if the application's package name can be found in the allowedAppList if
   * allowedAppOnlyMode is true, or cannot be found in it otherwise
   */
  boolean applicationDestination(int protocol, InetSocketAddress laddr,
                                 InetSocketAddress rem ) {
    String appName;

    int appId = NetStats.getConnectionOwnerUid(protocol, laddr, rem);
    // With no owning uid, the connection is rejected in either mode.
    if( appId == -1 ) { // owner not found
      if( MiLog.isVerboseEnabled() && MiLog.TV_ALL <= MiLog.logTraffic){
        MiLog.v(
                                         TAG, "appId not found for proto '" +
                                         protocol + "' " + laddr + " -> " + rem
                                        );
      }
      return false;
    }

    appName = (String) cachedAppUI.get( appId );

    if( appName == null ) {
      PackageManager pm = context.getPackageManager();
      // Shared-user names carry a suffix. "com.example.app.sharedID:10050" becomes
      // "com.example.app", and "com.example.shared:10123" becomes "com.example.shared".
      appName = pm.getNameForUid(appId);

      if( appName != null ) {
        int sharedUserIdIndex = appName.indexOf( ".sharedID:" );

        if( sharedUserIdIndex > -1 ) {
          appName = appName.substring( 0, sharedUserIdIndex );
        } else {
          int userIdIndex = appName.indexOf( ":" );

          if( -1 < userIdIndex ) {
            appName = appName.substring( 0, userIdIndex );
          }
        }

        if( MiLog.isVerboseEnabled() ) {
        MiLog.v(
                           TAG, appName + '|' + "id" + appId + '|' +
                           "p" + protocol + '|' + laddr + '|' + rem );
        }

        cachedAppUI.put(appId, appName);
      }
      else {
        // On this call appName stays null, so the connection is rejected below. On later calls the
        // cached "" is not null, so it is judged against the list like any other name.
        cachedAppUI.put( appId, "" );
        if(MiLog.isDebugEnabled()) {
          MiLog.d( TAG, "app not found for appId '" + appId
                                  + "' proto '" + protocol + "' " + laddr
                                  + " -> " + rem );
        }
      }
    }

    if( appName == null ) {
      return false;
    }

    boolean containApp = appAllowedList.get(appName) != null;

    // In allow-only mode, listed apps pass; otherwise, listed apps are blocked.
    return allowedAppsOnlyMode ? containApp : !containApp;
  }

  /**
   * Decide which tunnel the remote address should be routed to
   * if the address matches the longest routes of more than one tunnel, one of them is chosen
   * by the address hash
   * if the address matches no route of any Tunnel, return null
   *
   * @param ipProtocol  the IP protocol number
   * @param someRoutes  the routes of configured Tunnels
   * @param remote the remote address to check
   * @param con the VpnConfiguration
   * @param unreservedOnly if true, only someRoutes are checked
   * @return null if remote is not reachable, otherwise the tag of the matching tunnel
   */
  public static Object routes(int ipProtocol, Map<Object, ArrayList<VpnRoute>> someRoutes,
                              InetSocketAddress remote, VpnConfiguration con, boolean unreservedOnly) {
    // With unreservedOnly, only someRoutes is checked, in the loop below.
    if (!unreservedOnly) {

        // UDP to a port outside the split port ranges goes to the split tunnel
        if (17 == ipProtocol) {
            if (!con.getSplitUdpPortList().isEmpty()) {
                boolean specialPort = false;
              Range<Integer> iterator;
              for (Iterator<Range<Integer>> it = con.getSplitUdpPortList().iterator(); it.hasNext();) {
                    iterator = it.next();
                    if (iterator.contains(remote.getPort())) {
                        specialPort = true;
                        MiLog.v(VpnConfiguration.TAG_SPLIT, "matched TAG_SPLIT for " +
                                         remote.getPort());
                        break;
                    }
                }

                if (!specialPort) {
                    return VpnConfiguration.TAG_SPLIT;
                }
            }
        }

        List<Object> taglist = new ArrayList<Object>(con.getTunnelTags());
        List<Object> matchingTags = new ArrayList<Object>();
        int best = 0;

        // Finds each tunnel's longest matching prefix, then keeps every tunnel tied at the
        // longest. For example, A /16, B /24 and C /24 give [B, C]. A /0 route ties with the
        // initial best of 0 and is kept.
        for (Object vpnTag : taglist) {
            Collection<VpnRoute> myroutes = con.getTaggedIPRoutes(vpnTag);
            if (myroutes == null) {
                continue;
            }

            VpnRoute bestRoute = null;
            for (VpnRoute rt : myroutes) {
                if (rt.contains(remote.getAddress())) {
                    // Strict > keeps the first of several equal-length routes within one tunnel.
                    if (bestRoute == null || rt.prefixLength > bestRoute.prefixLength) {
                        bestRoute = rt;
                        MiLog.v(vpnTag, "matched route " + bestRoute + " for " +
                                         remote.getAddress());
                    }
                }
            }

            if (bestRoute != null) {
                if(bestRoute.prefixLength == best) {
                    matchingTags.add(vpnTag);
                } else if(bestRoute.prefixLength > best) {
                    matchingTags.clear();
                    best = bestRoute.prefixLength;
                    matchingTags.add(vpnTag);
                }
            }
        }

        if (matchingTags.size() == 1) {
            return matchingTags.get(0);
        }
        else if(!matchingTags.isEmpty()) {
            /*
             * Distribute among the matching tunnels by the remote address hash.
             */
            int matchingHash = (remote.hashCode() % matchingTags.size() + matchingTags.size()) %
                               matchingTags.size();
            return matchingTags.get(matchingHash);
        }
    }

    // Takes the first tag in map iteration order that has any route containing the address. There
    // is no longest-prefix choice here.
    for (Object tag: someRoutes.keySet()) {
      ArrayList cached = someRoutes.get(tag);

      for (VpnRoute rt: (ArrayList<VpnRoute>)cached) {
        if (rt.contains(remote.getAddress())) {
          MiLog.v(tag, "matched route " + rt + " for " + remote.getAddress());
          return tag;
        }
      }
    }

    // Null means no tunnel routes this address.
    return null;
  }
}
