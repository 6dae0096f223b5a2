package com.elrero.centaur.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The profile viewer ("View profile" in the settings) on the configuration the EMM gave.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationViewerTest {

    @After
    public void tearDown() {
        ConfigurationParserJSON.setRawJson(null);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** label -> value of each row of a group. */
    private static Map<String, String> rows(ExpandableListView list, int group) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        Map<String, String> rows = new LinkedHashMap<>();
        for (int i = 0; i < adapter.getChildrenCount(group); i++) {
            View row = adapter.getChildView(group, i, i == adapter.getChildrenCount(group) - 1, null, list);
            rows.put(text(row, R.id.conf_item_label), text(row, R.id.conf_item_value));
        }
        return rows;
    }

    @Test
    public void showsTheGroupsAndRowsOfTheCurrentConfiguration() throws Exception {
        GlobalState state = (GlobalState) RuntimeEnvironment.getApplication();
        ConfigurationParserJSON.setRawJson(new JSONObject()
                .put("Server", "gw.corp.test")
                .put("Port", "8443")
                .put("Service", "sentry")
                .put("ClientCertAlias", "device-cert")
                .put("AddedRoutesList", "10.1.0.0/16;10.2.0.0/16")
                .put("DeviceUUID", "device-1")
                .toString());
        state.setVpnConfig(new ConfigurationParserJSON().getConfiguration(state));

        ConfigurationViewer viewer = Robolectric.buildActivity(ConfigurationViewer.class,
                new Intent(state, ConfigurationViewer.class)).setup().get();

        assertEquals("Profile", ((Toolbar) viewer.findViewById(R.id.toolbar_actionbar)).getTitle());
        ExpandableListView list = viewer.findViewById(R.id.conf_view);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        View general = adapter.getGroupView(0, false, null, list);
        assertEquals("General", text(general, R.id.conf_group_label));
        assertEquals("Configuration", text(general, R.id.conf_group_value));
        View sentry = adapter.getGroupView(1, false, null, list);
        assertEquals("Sentry", text(sentry, R.id.conf_group_label));
        assertEquals("gw.corp.test", text(sentry, R.id.conf_group_value));

        Map<String, String> global = rows(list, 0);
        assertEquals("device-1", global.get("DeviceUUID"));
        assertEquals("No", global.get("AllowBypass"));
        assertEquals("1,400", global.get("MTU"));
        assertEquals("-", global.get("DebugInfoRecipient"));
        // a tunnel's own values are not in the general group
        assertEquals(null, global.get("Port"));

        Map<String, String> tunnel = rows(list, 1);
        assertEquals("8,443", tunnel.get("Port"));
        assertEquals("sentry", tunnel.get("Service"));
        assertEquals("device-cert", tunnel.get("ClientCertAlias"));
        assertEquals("10.1.0.0/16\n10.2.0.0/16", tunnel.get("IPRoutes"));
        // values equal to the general ones are left out of a tunnel's group
        assertEquals(null, tunnel.get("TcpIdleTmoMs"));
    }

    @Test
    public void showsALocalDataSizeOfFourGibibytesAsItsNumber() throws Exception {
        GlobalState state = (GlobalState) RuntimeEnvironment.getApplication();
        ConfigurationParserJSON.setRawJson(new JSONObject()
                .put("MTDLicense", "eyJhbGciOiJSUzI1NiJ9.eyJ0ZW5hbnQiOiJjb3JwIn0.c2lnbmF0dXJl")
                .put("MTDDeviceUUID", "0b6c2f1e-2a47-4d1b-9b7e-3f0c8a1d5e21")
                .put("EnableAntiPhishing", "true")
                .toString());
        VpnConfiguration config = new ConfigurationParserJSON().getConfiguration(state);
        config.getTaggedConfiguration(VpnConfiguration.TAG_MTD).setMTDSize(4294967296L);
        state.setVpnConfig(config);

        ConfigurationViewer viewer = Robolectric.buildActivity(ConfigurationViewer.class,
                new Intent(state, ConfigurationViewer.class)).setup().get();

        ExpandableListView list = viewer.findViewById(R.id.conf_view);
        View mtd = list.getExpandableListAdapter().getGroupView(1, false, null, list);
        assertEquals("Anti-Phishing", text(mtd, R.id.conf_group_label));
        assertEquals("4,294,967,296", rows(list, 1).get("Local data size"));
    }
}
