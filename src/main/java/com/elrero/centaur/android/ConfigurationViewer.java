/*
 * Shows the VPN configuration as a read-only two-level list. onCreate sets up the toolbar and
 * calls updateExpandableUI, which takes the VpnConfiguration from the GlobalState application
 * object, passes it to MIMTDManager.updateMtdDetails and then installs a ConfigurationAdapter on
 * the list. Group 0 is the global configuration and each further group is one tunnel tag, captured
 * when the adapter is built. getChildrenCount and getChild walk ConfigurationParser.confKeys with
 * the same filter on each entry's showInView mode, so counts and positions agree. getChildView
 * then looks up the entry's field through GSField and formats its value for display.
 */
package com.elrero.centaur.android;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.elrero.common.MiLog;
import com.elrero.common.utils.UtilHelper;

import java.util.Collection;

public class ConfigurationViewer extends MIActivity {

    private static final String TAG = "MIVPNRestrictionEditor";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.configuration_view);
        // The toolbar's navigation button calls onBackPressed, so it acts like the system back
        // key.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        toolbar.setTitle(R.string.profile_toolbar_text);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The adapter is built once here, so configuration changes made later show only when a new
        // adapter is installed.
        updateExpandableUI(true);

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    private boolean updateExpandableUI(boolean update_mtd) {
        VpnConfiguration gs = ((GlobalState) getApplication()).getVpnConfig();
        // Runs before the adapter is created, so the rows read the configuration only after this
        // refresh.
        MIMTDManager.updateMtdDetails(getApplicationContext(), gs);
        ConfigurationAdapter adapter = new ConfigurationAdapter(this, gs);
        ((ExpandableListView) findViewById(R.id.conf_view)).setAdapter(adapter);
        return true;
    }

    /**
     * Maps the configuration onto groups and rows, reading values from vpnCfg each time a row is
     * drawn rather than caching them.
     */
    class ConfigurationAdapter extends BaseExpandableListAdapter {

        Context context;

        ConfigurationParser cfgParser;

        VpnConfiguration vpnCfg;

        Object[] tags;

        ConfigurationAdapter(Context c, VpnConfiguration gs) {
            context = c;
            vpnCfg = gs;
            // toArray makes a new array, so the group count and order stay fixed even if the tag
            // collection changes afterwards.
            tags = gs.getTunnelTags().toArray();
            cfgParser = ConfigurationParserFactory.getParser(ConfigurationParserFactory.CfgParserType.FILE);
        }

        public int getGroupCount() {
            // With two tags this gives 3 groups: position 0 is global, positions 1 and 2 are
            // tags[0] and tags[1].
            return tags.length + 1; // + global
        }

        /**
         * Counts the entries a group shows: in a group whose tag is TAG_MTD only SHOW_FOR_MTD
         * entries count, the global group takes SHOW_IN_GLOBAL and every SHOW_FOR_DIFF entry, and
         * a tag group takes SHOW_FOR_TAG entries plus SHOW_FOR_DIFF entries whose tagged value
         * differs from the global one.
         */
        public int getChildrenCount(int groupPosition) {
            Object tag = getGroup(groupPosition);
            int cnt = 0;
            for (ConfigurationParser.CfgEntry ce : ConfigurationParser.confKeys) {
                // Tags are compared by identity here, not with equals.
                if (tag == VpnConfiguration.TAG_MTD) {
                    if (ce.showInView != ConfigurationParser.CfgShow.SHOW_FOR_MTD) {
                        continue;
                    }
                } else {
                    if ((ce.showInView == ConfigurationParser.CfgShow.SHOW_IN_GLOBAL) && (tag == VpnConfiguration.TAG_GLOBAL)) {
                        // add
                    } else if ((ce.showInView == ConfigurationParser.CfgShow.SHOW_FOR_TAG) && (tag != VpnConfiguration.TAG_GLOBAL)) {
                        // add
                    } else if (ce.showInView == ConfigurationParser.CfgShow.SHOW_FOR_DIFF) {
                        // in the global group every diff entry is shown
                        if (tag != VpnConfiguration.TAG_GLOBAL) {
                            // retrieve
                            ConfigurationParser.GSField f = ConfigurationParser.GSField.find(VpnConfiguration.class, ce.key, true);
                            // break ends the whole walk, so no entry after one with a missing
                            // field is counted; getChild breaks at the same point, keeping both in
                            // step.
                            if (f == null) {
                                break; // done
                            }
                            // compare
                            try {
                                // An equal value means the tag does not override the global
                                // setting, so the entry is left out of the tag group.
                                if (UtilHelper.areEqual(f.get(vpnCfg), f.get(vpnCfg.getTaggedConfiguration(tag)))) {
                                    continue;
                                }
                            } catch (Exception e) {
                                // A failed comparison hides the entry, matching getChild, which
                                // does not step past it either.
                                MiLog.reportException(TAG, e);
                                continue;
                            }
                        }
                    } else {
                        continue;
                    }
                }
                cnt++;
            }
            return cnt;
        }

        public Object getGroup(int groupPosition) {
            if (groupPosition == 0) {
                return VpnConfiguration.TAG_GLOBAL;
            }
            return tags[groupPosition - 1];
        }

        public Object getChild(int groupPosition, int childPosition) {
            Object tag = getGroup(groupPosition);
            // idx starts one above childPosition and drops once per shown entry, so it reaches 0
            // on the entry at that position: for childPosition 2 the third matching entry is
            // returned.
            int idx = childPosition + 1;

            for (ConfigurationParser.CfgEntry ce : ConfigurationParser.confKeys) {
                if (tag == VpnConfiguration.TAG_MTD) {
                    if (ce.showInView == ConfigurationParser.CfgShow.SHOW_FOR_MTD) {
                        idx--;
                    }
                } else {
                    if ((ce.showInView == ConfigurationParser.CfgShow.SHOW_IN_GLOBAL) && (tag == VpnConfiguration.TAG_GLOBAL)) {
                        idx--;
                    } else if ((ce.showInView == ConfigurationParser.CfgShow.SHOW_FOR_TAG) && (tag != VpnConfiguration.TAG_GLOBAL)) {
                        idx--;
                    } else if (ce.showInView == ConfigurationParser.CfgShow.SHOW_FOR_DIFF) {
                        if (tag != VpnConfiguration.TAG_GLOBAL) {
                            // retrieve
                            ConfigurationParser.GSField f = ConfigurationParser.GSField.find(VpnConfiguration.class, ce.key, true);
                            if (f == null) {
                                break; // done
                            }
                            // compare
                            try {
                                if (!UtilHelper.areEqual(f.get(vpnCfg), f.get(vpnCfg.getTaggedConfiguration(tag)))) {
                                    idx--;
                                }
                            } catch (Exception e) {
                                MiLog.reportException(TAG, e);
                            }
                        } else {
                            // In the global group every SHOW_FOR_DIFF entry is shown, as in
                            // getChildrenCount.
                            idx--;
                        }
                    }
                }

                // idx can only become 0 right after a decrement, so the entry returned is always
                // one that passed the filter.
                if (idx == 0) {
                    return ce;
                }
            }
            // Reached when childPosition is not below the group's child count.
            return null;
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Ids are plain positions, which is why hasStableIds reports false.
         */
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        public boolean hasStableIds() {
            return false;
        }

        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            Object tag = getGroup(groupPosition);
            String label;
            String value;
            if (convertView == null) {
                // Views are inflated once and reused, with a RowHolder stored in the view's tag to
                // skip repeated findViewById lookups.
                convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.configuration_group, null);
                RowHolder holder = new RowHolder();
                holder.label = (TextView)convertView.findViewById(R.id.conf_group_label);
                holder.label.setTypeface(null, Typeface.BOLD);
                holder.value = (TextView)convertView.findViewById(R.id.conf_group_value);
                holder.value.setTypeface(null, Typeface.BOLD);
                convertView.setTag(holder);
            }
            RowHolder holder = (RowHolder)convertView.getTag();
            // The global and MTD groups get fixed headings; any other tag shows its own name and
            // its server.
            if (VpnConfiguration.TAG_GLOBAL.equals(tag)) {
                label = "General";
                value = "Configuration";
            } else if (VpnConfiguration.TAG_MTD.equals(tag)) {
                label = "Anti-Phishing";
                value = "Details";
            } else {
                label = tag.toString();
                value = vpnCfg.getTaggedServer(tag);
            }
            holder.label.setText(label);
            holder.value.setText(value);
            return convertView;
        }

        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            Object tag = getGroup(groupPosition);
            ConfigurationParser.CfgEntry ce = (ConfigurationParser.CfgEntry)getChild(groupPosition, childPosition);
            if (convertView == null) {
                convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.configuration_item, null);
                RowHolder holder = new RowHolder();
                holder.label = (TextView)convertView.findViewById(R.id.conf_item_label);
                holder.value = (TextView)convertView.findViewById(R.id.conf_item_value);
                convertView.setTag(holder);
            }
            RowHolder holder = (RowHolder)convertView.getTag();
            // set label
            holder.label.setText(ce.displayLabel);
            TextView tv = holder.value;
            // set value
            ConfigurationParser.GSField f = ConfigurationParser.GSField.find(VpnConfiguration.class, ce.key, true);
            if (f != null) {
                try {
                    Object pv;
                    // retrieve the value
                    if (tag == VpnConfiguration.TAG_GLOBAL) {
                        pv = f.get(vpnCfg);
                    } else {
                        pv = f.get(vpnCfg.getTaggedConfiguration(tag));
                    }
                    // determine display string
                    String text;
                    // Null values, zero numbers and empty collections fall back to showForZero;
                    // other non-number, non-collection values use toString unless hideValue
                    // replaces them with "<available>".
                    if (pv == null) {
                        text = ce.showForZero;
                    } else if (pv instanceof Boolean) {
                        boolean enabled = ((Boolean)pv).booleanValue();
                        text = context.getString(enabled ? R.string.yes : R.string.no);
                    } else if (pv instanceof Integer) {
                        boolean enabled = ((Integer)pv).intValue() != 0;
                        // "%,d" groups digits by the default locale, so 1234567 shows as 1,234,567
                        // in an English locale.
                        text = enabled ? String.format("%,d", pv) : ce.showForZero;
                    } else if (pv instanceof Long) {
                        boolean enabled = ((Long)pv).longValue() != 0;
                        text = enabled ? String.format("%,d", pv) : ce.showForZero;
                    } else if (pv instanceof Collection) {
                        boolean enabled = ((Collection<?>)pv).size() != 0;
                        // Each ';' in the joined string becomes a line break, putting one item per
                        // line.
                        text = enabled ? VpnConfiguration.list2String((Collection<?>)pv).replace(";", "\n") : ce.showForZero;
                    } else {
                        // plain string
                        text = ce.hideValue ? "<available>" : pv.toString();
                    }
                    // and set it
                    tv.setText(text);
                } catch (Exception e) {
                    // On failure the error is logged and the value text is not updated.
                    MiLog.reportException(TAG, e);
                }
            }

            return convertView;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Rows are display-only and cannot be selected.
            return false;
        }

        /**
         * Caches a row's two text views so reused views skip the lookups.
         */
        class RowHolder {
            TextView label;
            TextView value;
        }
    }
}
