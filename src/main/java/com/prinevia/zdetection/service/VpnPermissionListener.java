/*
 * Handles the result of the permission request made by ZVpnService.enableLocalVpnAndAskPermission.
 * If the VPN permission is among the granted ones, it starts ZVpnService and then binds to run the
 * caller's pending action on it. Otherwise it replaces the shared permissionCheckTimer with a new
 * timer that runs PermissionCheckTask every second. That task reads context and runnable from this
 * object, so the same action runs once consent appears later.
 */
package com.prinevia.zdetection.service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.prinevia.zdetection.utils.ZPermissionResultIF;

import java.util.List;
import java.util.Timer;

final class VpnPermissionListener implements ZPermissionResultIF {
  final Context context;
  final ZVpnService.VpnRunnable runnable;
  final Intent intent;

  VpnPermissionListener(Context context, ZVpnService.VpnRunnable runnable, Intent intent) {
    this.context = context;
    this.runnable = runnable;
    this.intent = intent;
  }

  @Override
  public Intent getJustificationIntent() {
    return intent;
  }

  @Override
  public void onPermissionResult(
      List<String> permissionsGranted,
      List<String> permissionsDenied,
      List<String> permissionsDontAsk) {
    ZVpnService.info(
        "\tonPermissionResult: permissionsGranted="
            + permissionsGranted.size()
            + " permissionsDenied="
            + permissionsDenied.size()
            + " permissionsDontAsk="
            + permissionsDontAsk.size());

    if (permissionsGranted.contains(ZVpnService.VPN_ANDROID_PERMISSION)) {
      ZVpnService.info("Got permission to start vpn:" + Build.VERSION.SDK_INT);

      // startForegroundService exists only from API 26 (O). The service then has to call
      // startForeground, which its onStartCommand does.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(new Intent(context, ZVpnService.class));
      } else {
        Intent serviceIntent = new Intent(context, ZVpnService.class);
        context.startService(serviceIntent);
      }

      if (runnable != null) {
        ZVpnService.runOnVpnService(context, runnable);
      }
    } else {
      ZVpnService.info("No permission to start vpn");
      // Cancelling the previous timer means a repeated denial leaves only the newest polling task
      // running.
      if (ZVpnService.permissionCheckTimer != null) {
        try {
          ZVpnService.permissionCheckTimer.cancel();
        } catch (Exception ex) {
          // ignore any cancellation type errors
        }
      }
      // The field is set before scheduling, so the task's first run one second later picks up this
      // timer as its own.
      ZVpnService.permissionCheckTimer = new Timer();
      ZVpnService.permissionCheckTimer.scheduleAtFixedRate(
          new PermissionCheckTask(this), 1000L, 1000L);
    }
  }
}
