/*
 * Shows one of several text sources in a single TextView: the app log, a logcat dump, the MTD log
 * file, or the list of blocked sites held by the running VPN service's MTD manager. onCreate sets
 * up the toolbar and shows the app log first. onPrepareOptionsMenu only ever enables and shows
 * items, based on GlobalState and AppConfigManager flags, so their default state comes from the
 * menu resource. onOptionsItemSelected sends each item to a view method, and each view method
 * replaces the whole TextView text.
 */
package com.elrero.centaur.android;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.elrero.common.MiLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Activity showing the app log, the system log, the MTD log and the blocked sites.
 */
public class LogViewActivity extends MIActivity {
  private static final String TAG = "MILogView";

  private Toolbar mToolbar;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.logview_activity);

    mToolbar = findViewById(R.id.toolbar_actionbar);

    mToolbar.setTitle(R.string.logview_toolbar_text);

    setSupportActionBar(mToolbar);

    mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The toolbar's navigation icon behaves like the system back button.
        LogViewActivity.this.onBackPressed();
      }
    });

    // The app log is the content shown when the screen opens.
    viewMILog();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.log_view, menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    GlobalState application = (GlobalState) getApplication();
    boolean show_or_hide_log = false;
    // The system log item is offered only when the GlobalState logcat flag is set.
    if (GlobalState.logViewLogcat) {
      menu.findItem(R.id.log_view_system).setEnabled(true).setVisible(true);
      show_or_hide_log = true;
    }
    if (AppConfigManager.isMTD()) {
      menu.findItem(R.id.log_view_mtd).setEnabled(true).setVisible(true);
      // The blocked-sites item needs a running service, an MTD manager and a track-sites object;
      // if any is null the item keeps its menu-resource state.
      if (MIVpnService.getMiVpnService() != null
          && MIVpnService.getMiVpnService().getMtdManager() != null
          && MIVpnService.getMiVpnService().getMtdManager().getTrackSites() != null) {
        menu.findItem(R.id.log_view_blocked).setEnabled(true).setVisible(true);
      }
      show_or_hide_log = true;
    }
    // The app-log item is shown only when another source is offered, because otherwise the app log
    // already on screen is the only choice.
    if (show_or_hide_log)
      menu.findItem(R.id.log_view).setEnabled(true).setVisible(true);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      case R.id.log_view:
        viewMILog();
        break;

      case R.id.log_view_system:
        viewLogcat();
        break;

      case R.id.log_view_mtd:
        viewMTD();
        break;

      case R.id.log_netstats:
        MiLog.i(TAG, NetStats.print(getApplicationContext()));
        if (MIVpnService.getMiVpnService() != null) {
          MIVpnService.getMiVpnService().perfCntr.logSession(getApplicationContext());

          for (Object ia :
              MIVpnService.getMiVpnService().getAdditionalRoutes().keySet()) {
            StringBuilder builder = new StringBuilder();
            builder.append("additional routes for " + ia + ":");
            // The raw-type double cast reads the map value as a VpnRoute list with no compile-time
            // check, so an element of another type throws ClassCastException inside this loop.
            for (VpnRoute route :
                (ArrayList<VpnRoute>) (ArrayList) MIVpnService.getMiVpnService().getAdditionalRoutes().get(ia)) {
              builder.append("\n  ");
              builder.append(route.toString());
            }
            MiLog.i(TAG, builder.toString());
          }

          StringBuilder builder = new StringBuilder();
          builder.append("System to VPN mapping:");
          if (MIVpnService.getMiVpnService().getMtdManager() != null) {
            MiLog.i(TAG, "MTD stats: " + MIVpnService.getMiVpnService().getMtdManager().getStats());
          }
        }
        viewMILog();
        break;

      case R.id.log_view_blocked:
        viewBlockedSites();
        break;

      default:
        break;
    }

    // Every item is handled above and then still passed to the superclass, whose result is
    // returned.
    return super.onOptionsItemSelected(item);
  }

  public void viewMILog() {
    GlobalState application = (GlobalState) getApplication();
    application.printInfo(application);
    // Reading is capped at GlobalState.logViewMaxSize, with the truncation message supplied for
    // when the log is longer.
    String logContent = MiLog.readLogContent(GlobalState.logViewMaxSize, getString(R.string.log_truncated_msg));
    final TextView view = (TextView) findViewById(R.id.logTextView);
    if (view != null) {
      view.setText(logContent);
      final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
      if (null != scrollView) {
        // Scrolling must wait until the new text has been laid out, or fullScroll would use the
        // old content height. The listener removes itself so it fires only once, and post() runs
        // the scroll after the current layout pass.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
              }
            });
          }
        });
      }
    }
  }

  public void viewLogcat() {
    try {
      GlobalState application = (GlobalState) getApplication();

      // With "-d", logcat dumps the current buffer and exits, so the read loop below reaches end
      // of stream instead of blocking.
      Process process = Runtime.getRuntime().exec("logcat -d " + GlobalState.logcatParams);
      BufferedReader bufferedReader = new BufferedReader(
          new InputStreamReader(process.getInputStream(), Charset.defaultCharset()));

      StringBuilder log = new StringBuilder();
      String line;
      String newLine = System.getProperty("line.separator");
      try {
        while ((line = bufferedReader.readLine()) != null) {
          log.append(line);
          log.append(newLine);
        }
      } finally {
        // The reader is closed and the process destroyed even when a read throws.
        bufferedReader.close();
        process.destroy();
      }

      TextView view = (TextView) findViewById(R.id.logTextView);
      if (view != null) {
        // Only the tail is kept: with 5000 characters and a limit of 4000, the text shown is the
        // truncation message followed by characters 1000 to 4999.
        view.setText(log.length() > GlobalState.logViewMaxSize ?
            getString(R.string.log_truncated_msg) + log.substring(log.length() - GlobalState.logViewMaxSize) :
            log.toString());
      }
    } catch (Exception e) {
      // Any failure in exec, reading or closing is logged, and the TextView keeps its previous
      // text.
      MiLog.e(TAG, e.getMessage());
    }
  }

  private void viewBlockedSites() {
    // If there is no service, MTD manager or track-sites object, the screen is left unchanged.
    if (MIVpnService.getMiVpnService() == null
        || MIVpnService.getMiVpnService().getMtdManager() == null
        || MIVpnService.getMiVpnService().getMtdManager().getTrackSites() == null)
      return;
    ArrayList<String> sites = MIVpnService.getMiVpnService().getMtdManager().getTrackSites().getCurrentList();

    // An empty list triggers one process(false) pass and a re-read. If the list is still empty,
    // only the header is shown.
    if (sites.size() == 0) {
      MIVpnService.getMiVpnService().getMtdManager().getTrackSites().process(false);
      sites = MIVpnService.getMiVpnService().getMtdManager().getTrackSites().getCurrentList();
    }

    TextView view = (TextView) findViewById(R.id.logTextView);
    if (view == null) {
      return;
    }

    StringBuilder builder = new StringBuilder();
    builder.append("Blocked Sites:\n");
    for (String site : sites) {
      builder.append(site + "\n");
    }
    view.setText(builder.toString());
  }

  private void viewMTD() {
    if (MIVpnService.getMiVpnService() == null) {
      return;
    }
    // The MTD log is saved to its file first, so the read below sees current content.
    MIMTDManager.saveMTDLog(getApplicationContext());
    GlobalState application = (GlobalState) getApplication();
    application.printInfo(application);
    // Same flow as viewMILog, but reading the MTD log file with the same size cap.
    String logContent = MiLog.readFile(
        MiLog.getMTDLogFile(),
        GlobalState.logViewMaxSize,
        getString(R.string.log_truncated_msg));
    final TextView view = (TextView) findViewById(R.id.logTextView);
    if (view != null) {
      view.setText(logContent);
      final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
      if (null != scrollView) {
        // Same deferred scroll-to-bottom as in viewMILog, for the same layout-timing reason.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
              }
            });
          }
        });
      }
    }
  }
}
