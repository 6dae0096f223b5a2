/*
 * Runs the main screen of the VPN client: a tunnel switch, a tunnel state line, an anti-phishing
 * state line and one message row per tagged connection. The activity binds to MIVpnService in
 * onStart and unbinds in onStop. Over Messenger it sends bind, connect, disconnect, config and key
 * requests, and MessageHandler turns the service's replies into state changes through
 * updateVPNStateInUI and into text through showMessage. Starting the tunnel goes through
 * VpnService.prepare and onActivityResult. When the service asks for certificate consent, a
 * background thread probes KeyChain and may open the alias chooser, whose answer comes back
 * through alias().
 */
package com.elrero.centaur.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.security.KeyChainException;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.elrero.common.MiLog;
import com.elrero.common.utils.InstallInfo;
import com.elrero.common.utils.StringUtils;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;

import java.security.PrivateKey;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends MIActivity implements View.OnClickListener,
        KeyChainAliasCallback, CompoundButton.OnCheckedChangeListener {
  public static final int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5469;
  private static final String TAG = "MIVPNMainActivity";
  private static final String ENABLE_TUNNEL = "ENABLE_TUNNEL";
  private static final String TUNNEL_STATE_PREFS = "TUNNEL_STATE_PREFS";
  private static final String HIDE_SWITCH = "HIDE_SWITCH";
  private static final String ENABLE_SWITCH = "ENABLE_SWITCH";
  /**
   * Collapsed message views show this many lines; the expand label appears only when the text
   * wraps past it.
   */
  private static final int LINE_LIMIT = 1;


  /**
   * Static, so it outlives a single activity instance; updateVPNStateInUI compares against it only
   * to log state transitions once.
   */
  private static int state = 20;
  /**
   * Set while the KeyChain alias chooser is open so the consent thread never opens a second one.
   * It is cleared by alias(), onResume, onPause and each switch change.
   */
  private static AtomicBoolean consentInProgress = new AtomicBoolean(false);

  /**
   * Non-null while a certificate consent attempt is pending. Several paths check it to hold back
   * connect requests and status messages until consent finishes.
   */
  private Thread certConsentThread;
  private static int consentRetryCounter = 0;
  final int waitConsentPeriodMS = 2000;
  final int consentRetries = 1;
  private ConnectionViews additionalViews;
  private TextView tunnelStateTextView;
  private ViewGroup connectionsView;
  private TextView antiPhishingStateTextView;
  private Toolbar mToolbar;
  private MixPanel mixPanel;
  private SwitchCompat tunnelSwitchSC;
  /**
   * Passed as replyTo in every outgoing message, so the service's replies are handled by
   * MessageHandler on this activity's looper.
   */
  private Messenger messenger = new Messenger(new MessageHandler());
  /**
   * Keyed by message tag, so each distinct tag gets exactly one row. Rows are removed on
   * STATE_STOPPED or when their connection reports srv_msg_uninstalled.
   */
  private Map<Object, ConnectionViews> taggedConnections = Collections
      .synchronizedMap(new HashMap<Object, ConnectionViews>());
  private Messenger vpnServiceMessenger;
  private boolean serviceBound;
  private Intent vpnIntent;

  private final ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder service) {
      // The messenger is only available once binding completes, so send methods called before this
      // point silently drop their messages.
      vpnServiceMessenger = new Messenger(service);
      serviceBound = true;

      // if no active cert consent request is available then send connect message to VPN service
      if (certConsentThread == null) {
        // While a consent thread exists, connecting is left to the consent flow, which restarts
        // the VPN through alias() and startVPN.
        sendConnect();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      serviceBound = false;
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    setTheme(R.style.AppTheme);
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_main);

    Configuration config = getResources().getConfiguration();
    MiLog.i(TAG, "Locale:" + config.locale.getDisplayName());

    if (MiLog.isVerboseEnabled()) {
      MiLog.v(TAG, "Log dir:" + InstallInfo.getStateDir());
      MiLog.v(TAG, "Log zip dir:" + getApplicationContext().getExternalFilesDir(null).getAbsolutePath());
    }

    mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
    setSupportActionBar(mToolbar);
    mToolbar.setNavigationIcon(null);

    // Shared view holder for untagged, OS tunnel and MTD messages; unlike per-connection rows it
    // has no tag view or container.
    additionalViews = new ConnectionViews();
    additionalViews.mMessages = (TextView) findViewById(R.id.id_message);
    // Toggles between full height and LINE_LIMIT lines. On collapse, the label reappears only if
    // the text still needs more than one line.
    View.OnClickListener expandClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (!additionalViews.isExpandTextView) {
          additionalViews.mMessages.setMaxLines(Integer.MAX_VALUE);
          additionalViews.isExpandTextView = true;
          additionalViews.expandTextView.setVisibility(View.INVISIBLE);
        } else {
          additionalViews.mMessages.setMaxLines(LINE_LIMIT);
          additionalViews.isExpandTextView = false;
          if (additionalViews.mMessages.getLineCount() > LINE_LIMIT) {
            additionalViews.expandTextView.setVisibility(View.VISIBLE);
          }
        }
      }
    };
    additionalViews.mMessages.setOnClickListener(expandClickListener);
    additionalViews.mMessages.setMaxLines(LINE_LIMIT);

    additionalViews.expandTextView = (TextView) findViewById(R.id.id_expand_textview);
    additionalViews.expandTextView.setVisibility(View.INVISIBLE);
    additionalViews.expandTextView.setOnClickListener(expandClickListener);
    tunnelSwitchSC = (SwitchCompat) findViewById(R.id.appTunnelOn);
    tunnelStateTextView = (TextView) findViewById(R.id.tunnelStateTextView);
    connectionsView = (ViewGroup) findViewById(R.id.list_connections);
    // hide messaging until vpn is started
    connectionsView.setVisibility(View.INVISIBLE);
    antiPhishingStateTextView = (TextView) findViewById(R.id.anti_phishing_state);
    final GlobalState globalState = (GlobalState) getApplication();
    // Runs before the switch listener is attached, so setting enabled and visible state here
    // starts or stops nothing.
    updateVPNSwitchButton();

    getWindow().setAllowEnterTransitionOverlap(false);
    getWindow().setAllowReturnTransitionOverlap(false);

    tunnelSwitchSC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
        // clear any cached config validation result
        if (isChecked && !getEnableTunnel(globalState)) {
          MIVpnService.setConfigValidationResult(null);
        }
        // Stored before starting or stopping, so bindVPNService and onResume read the user's
        // latest choice.
        setEnableTunnel(globalState, isChecked);
        //Make sure any previously failed consent attempts do not block new attempts
        consentInProgress.set(false);
        if (isChecked) {
          startVPN("user");
        } else {
          stopVPN();
        }
      }
    });

    // Analytics stays off when no VPN config is loaded yet; the tunnel property is sent only if
    // init succeeds.
    Boolean analyticsEnabled = false;
    mixPanel = new MixPanel();
    if (globalState.getVpnConfig() != null) {
      analyticsEnabled = globalState.getVpnConfig().isAnalyticsEnabled();
    }
    if (mixPanel.init(analyticsEnabled, this)) {
      mixPanel.sendProperty(MixPanel.MPEVENTS.MPE_TUNNEL, MixPanel.MPEVENTS.MPE_TYPE, "UI");
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  @Override
  public void onDestroy() {
    MiLog.i(TAG, "onDestroy Called");
    super.onDestroy();
  }

  @Override
  public void onStop() {
    MiLog.v(TAG, "onStop Called");
    unbindVPNService();
    super.onStop();
  }

  @Override
  public void onStart() {
    MiLog.v(TAG, "onStart Called");
    super.onStart();
    bindVPNService();
  }

  @Override
  public void onNewIntent(Intent i) {
    MiLog.v(TAG, "onNewIntent Called");
    super.onNewIntent(i);
    // Any new intent without a true KeyNotExist extra ends the pending consent. Status messages on
    // MSG_STARTED and the connect on service connection are then no longer held back.
    if (!i.getBooleanExtra("KeyNotExist", false)) {
      certConsentThread = null;
    }
  }

  private void showMessage(
      Object tag,
      int msgId,
      String param,
      boolean append,
      boolean error) {
    showMessage(
        tag,
        getString(msgId, param),
        append,
        error ? MsgColorType.MCT_ERROR : MsgColorType.MCT_NORMAL);
  }

  /**
   * Reads messageResourceId, messageParams and extraInfo from the service bundle; an empty bundle
   * shows nothing.
   */
  private void showBundleMessage(
      Object msgTag,
      Bundle data,
      boolean append,
      boolean error) {
    if (!data.isEmpty()) {
      final int messageResourceId = data.getInt("messageResourceId", -1);
      final String messageParams = data.getString("messageParams");
      final String extraInfo = data.getString("extraInfo");

      final String strMsg = getString(messageResourceId, messageParams);

      // An uninstalled connection has no text to show: its row is removed from the layout and from
      // the map instead.
      if (messageResourceId == R.string.srv_msg_uninstalled) {
        if (taggedConnections.containsKey(msgTag)) {
          ConnectionViews views = taggedConnections.get(msgTag);
          connectionsView.removeView(views.additionalInformationContainerView);
          taggedConnections.remove(msgTag);
        }
      } else {
        // srv_msg_waiting is never colored as an error, even when the caller passes error.
        showMessage(
            msgTag,
            strMsg,
            append,
            (error && (messageResourceId != R.string.srv_msg_waiting)) ? MsgColorType.MCT_ERROR : MsgColorType.MCT_NORMAL);
        if (!StringUtils.isEmpty(extraInfo)) {
          // extraInfo always appends to the same row rather than replacing the message just set.
          showMessage(msgTag, extraInfo, true, error ? MsgColorType.MCT_ERROR : MsgColorType.MCT_NORMAL);
        }
      }
    }
  }

  /**
   * Logs the line at a level that follows the color type, chooses or creates the target views,
   * then updates text on the UI thread. Example: tag T, text "x" as an error logs "*T* UI: x" with
   * MiLog.e.
   */
  public void showMessage(final Object msgTag, final String msgText, final Boolean append,
                          MsgColorType msgColorType) {
    final String logLine = new StringBuilder().append("*")
        .append(msgTag != null ? msgTag.toString() : "").append("* UI: ").toString();
    if (msgTag != null || (msgText != null && !msgText.isEmpty())) {
      String logline = new StringBuilder(logLine).append(msgText).toString();
      if (msgColorType == MsgColorType.MCT_ERROR) {
        MiLog.e(TAG, logline);
      } else if (msgColorType == MsgColorType.MCT_WARNING) {
        MiLog.w(TAG, logline);
      } else {
        // Normal messages go to debug only when the log level is at most 3, and otherwise to
        // verbose.
        if (MiLog.getLogLevel() <= 3) {
          MiLog.d(TAG, logline);
        } else {
          MiLog.v(TAG, logline);
        }
      }
    }

    ConnectionViews views = null;

    // These tags are compared by reference, and so are null tags. All of them share the top-level
    // message view instead of getting their own row.
    if (msgTag == null || msgTag == VpnConfiguration.TAG_OS_TUN ||
        msgTag == VpnConfiguration.TAG_MTD) {
      views = additionalViews;
    } else if (!taggedConnections.containsKey(msgTag)) {
      views = new ConnectionViews();
      taggedConnections.put(msgTag, views);

      LayoutInflater inflater = (LayoutInflater)
          getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View rowView = inflater.inflate(R.layout.main_connection, null);
      views.mTag = (TextView) rowView.findViewById(R.id.id_tag);
      views.additionalInformationContainerView = rowView;
      views.mMessages = (TextView) rowView.findViewById(R.id.id_message);
      final ConnectionViews finalViews1 = views;
      View.OnClickListener expandListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (!finalViews1.isExpandTextView) {
            finalViews1.mMessages.setMaxLines(Integer.MAX_VALUE);
            finalViews1.isExpandTextView = true;
            finalViews1.expandTextView.setVisibility(View.INVISIBLE);
          } else {
            finalViews1.mMessages.setMaxLines(LINE_LIMIT);
            finalViews1.isExpandTextView = false;
            if (finalViews1.mMessages.getLineCount() > LINE_LIMIT) {
              finalViews1.expandTextView.setVisibility(View.VISIBLE);
            }
          }
        }
      };
      views.mMessages.setOnClickListener(expandListener);
      views.mMessages.setMaxLines(LINE_LIMIT);

      views.expandTextView = (TextView) rowView.findViewById(R.id.id_expand_textview);
      views.expandTextView.setVisibility(View.INVISIBLE);
      views.expandTextView.setOnClickListener(expandListener);
      // The index is the map size after insertion, so the nth tagged row is inserted at child
      // index n.
      connectionsView.addView(rowView, taggedConnections.size());
    } else {
      views = taggedConnections.get(msgTag);
    }

    final ConnectionViews finalViews = views;
    // postpone UI operations
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        StringBuilder sb = new StringBuilder();
        // Appended text starts on a new line unless it already begins with one; appending "b" to
        // "a" yields "a\nb".
        sb.append((append && msgText != null && !msgText.startsWith("\n")) ? "\n" : "")
            .append(msgText);
        Spannable spannable = new SpannableString(sb.toString());

        int color = getResources().getColor(R.color.MIGreyColor, getTheme());
        ForegroundColorSpan fgcs = new ForegroundColorSpan(color);
        spannable.setSpan(fgcs, 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Only per-connection rows have mTag, so any tag reaching this branch must be a VpnTag
        // whose subTag is an Integer uid.
        if (finalViews.mTag != null) {
          VpnTag tag = (VpnTag) msgTag;
          Integer uid = (Integer) tag.subTag();
          String appName = null;

          if (uid != null) {
            PackageManager pm = getPackageManager();
            String cn = pm.getNameForUid(uid);
            if (cn != null) {
              // getNameForUid can return a name with a ":uid" suffix; splitting keeps only the
              // name, and a name with no colon is kept whole.
              String[] tokens = cn.split(":");
              // keep only the part before ':'
              appName = tokens[0];
            }
          }

          finalViews.mTag.setText(msgTag + " " + (appName != null ? appName : ""));
        }

        if (append) {
          finalViews.mMessages.append(spannable);
        } else {
          finalViews.mMessages.setText(spannable);
        }

        // The expand label tracks the line count only while collapsed; once expanded it stays
        // hidden until the user collapses again.
        if (!finalViews.isExpandTextView) {
          finalViews.expandTextView.setVisibility(finalViews.mMessages.getLineCount() > LINE_LIMIT ? View.VISIBLE : View.INVISIBLE);
        } else {
          finalViews.expandTextView.setVisibility(View.INVISIBLE);
        }
      }
    });
  }

  private void enableSwitch(final boolean enable) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        MiLog.d(TAG, "VPN  switch is " + (enable ? "enabled" : "disabled"));
      }
    });
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    if (isChecked) {
      if (buttonView.getId() == R.id.appTunnelOn) {
        startVPN("user");
      }
    } else {
      if (buttonView.getId() == R.id.appTunnelOn) {
        enableSwitch(false);
        stopVPN();
      }
    }
  }

  /**
   * Clears any pending consent so later connects and messages are not held back. It then asks the
   * platform for VPN permission through the context from GlobalState.
   */
  private void startVPN(String reason) {
    MiLog.i(TAG, "Tunnel App Intent by " + reason);

    // cancel the notification
    MINotification.clear(MainActivity.this);

    certConsentThread = null;

    // prepare returns null when permission is already granted. In that case the grant path runs
    // directly with request code 0 and RESULT_OK, and no dialog is shown.
    Intent intent = VpnService.prepare(((GlobalState) getApplication()).getMiVpnContext());
    if (intent != null) {
      MiLog.i(TAG, "prepared intent: " + intent);
      startActivityForResult(intent, 0);
    } else {
      onActivityResult(0, Activity.RESULT_OK, null);
    }
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (result == Activity.RESULT_OK) {
      MiLog.i(TAG, "starting VPNService " + (request == 0 ? "" : request));

      GlobalState.startService(this, MIVpnService.class);

      vpnIntent = new Intent(this, MIVpnService.class);
      // OR-ing with the old value keeps serviceBound true if an earlier binding is still active
      // and this call returns false.
      serviceBound = bindService(vpnIntent, serviceConnection, Context.BIND_AUTO_CREATE) || serviceBound;
      // On a first binding the messenger is still null, so this is dropped; onServiceConnected
      // then sends the connect message.
      sendBind();
    } else if (result != Activity.RESULT_CANCELED) {
      MiLog.i(TAG, "starting VPNService with consent prompt " + request);
      showMessage(null, getString(R.string.error_no_vpn_permission), true, MsgColorType.MCT_WARNING);
      startVPN("activity");
    }
  }

  private void stopVPN() {
    MiLog.w(TAG, "VPN is stopped by user");
    sendDisconnect();
  }

  @Override
  public void onClick(View view) {
    int id = view.getId();
    // A tap on the row toggles the switch only while the switch is enabled. The toggle fires the
    // switch's listener, which starts or stops the tunnel.
    if (id == R.id.appTunnelOnLayout) {
      View viewById = findViewById(R.id.appTunnelOn);
      if (viewById.isEnabled()) {
        toggleTunnelSwitch();
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      case R.id.action_settings:
        // The config reply arrives later as MSG_GET_CONFIG, so settings may open before
        // GlobalState holds the fresh config.
        getConfigFromService();
        startActivity(new Intent(this, SettingsActivity.class));
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onResume() {
    super.onResume();
    consentInProgress.set(false);
    MiLog.v(TAG, "onResume Called");
    // setChecked notifies the listener only when the checked state changes. If the switch differs
    // from the stored flag, the tunnel is started or stopped here.
    tunnelSwitchSC.setChecked(getEnableTunnel(getApplicationContext()));
    updateVPNSwitchButton();
  }

  @Override
  protected void onPause() {
    super.onPause();
    consentInProgress.set(false);
    MiLog.v(TAG, "onPause Called");
  }

  private void bindVPNService() {
    // Binds only when the stored flag says the tunnel should run; otherwise the UI is put in the
    // stopped state without touching the service.
    if (getEnableTunnel(getApplicationContext())) {
      vpnIntent = new Intent(this, MIVpnService.class);
      serviceBound = bindService(vpnIntent, serviceConnection, Context.BIND_AUTO_CREATE) || serviceBound;
      sendBind();
    } else {
      updateVPNStateInUI(Constants.STATE_STOPPED);
    }
  }

  private void unbindVPNService() {
    if (serviceBound) {
      // MSG_UNBIND goes out while the binding is still open, so the service receives it before the
      // connection is released.
      sendUnbind();
      unbindService(serviceConnection);
      serviceBound = false;
    }
  }

  @Override
  public void alias(final String certAlias) {
    consentInProgress.set(false);
    if (certAlias != null) {
      GlobalState gl = (GlobalState) getApplication();

      if (KeyChainAliasCallbackCodes.isErrorCode(certAlias)) {
        MiLog.w(TAG, "EMM client sent error code: " + certAlias);
        // These three codes skip the short retry: they show their specific message, reset the
        // counter and report the key as missing.
        boolean isRetryLongNeeded = KeyChainAliasCallbackCodes.KEC_NO_CONFIG.toString().compareTo(certAlias) == 0 ||
            KeyChainAliasCallbackCodes.KEC_LOCAL_QUARANTINE.toString().compareTo(certAlias) == 0 ||
            KeyChainAliasCallbackCodes.KEC_NOT_GRANTED.toString().compareTo(certAlias) == 0;

        // A short retry is taken only for other error codes, and only while the incremented
        // counter stays below consentRetries.
        if (!isRetryLongNeeded && ++consentRetryCounter < consentRetries) {
          MiLog.i(TAG, "cert consent retrying " + consentRetryCounter);
          showMessage(null, getString(R.string.mi_retry), false, MsgColorType.MCT_WARNING);
          try {
            Thread.sleep(waitConsentPeriodMS);
          } catch (InterruptedException e) {
            MiLog.v(TAG, "cert consent sleep interrupted");
          }
          // Re-enters the consent flow through this activity's own handler. arg1 stays 0, so
          // MSG_USER_CONSENT is not ignored even with a consent thread set.
          Message msg = Message.obtain();
          msg.what = Constants.MSG_USER_CONSENT;
          try {
            messenger.send(msg);
          } catch (RemoteException re) {
            MiLog.d(TAG, "cannot send msg MSG_USER_CONSENT");
          }
          MiLog.d(TAG, "cert consent retries #" + consentRetryCounter);
          return;
        } else {
          if (isRetryLongNeeded) {
            MiLog.i(TAG, "retry long");
            showMessage(null, getString(KeyChainAliasCallbackCodes.getRId(certAlias)), false, MsgColorType.MCT_WARNING);
            consentRetryCounter = 0;
          } else {
            // Give up
            MiLog.i(TAG, "cert consent retries maxed out at " + consentRetries);
            showMessage(null, getString(KeyChainAliasCallbackCodes.getRId(certAlias)), false, MsgColorType.MCT_WARNING);
          }
          sendKeyNotExist();
        }
      } else {
        if (gl.getVpnConfig().getClientCertificateCN() == null) {
          MiLog.w(TAG, "ClientCertificateCN is not configured ");
          showMessage(null, R.string.client_certificate_not_configured, "", false, true);
          sendKeyNotExist();
        } else {
          // The alias must match the configured CN ignoring case. On a match it is stored in the
          // config and the VPN restarts, which also clears certConsentThread.
          if (certAlias.compareToIgnoreCase(gl.getVpnConfig().getClientCertificateCN()) == 0) {
            // Good alias
            MiLog.i(TAG, "starting vpn after cert alias = " + certAlias);
            consentRetryCounter = 0;
            gl.getVpnConfig().setAlias(certAlias);
            startVPN("cert alias");
          } else {
            MiLog.w(TAG, "User has selected incorrect certificate alias = " + certAlias);
            showMessage(null, R.string.incorrect_certificate_selection,
                gl.getVpnConfig().getClientCertificateCN(), false, true);
            sendKeyNotExist();
          }
        }
      }
    } else {
      consentRetryCounter = 0;
      showMessage(null, getString(R.string.certNotSelected), false, MsgColorType.MCT_WARNING);
      MiLog.d(TAG, "cert consent is denied");
      sendKeyNotExist();
    }
  }

  public void getConfigFromService() {
    Message msg = Message.obtain(null, Constants.MSG_GET_CONFIG);
    try {
      if (vpnServiceMessenger != null) {
        vpnServiceMessenger.send(msg);
      }
    } catch (RemoteException e) {
      MiLog.i(TAG, "Could not send message to VpnService");
    }
  }

  private void sendDisconnect() {
    Message msg = Message.obtain(null, Constants.MSG_DISCONNECT);
    try {
      if (vpnServiceMessenger != null) {
        vpnServiceMessenger.send(msg);
      }
    } catch (RemoteException e) {
      MiLog.i(TAG, "Could not send message to VpnService");
    }
  }

  private void sendBind() {
    Message msg = Message.obtain(null, Constants.MSG_BIND);
    msg.replyTo = messenger;
    try {
      if (vpnServiceMessenger != null) {
        vpnServiceMessenger.send(msg);
      }
    } catch (RemoteException e) {
      MiLog.i(TAG, "Could not send connect message to VpnService");
    }
  }

  private void sendConnect() {
    Message msg = Message.obtain(null, Constants.MSG_CONNECT);
    msg.replyTo = messenger;
    try {
      if (vpnServiceMessenger != null) {
        vpnServiceMessenger.send(msg);
      }
    } catch (RemoteException e) {
      MiLog.i(TAG, "Could not send connect message to VpnService");
    }
  }

  private void sendUnbind() {
    Message msg = Message.obtain(null, Constants.MSG_UNBIND);
    msg.replyTo = messenger;
    try {
      if (vpnServiceMessenger != null) {
        vpnServiceMessenger.send(msg);
      }
    } catch (RemoteException e) {
      MiLog.i(TAG, "Could not send connect message to VpnService");
    }
  }

  private void sendKeyNotExist() {
    Message msg = Message.obtain(null, Constants.MSG_KEY_NOT_EXIST);
    msg.replyTo = messenger;
    try {
      if (vpnServiceMessenger != null) {
        vpnServiceMessenger.send(msg);
      }
    } catch (RemoteException e) {
      MiLog.i(TAG, "Could not send key_not_exist message to VpnService");
    }
  }

  /**
   * Sends MSG_FAIL_PRIVATE_KEY when isFail is true and MSG_NORMAL_PRIVATE_KEY otherwise, with this
   * activity as reply target.
   */
  private void sendFailPrivateKey(Boolean isFail) {
    Message msg = Message.obtain(null, isFail ? Constants.MSG_FAIL_PRIVATE_KEY : Constants.MSG_NORMAL_PRIVATE_KEY);
    msg.replyTo = messenger;
    try {
      MiLog.i(TAG, "sendFailPrivateKey: " + isFail);
      if (vpnServiceMessenger != null) {
        vpnServiceMessenger.send(msg);
      }
    } catch (RemoteException e) {
      MiLog.i(TAG, "Could not send sendFailPrivateKey to VpnService");
    }
  }

  /**
   * runOnUiThread runs the block at once when already on the UI thread, as from MessageHandler, so
   * its comparisons see the previous state. state is assigned after it returns.
   */
  private void updateVPNStateInUI(final int newState) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (newState == Constants.STATE_CONNECTED) {
          connectionsView.setVisibility(View.VISIBLE);
          tunnelStateTextView.setText(R.string.tunnel_state_started);
          additionalViews.mMessages.setText("");
          if (state != newState) {
            MiLog.d(TAG, "UI Tunnel Connected");
          }

          updateMTD(newState);
        } else if (newState == Constants.STATE_DISCONNECTED) {
          tunnelStateTextView.setText(R.string.tunnel_state_stopped);
          connectionsView.setVisibility(View.INVISIBLE);

          if (state != newState) {
            MiLog.d(TAG, "UI Tunnel Disconnected");
          }

          updateMTD(newState);
        } else if (newState == Constants.STATE_RETRY) {
          connectionsView.setVisibility(View.VISIBLE);
          if (state != newState) {
            MiLog.d(TAG, "UI Tunnel 'Retrying'");
          }
        } else if (newState == Constants.STATE_GETING_CONF) {
          connectionsView.setVisibility(View.VISIBLE);
          tunnelStateTextView.setText(R.string.srv_msg_config);
          if (state != newState) {
            MiLog.d(TAG, "UI Tunnel 'obtaining conf'");
          }
        } else if (newState == Constants.STATE_STARTED) {
          connectionsView.setVisibility(View.VISIBLE);
          tunnelStateTextView.setText(R.string.tunnel_state_started);
          if (state != newState) {
            MiLog.d(TAG, "UI Tunnel Started");
          }

          updateMTD(newState);
        } else if (newState == Constants.STATE_STOPPED) {
          // Stopping drops every per-connection row and empties the map, so rows are recreated by
          // the next tagged message.
          tunnelStateTextView.setText(R.string.tunnel_state_stopped);
          connectionsView.setVisibility(View.VISIBLE);
          // drop the per-connection rows
          for (ConnectionViews views : taggedConnections.values()) {
            connectionsView.removeView(views.additionalInformationContainerView);
          }
          taggedConnections.clear();
          if (state != newState) {
            MiLog.d(TAG, "UI Tunnel Stopped");
          }

          updateMTD(newState);
        } else if (newState == Constants.MSG_UPDATE_MTD_STATUS) {
          updateMTD(newState);
        }
      }
    });
    state = newState;
  }

  /**
   * Connected, started and MTD-update states show live phishing status; any other state shows
   * stopped or disabled text depending on AppConfigManager.isMTD().
   */
  private void updateMTD(int newState) {
    if (newState == Constants.STATE_CONNECTED || newState == Constants.STATE_STARTED || newState == Constants.MSG_UPDATE_MTD_STATUS) {
      if (!AppConfigManager.isMTD()) {
        antiPhishingStateTextView.setText(R.string.tunnel_state_disabled_mtd);
      } else {
        // update phishing state
        MTDStatus mtdStatus = MIMTDManager.getMtdStatus();
        // A null status or protect status leaves the previous anti-phishing text in place.
        if (mtdStatus != null && mtdStatus.getMtdProtectStatus() != null) {
          StringBuilder sb = new StringBuilder();
          if (mtdStatus.getMtdProtectStatus().getPhishingStatus().isPhishingActive()) {
            sb.append(getApplicationContext().getString(R.string.tunnel_state_started_mtd));
          } else if (mtdStatus.getMtdProtectStatus().getPhishingStatus().isPhishingEnabled()) {
            sb.append(getApplicationContext().getString(R.string.tunnel_state_started_mtd));
            if (mtdStatus.getDetectionState().cloudState == ZCloudState.AUTHENTICATING) {
              sb.append(" - authenticating");
            }
            if (mtdStatus.getDetectionState().errorState != ZErrorState.NO_ERROR) {
              sb.append(". Error = ").append(mtdStatus.getDetectionState().errorState);
            }
          } else {
            sb.append(getApplicationContext().getString(R.string.tunnel_state_mtd_not_enabled));
          }
          antiPhishingStateTextView.setText(sb.toString());
        }
      }
    } else {
      antiPhishingStateTextView.setText(AppConfigManager.isMTD() ? R.string.tunnel_state_stopped_mtd : R.string.tunnel_state_disabled_mtd);
    }
  }

  /**
   * Config flags are persisted, so a null or empty config falls back to the last stored values.
   * With none stored, the switch is disabled and shown.
   */
  private void updateVPNSwitchButton() {
    GlobalState gl = (GlobalState) getApplication();
    SharedPreferences sharedPreferences =
        gl.getSharedPreferences(TUNNEL_STATE_PREFS, Context.MODE_PRIVATE);
    boolean hideTunnelSwitch = sharedPreferences.getBoolean(HIDE_SWITCH, false);
    boolean enableTunnelSwitch = sharedPreferences.getBoolean(ENABLE_SWITCH, false);

    // Config values overwrite the stored flags only when they differ, so an unchanged config
    // writes nothing.
    if (gl.getVpnConfig() != null && !gl.getVpnConfig().isEmpty()) {
      if (hideTunnelSwitch != gl.getVpnConfig().isHideUserControl()) {
        hideTunnelSwitch = gl.getVpnConfig().isHideUserControl();
        sharedPreferences.edit().putBoolean(HIDE_SWITCH, hideTunnelSwitch).apply();
      }
      if (enableTunnelSwitch != gl.getVpnConfig().isEnableUserControl()) {
        enableTunnelSwitch = gl.getVpnConfig().isEnableUserControl();
        sharedPreferences.edit().putBoolean(ENABLE_SWITCH, enableTunnelSwitch).apply();
      }
    }
    tunnelSwitchSC.setEnabled(enableTunnelSwitch);
    tunnelSwitchSC.setVisibility(hideTunnelSwitch ? View.INVISIBLE : View.VISIBLE);
  }

  private void toggleTunnelSwitch() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        tunnelSwitchSC.toggle();
      }
    });
  }

  @SuppressWarnings("unused")
  private void turnoffTunnelSwitch() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (tunnelSwitchSC.isChecked()) {
          toggleTunnelSwitch();
        }
      }
    });
  }

  /**
   * commit writes synchronously, so getEnableTunnel sees the new value right away, including in
   * the calls that follow in the switch listener.
   */
  public static void setEnableTunnel(Context ctx, boolean enableTunnel) {
    SharedPreferences sharedPrefs = ctx.getSharedPreferences(TUNNEL_STATE_PREFS, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.putBoolean(ENABLE_TUNNEL, enableTunnel);
    editor.commit();
  }

  /**
   * Defaults to true, so the tunnel counts as enabled until the user first turns it off.
   */
  public static boolean getEnableTunnel(Context ctx) {
    SharedPreferences sharedPrefs = ctx.getSharedPreferences(TUNNEL_STATE_PREFS, Context.MODE_PRIVATE);
    return sharedPrefs.getBoolean(ENABLE_TUNNEL, true);
  }

  /**
   * Handles the two consent kinds the service can request. Certificate consent runs on a thread
   * because KeyChain.getPrivateKey blocks and must not run on the main thread. VPN consent reuses
   * the prepare path of startVPN without clearing certConsentThread.
   */
  private void handleUserConsentRequests(String BEACON) {
    final GlobalState gl = (GlobalState) getApplication();
    if (gl.getVpnConfig().getClientCertificateCN() == null) {
      MiLog.e(TAG, "Client certificate is not configured");
      return;
    }

    if ("USER_CERTIFICATE_CONSENT".equalsIgnoreCase(BEACON)) {
      // In the native environment a finished consent thread is not replaced, so a new probe starts
      // only after certConsentThread is cleared to null.
      Boolean forceConsent = AppConfigManager.getCurrentEnvironment() == AppConfigManager.ACMTYPE.ACM_NATIVE;
      boolean callKeychain = false;
      if (certConsentThread == null) {
        callKeychain = true;
      } else if (!forceConsent && !certConsentThread.isAlive()) {
        callKeychain = true;
      }
      if (callKeychain) {
        MiLog.v(TAG, "cert consent starting ...");
        certConsentThread = new Thread("Cert Consent") {
          @Override
          public void run() {
            String alias = gl.getVpnConfig().getClientCertificateCN();
            MiLog.d(TAG, "START_THREAD|C-CNS|" + android.os.Process.myTid() + "|" + alias);
            try {
              // A missing key or a KeyChainException both open the chooser with the configured CN
              // preselected and no key type, issuer or host filter. The answer comes back through
              // alias().
              PrivateKey privatekey = KeyChain.getPrivateKey(gl, alias);
              if (privatekey == null) {
                MiLog.e(TAG, "private key is not available for cert alias=" + alias);
                if (!consentInProgress.get()) {
                  KeyChain.choosePrivateKeyAlias(MainActivity.this, MainActivity.this, null, null, null, -1, alias);
                  consentInProgress.set(true);
                } else {
                  MiLog.d(TAG, "cert consent is already in progress");
                }
              }
            } catch (KeyChainException kce) {
              // User needs to select the alias
              MiLog.d(TAG, "alias(b) '" + alias + "' needs consent");
              MiLog.v(TAG, kce.getMessage());
              if (!consentInProgress.get()) {
                KeyChain.choosePrivateKeyAlias(MainActivity.this, MainActivity.this, null, null, null, -1, alias);
                consentInProgress.set(true);
              } else {
                MiLog.d(TAG, "cert consent is already in progress");
              }
            } catch (IllegalStateException | InterruptedException e) {
              MiLog.e(TAG, alias + e.getMessage());
            }
            MiLog.d(TAG, "STOP_THREAD|C-CNS|" + android.os.Process.myTid() + "|" + alias);
          }
        };
        certConsentThread.start();
      } else {
        MiLog.v(TAG, "cert consent is in progress : " + certConsentThread.isAlive());
      }
    } else if ("USER_VPN_CONSENT".equalsIgnoreCase(BEACON)) {
      Intent intent = VpnService.prepare(((GlobalState) getApplication()).getMiVpnContext());
      if (intent != null) {
        startActivityForResult(intent, 0);
      } else {
        onActivityResult(0, Activity.RESULT_OK, null);
      }
    }
  }

  public enum MsgColorType {
    MCT_NORMAL,
    MCT_ERROR,
    MCT_WARNING,
  }

  /**
   * Sentinel strings that can arrive through alias() in place of a certificate alias; each maps to
   * a message resource.
   */
  public enum KeyChainAliasCallbackCodes {
    KEC_UNKNOWN(""),
    KEC_RETRY("RETRY"),
    KEC_LOCAL_QUARANTINE("MI#LOCAL_QUARANTINE"),
    KEC_NO_CONFIG("MI#NO_CONFIG"),
    KEC_CONFIG_CHECK("MI#CONFIG_CHECK"),
    KEC_NOT_GRANTED_IN_CONFIG("MI#NOT_GRANTED_IN_CONFIG"),
    KEC_NOT_GRANTED("MI#NOT_GRANTED"),
    KEC_GRANTED_BUT_NOT_INSTALLED("MI#GRANTED_BUT_NOT_INSTALLED");

    private String code;

    KeyChainAliasCallbackCodes(String code) {
      this.code = code;
    }

    /**
     * True for any string that equals a defined code's text; a string that equals none is taken as
     * a real alias.
     */
    public static Boolean isErrorCode(String str) {
      return fromString(str) != KEC_UNKNOWN;
    }

    @Override
    public String toString() {
      return code;
    }

    /**
     * KEC_RETRY, KEC_NOT_GRANTED_IN_CONFIG and unmatched strings all fall back to the generic
     * retry message.
     */
    public static int getRId(String e) {
      KeyChainAliasCallbackCodes kecode = fromString(e);
      switch (kecode) {
        case KEC_LOCAL_QUARANTINE:
          return R.string.mi_local_quarantine;
        case KEC_NO_CONFIG:
          return R.string.mi_no_config;
        case KEC_CONFIG_CHECK:
          return R.string.mi_config_check;
        case KEC_NOT_GRANTED:
          return R.string.mi_not_granted;
        case KEC_GRANTED_BUT_NOT_INSTALLED:
          return R.string.mi_granted_but_not_installed;
        default:
          return R.string.mi_retry;
      }
    }

    /**
     * Linear, case-sensitive match over all values. str must be non-null; alias() checks for null
     * before reaching here.
     */
    final static KeyChainAliasCallbackCodes fromString(String str) {
      for (KeyChainAliasCallbackCodes me : KeyChainAliasCallbackCodes.values()) {
        if (str.compareTo(me.toString()) == 0) {
          return me;
        }
      }
      return KEC_UNKNOWN;
    }

  }

  /**
   * The no-argument Handler binds to the looper of the thread that builds the activity, which is
   * the main thread, so all cases run on the UI thread.
   */
  class MessageHandler extends Handler {
    public MessageHandler() {
    }

    @Override
    public void handleMessage(Message msg) {
      try {
        MiLog.d(TAG, "UI: recv msg " + msg.toString());
        final GlobalState gl = (GlobalState) getApplication();
        // Every message from the service clears the notification, whatever its type.
        MINotification.clear(getApplicationContext());
        switch (msg.what) {
          case Constants.MSG_USER_CONSENT:
            MiLog.d(TAG, "MSG_USER_CONSENT received ");
            // A nonzero arg1 marks a service-side request, which is ignored while a consent thread
            // is pending. Otherwise the UI is marked stopped and the request defaults to
            // certificate consent when extraInfo is absent.
            if (certConsentThread != null && msg.arg1 != 0) {
              MiLog.d(TAG, "MSG_USER_CONSENT received and ignored");
            } else {
              updateVPNStateInUI(Constants.STATE_STOPPED);
              String consentStr = msg.getData().getString("extraInfo");
              consentStr = consentStr == null ? "USER_CERTIFICATE_CONSENT" : consentStr;
              handleUserConsentRequests(consentStr);
            }
            break;
          case Constants.MSG_CONNECTED:
            certConsentThread = null;
            updateVPNStateInUI(Constants.STATE_CONNECTED);
            showBundleMessage(msg.obj, msg.getData(), false, false);
            break;
          case Constants.MSG_DISCONNECT:
            // disconnect coming from VPNService
            updateVPNStateInUI(Constants.STATE_DISCONNECTED);
            showMessage(msg.obj, "Tunnel disconnected", false, MsgColorType.MCT_NORMAL);
            break;

          case Constants.MSG_TEXT:
            showBundleMessage(msg.obj, msg.getData(), false, false);
            if (!msg.getData().isEmpty()) {
              int messageResourceId = msg.getData().getInt("messageResourceId", -1);
              // A connecting message re-reads the switch flags, so a config loaded by then updates
              // switch visibility and enabled state.
              if (messageResourceId == R.string.srv_msg_connecting) {
                updateVPNSwitchButton();
              }
            }
            break;
          case Constants.MSG_STOPPED:
            updateVPNStateInUI(Constants.STATE_STOPPED);
            showBundleMessage(msg.obj, msg.getData(), false, false);
            break;

          case Constants.MSG_UNINSTALLED:
            showBundleMessage(msg.obj, msg.getData(), false, false);
            break;

          case Constants.MSG_CONNECT_ERROR:
            showBundleMessage(msg.obj, msg.getData(), false, true);
            // Besides the row text from showBundleMessage, extraInfo is also shown as an error in
            // the top-level message view.
            String strMsg = msg.getData().getString("extraInfo");
            if (strMsg != null) {
              showMessage(null, strMsg, false, MsgColorType.MCT_ERROR);
            }
            break;

          case Constants.MSG_UPDATE_MTD_STATUS:
            certConsentThread = null;
            updateVPNStateInUI(Constants.MSG_UPDATE_MTD_STATUS);
            break;

          case Constants.MSG_RETRYING:
            updateVPNStateInUI(Constants.STATE_RETRY);
            showBundleMessage(msg.obj, msg.getData(), false, true);
            break;

          // A state constant used as a message code: the service reports config retrieval with
          // this value.
          case Constants.STATE_GETING_CONF:
            updateVPNStateInUI(Constants.STATE_GETING_CONF);
            break;

          case Constants.MSG_APP_TO_BACKGROUND:
            // nothing to do
            break;
          case Constants.MSG_GET_CONFIG:
            MiLog.v(TAG, "Activity received MSG_GET_CONFIG");
            Bundle configBundle = msg.getData();
            // Replies to getConfigFromService; a bundle without a config parcel leaves GlobalState
            // unchanged.
            VpnConfigParcel configParcel = configBundle.getParcelable("config");
            if (configParcel != null) {
              gl.setVpnConfig(configParcel.getConfig());
              MiLog.v(TAG, "Received config: " + configParcel.getConfig().printToString());
            }
            break;
          case Constants.MSG_STARTED:
            updateVPNStateInUI(Constants.STATE_STARTED);
            // While consent is pending, the start message and the configuration warning are held
            // back.
            if(certConsentThread == null){
              showBundleMessage(msg.obj, msg.getData(), false, false);
            }
            if (!GlobalState.warningConfigurationMessage.isEmpty() && certConsentThread == null) {
              showMessage(msg.obj, GlobalState.warningConfigurationMessage, true, MsgColorType.MCT_WARNING);
            }
            break;
          default:
            super.handleMessage(msg);
            break;
        }
      } catch (Exception ex) {
        MiLog.d(TAG, "Message exception: " + ex.getMessage());
      }
    }

  }

  /**
   * Holds the views behind one message area. For the shared top-level area, mTag and the container
   * stay null. isExpandTextView records whether the text is shown in full.
   */
  class ConnectionViews {
    View additionalInformationContainerView;
    TextView mTag;
    TextView mMessages;
    TextView expandTextView;
    boolean isExpandTextView;
  }
}
