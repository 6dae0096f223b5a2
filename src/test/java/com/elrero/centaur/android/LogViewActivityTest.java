package com.elrero.centaur.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.view.Menu;
import android.widget.TextView;

import com.elrero.common.MiLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/**
 * The log viewer, opened from the settings' "View logs" row.
 */
@RunWith(RobolectricTestRunner.class)
public class LogViewActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        GlobalState.logViewLogcat = false;
    }

    private LogViewActivity open() {
        return Robolectric.buildActivity(LogViewActivity.class, new Intent(app, LogViewActivity.class))
                .setup().get();
    }

    private static String shown(LogViewActivity viewer) {
        return ((TextView) viewer.findViewById(R.id.logTextView)).getText().toString();
    }

    @Test
    public void opensOnTheAppLog() {
        MiLog.i("LogViewActivityTest", "a line to find in the viewer");

        LogViewActivity viewer = open();

        assertTrue(shown(viewer).contains("a line to find in the viewer"));
    }

    @Test
    public void netStatsFromTheMenuAreWrittenToTheLogAndShown() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : cm.getAllNetworks()) {
            shadowOf(cm).setLinkProperties(network, new LinkProperties());
        }
        LogViewActivity viewer = open();
        String mark = "before net stats " + System.nanoTime();
        MiLog.i("LogViewActivityTest", mark);

        shadowOf(viewer).clickMenuItem(R.id.log_netstats);

        String shown = shown(viewer);
        assertTrue(shown.contains(mark));
        assertTrue(shown.substring(shown.indexOf(mark)).contains("*** Network Stats ***"));
    }

    @Test
    public void systemLogIsOfferedOnlyWhenTheAdvancedSettingsAskForIt() {
        LogViewActivity viewer = open();
        Menu menu = new RoboMenu(viewer);
        viewer.onCreateOptionsMenu(menu);
        viewer.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.log_view_system).isVisible());
        assertFalse(menu.findItem(R.id.log_view).isVisible());
        assertTrue(menu.findItem(R.id.log_netstats).isVisible());

        GlobalState.logViewLogcat = true;
        viewer.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.log_view_system).isVisible());
        // and the app log, to come back to
        assertTrue(menu.findItem(R.id.log_view).isVisible());
    }
}
