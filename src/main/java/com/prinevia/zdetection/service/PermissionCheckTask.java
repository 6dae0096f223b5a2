/*
 * Polls once a second whether the VPN consent now exists, on a timer created by
 * VpnPermissionListener when the permission was not granted. When VpnService.prepare reports
 * consent, it starts ZVpnService in the foreground, runs the listener's pending action on it and
 * stops polling. After 60 tries it gives up.
 */
package com.prinevia.zdetection.service;

import android.content.Intent;
import android.net.VpnService;

import androidx.core.content.ContextCompat;

import java.util.Timer;
import java.util.TimerTask;

class PermissionCheckTask extends TimerTask {
  final VpnPermissionListener listener;
  int attempts = 0;
  private Timer ownTimer;

  PermissionCheckTask(VpnPermissionListener listener) {
    this.listener = listener;
  }

  private void stopPermissionCheck() {
    // Cancels both this task and its own timer and clears the field if it still holds that
    // timer, so a later permission result starts a fresh timer.
    cancel();

    if (ownTimer != null) {
      ownTimer.cancel();
    }
    if (ZVpnService.permissionCheckTimer == ownTimer) {
      ZVpnService.permissionCheckTimer = null;
    }
  }

  @Override
  public void run() {
    // The listener assigns the static timer before scheduling this task, so the first run records
    // that timer. This lets the task cancel its own timer even after a later listener replaces the
    // shared field.
    if (attempts == 0) {
      ownTimer = ZVpnService.permissionCheckTimer;
    }
    ++attempts;
    ZVpnService.info("prepare() check: " + attempts);
    // prepare returns null once the user has consented, and returns an Intent to ask for consent
    // otherwise.
    Intent prepareIntent = VpnService.prepare(listener.context);
    if (prepareIntent == null) {
      ZVpnService.info("Got permission to start vpn!");
      Intent serviceIntent = new Intent(listener.context, ZVpnService.class);
      ContextCompat.startForegroundService(listener.context, serviceIntent);

      if (listener.runnable != null) {
        ZVpnService.runOnVpnService(listener.context, listener.runnable);
      }

      stopPermissionCheck();
    } else {
      // At the fixed 1000 ms rate, starting one second after scheduling, the 60th check runs about
      // a minute in.
      if (attempts >= 60) {
        stopPermissionCheck();
      }
    }
  }
}
