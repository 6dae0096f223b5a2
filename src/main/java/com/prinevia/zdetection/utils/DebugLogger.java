/*
 * Keeps two newest-first lists of log entries, a general debug log and a scan log, and writes each
 * as a JSON string to a private SharedPreferences file after every change. The constructor reloads
 * both lists, the limit and the level from preferences. logEvent filters entries by level, while
 * logScanEvent records everything at DEBUG. A single lock object guards both lists. Java monitors
 * are reentrant, so the nested synchronized calls from logEvent and logScanEvent into the helpers
 * do not deadlock.
 */
package com.prinevia.zdetection.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinevia.zdetection.api.v1.ZLogEntry;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DebugLogger {
    private List<ZLogEntry> logs = new ArrayList<>();
    private final Object      lock = new Object();
    private Context           context;
    /**
     * Field default only; when preferences exist, the constructor replaces it with the stored
     * level, which defaults to WARNING.
     */
    private ZLogLevel         logLevel = ZLogLevel.DEBUG;
    /**
     * Caps the debug list only; the scan list always uses the fixed cap of 1000 in trimToLimit.
     */
    private int               logLimit = 100;
    private List<ZLogEntry> scanLogs = new ArrayList<>();

    public DebugLogger(Context context){
        this.context = context;

        SharedPreferences prefs = getPreferences();

        if(prefs != null) {
            JSONArray existing;

            try {
                logInternal("Populating debug logs.");
                // If the stored text is missing or is not a JSON array, the JSONArray constructor
                // throws, the exception is swallowed and the list stays empty.
                existing = new JSONArray(prefs.getString("STAT_DEBUG_LOG", ""));

                if (existing.length() > 0)
                    logs.addAll(parseLogs(existing));

            } catch (Exception e) {
            }

            // Runs after loading, so a stored limit that differs from the current 100 trims the
            // reloaded entries; an equal value skips trimming and saving.
            setLogLimit(prefs.getInt("STAT_DEBUG_LOG_LIMIT", 100));

            try {
                logInternal("Populating scan logs.");
                existing = new JSONArray(prefs.getString("STAT_SCAN_LOG", ""));

                if (existing.length() > 0)
                    scanLogs.addAll(parseLogs(existing));

            } catch (Exception e) {

            }

            try {
                // An unknown stored name makes valueOf throw, which leaves the field at DEBUG.
                logLevel = ZLogLevel.valueOf(prefs.getString("STAT_DEBUG_LOG_LEVEL", ZLogLevel.WARNING.name()));
            } catch (Exception e) {
                logInternal("\tException: " + e);
            }
        }
    }

    /**
     * Rebuilds entries in stored order, which is newest first. An element missing epoch or logBody
     * is skipped, and an unreadable level falls back to DEBUG.
     */
    private List<ZLogEntry> parseLogs(JSONArray original){
        List<ZLogEntry> copy = new ArrayList<>();

        for(int index = 0; index < original.length(); index++){
            try {
                JSONObject obj = original.getJSONObject(index);
                if(obj != null){
                    Date date = new Date(obj.getLong("epoch"));

                    ZLogLevel level;

                    try {
                        level = ZLogLevel.valueOf(obj.getString("logLevel"));
                    } catch (Exception e){
                        level = ZLogLevel.DEBUG;
                    }

                    ZLogEntry log = ZLogEntry.create(context, level,  date, obj.getString("logBody"));


                    copy.add(log);
                }
            } catch (Exception e){
                logInternal("\tException building logs: " + e);
            }
        }

        return copy;
    }


    private void trimToLimit(List<ZLogEntry> toCheck){
        synchronized (lock) {
            int limit = 1000;

            // Identity comparison: only the scanLogs instance gets the 1000 cap, and any other
            // list uses logLimit.
            if(toCheck != scanLogs)
                limit = logLimit;

            while(toCheck.size() > limit){
                toCheck.remove(toCheck.size() - 1);
            }
        }
    }


    private SharedPreferences getPreferences(){
        if(context != null) {
            return context.getSharedPreferences("zdebug_log_2", Context.MODE_PRIVATE);
        } else {
            return null;
        }
    }

    /**
     * Empties only the debug list and persists the empty array; scan logs are left as they are.
     */
    public void clear(){
        synchronized (lock) {
            logs.clear();
        }

        saveLogs(logs);
    }

    /**
     * Returns a snapshot copy, so callers can iterate it without holding the lock while other
     * threads keep adding entries.
     */
    public List<ZLogEntry> getLogs(){
        List<ZLogEntry> result = new ArrayList<>();

        synchronized (lock) {
            result.addAll(logs);
        }

        return result;
    }

    public List<ZLogEntry> getScanLogs(){
        List<ZLogEntry> result = new ArrayList<>();

        synchronized (lock) {
            result.addAll(scanLogs);
        }

        return result;
    }

    public void logEvent(ZLogLevel newLevel, String message) {
        synchronized (lock) {
            if (shouldLog(newLevel)) {
                addEntry(logs, newLevel, message);

                //trim if needed.
                trimToLimit(logs);

                //persist
                saveLogs(logs);
            }
        }
    }


    public void logScanEvent(String s) {

        synchronized (lock) {
            addEntry(scanLogs, ZLogLevel.DEBUG, s);

            //trim if needed.
            trimToLimit(scanLogs);

            //persist
            saveLogs(scanLogs);
        }
    }

    /**
     * Not synchronized, and it does not filter existing entries; it only affects later logEvent
     * calls, and the new level is persisted.
     */
    public void setLogLevel(ZLogLevel newLevel){
        logLevel = newLevel;
        saveLogLevel();
    }

    public void setLogLimit(int limit){
        if(logLimit != limit) {
            // Out-of-range values fall back to 100: 0 or 1001 become 100, while 500 is kept. The
            // outer check compares the raw argument, so repeated calls with 2000 trim and save
            // each time.
            if(limit <= 0 || limit > 1000){
                logLimit = 100;
            } else {
                logLimit = limit;
            }

            trimToLimit(logs);
            saveLogLimit();
        }
    }

    private void saveLogLimit(){
        SharedPreferences prefs = getPreferences();

        if(prefs != null){
            prefs.edit().putInt("STAT_DEBUG_LOG_LIMIT",logLimit).apply();
        }
    }

    private void saveLogLevel(){
        SharedPreferences prefs = getPreferences();

        if(prefs != null){
            prefs.edit().putString("STAT_DEBUG_LOG_LEVEL", logLevel.name()).apply();
        }
    }

    private void saveLogs(List<ZLogEntry> toSave){
        SharedPreferences prefs = getPreferences();

        if(prefs != null){
            synchronized (lock){
                JSONArray toWrite = new JSONArray();

                for(ZLogEntry entry : toSave){
                    try{
                        JSONObject obj = new JSONObject();

                        obj.put("epoch",entry.getRawDate().getTime());
                        obj.put("logLevel", entry.getLevel().name());
                        obj.put("logBody", entry.getBody());

                        toWrite.put(obj);
                    } catch (Exception e){
                    }
                }

                // The list instance picks the preference key, so any list other than scanLogs is
                // written under the debug key.
                if(toSave == scanLogs)
                    prefs.edit().putString("STAT_SCAN_LOG", toWrite.toString()).apply();
                else
                    prefs.edit().putString("STAT_DEBUG_LOG", toWrite.toString()).apply();
            }
        }
    }

    // Private Methods //
    private boolean shouldLog(ZLogLevel toCheck) {

        logInternal("\tLogging Level: " + logLevel.ordinal());
        logInternal("\tEntry Level: " + toCheck.ordinal());

        // Compares ordinals only. With the level at ordinal 2, an entry at ordinal 1 is rejected,
        // and one at ordinal 2 or higher is kept.
        if (toCheck.ordinal() < logLevel.ordinal()) {
            logInternal("\tThis message is not high enough priority to log: " + toCheck);
            return false;
        } else {
            return true;
        }
    }


    private void addEntry(List<ZLogEntry> toSave, ZLogLevel level, String body){
        synchronized (lock) {
            // Inserting at the head keeps the list newest first, so trimToLimit, which removes
            // from the tail, discards the oldest entries.
            toSave.add(0, ZLogEntry.create(context, level, new Date(System.currentTimeMillis()), body));
        }
    }

    // Internal tracing is disabled.
    private static void logInternal(String msg) {
    }
}
