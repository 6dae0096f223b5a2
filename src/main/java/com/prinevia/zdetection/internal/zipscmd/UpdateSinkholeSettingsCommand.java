/*
 * Saves the sinkhole settings from a server command as JSON in private preferences on a background
 * thread, then tells a running VPN service to reload them. Before saving, each of the included and
 * excluded address lists is trimmed if it holds more than 1000 entries. Trimming drops entries
 * with an empty address, always keeps entries whose address is "default", and keeps other entries
 * until the new list holds 1000. The JSON string and an update time are written in a single apply.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prinevia.MessageJsonConverter;
import com.prinevia.ZcloudCommandHandler;
import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateSinkholeSettingsCommand implements ZcloudCommandHandler
{
    @Override
    public ZipsZcloud.zips_command_names forCommand()
    {
        return ZipsZcloud.zips_command_names.COMMAND_SINKHOLE_SETTINGS;
    }

    @Override
    public void handle(final Context context, ZipsZcloud.zIPSCommand command, String commandId)
    {
        // Declared final so the anonymous thread can read it after handle returns.
        final ZipsZcloud.SinkholeSettings sinkholeSettings = command.getSinkholeSettings();

        // Each command gets its own thread. Any exception, such as a missing JSON key, ends the
        // thread and is logged. If it fails before apply(), nothing is saved.
        new Thread() {
            public void run() {
                try
                {
                    SharedPreferences.Editor dstCacheEditor = context.getSharedPreferences(
                            "sinkhole_settings", Context.MODE_PRIVATE).edit();
                    JSONObject json = MessageJsonConverter.toJson(sinkholeSettings);

                    // getJSONArray throws if the key is absent, which ends the thread through the
                    // catch below without saving.
                    JSONArray included = json.getJSONArray("SinkholeIncludedAddresses");
                    // Lists of 1000 entries or fewer are stored unchanged, including empty
                    // addresses. A "default" entry is added even past the limit, so the result can
                    // exceed 1000; e.g. 1000 other entries kept, then a "default" at index 1100
                    // gives 1001 entries.
                    if (included.length() > 1000){
                        logMessage("Sinkhole included bigger than 1000 entries, trimming");
                        JSONArray preparedIncluded = new JSONArray();
                        for (int i = 0; i < included.length(); i++) {
                            JSONObject sinkholeObj = included.getJSONObject(i);
                            // getString throws if an entry has no Address key, which aborts the
                            // whole update.
                            if (!TextUtils.isEmpty(sinkholeObj.getString("Address"))){
                                if (sinkholeObj.getString("Address").equalsIgnoreCase("default")){
                                    preparedIncluded.put(sinkholeObj);
                                }
                                else if (preparedIncluded.length() < 1000){
                                    preparedIncluded.put(sinkholeObj);
                                }
                            }
                        }
                        json.put("SinkholeIncludedAddresses", preparedIncluded);
                    }

                    // Trimmed by the same rules as the included list.
                    JSONArray excluded = json.getJSONArray("SinkholeExcludedAddresses");
                    if (excluded.length() > 1000){
                        logMessage("Sinkhole excluded bigger than 1000 entries, trimming");
                        JSONArray preparedExcluded = new JSONArray();
                        for (int i = 0; i < excluded.length(); i++) {
                            JSONObject sinkholeObj = excluded.getJSONObject(i);
                            if (!TextUtils.isEmpty(sinkholeObj.getString("Address"))){
                                if (sinkholeObj.getString("Address").equalsIgnoreCase("default")){
                                    preparedExcluded.put(sinkholeObj);
                                }
                                else if (preparedExcluded.length() < 1000){
                                    preparedExcluded.put(sinkholeObj);
                                }
                            }
                        }
                        json.put("SinkholeExcludedAddresses", preparedExcluded);
                    }

                    // Stores the possibly trimmed JSON, not the original message.
                    dstCacheEditor.putString("SinkholeSettings", json.toString());
                    dstCacheEditor.putLong("update_time", System.currentTimeMillis());
                    dstCacheEditor.apply();

                    logMessage("handle()");
                    // Logs the original settings object, so the log shows the untrimmed lists.
                    logMessage("\tjson=" + sinkholeSettings.toString());
                    // When the service is not running, nothing is reloaded now and the settings
                    // only stay in preferences.
                    if (ZVpnService.IsRunning){
                        ZVpnService.runOnVpnService(context, new ZVpnService.VpnRunnable() {
                            @Override
                            public void run(ZVpnService vpnService) {
                                vpnService.reloadVPNSettings();
                            }
                        });
                    }
                }
                catch (Exception e) {
                    logMessage("handle() failed: " + e);
                }
            }
        }.start();

    }

    private void logMessage(String message)
    {
        ZLog.i("UpdateSinkholeSettings: " + message);
    }
}
