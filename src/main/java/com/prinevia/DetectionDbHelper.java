/*
 * Opens and maintains the local SQLite database "zdetection.db" at schema version 8, creating its
 * tables through the shared DatabaseHolder and seeding default configuration rows. A failed open,
 * including the deliberate failure on a downgrade, deletes the file and opens again, so onCreate
 * rebuilds it. A separate handler deletes the file when SQLite reports corruption.
 */
package com.prinevia;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.prinevia.zdetection.api.v1.enums.ZConfigs;
import com.prinevia.zdetection.db.model.SelfSignedCertAddress;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.db.model.WifiConnection;
import com.prinevia.zdetection.db.model.WifiWhitelist;
import com.prinevia.zdetection.db.model.ZConfig;
import com.prinevia.zdetection.internal.DetectionLoginManager;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zlog.ZLog;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class DetectionDbHelper extends SQLiteOpenHelper {
    /**
     * Path of the same file the superclass opens, kept so the open methods can delete it after a
     * failed open.
     */
    private File dbFile;

    static {
        // Runs once, when the class is initialized, so the models are registered before any
        // instance hands a database to DatabaseHolder in onCreate or onUpgrade; calling the empty
        // init() is enough to trigger it.
        DatabaseHolder.getInstance().registerModel(WifiWhitelist.class);
        DatabaseHolder.getInstance().registerModel(ZConfig.class);
        DatabaseHolder.getInstance().registerModel(Threat.class);
        DatabaseHolder.getInstance().registerModel(WifiConnection.class);
        DatabaseHolder.getInstance().registerModel(SelfSignedCertAddress.class);
    }

    private static final CorruptionHandler corruptionHandler = new CorruptionHandler();

    public DetectionDbHelper(Context context) {
        // A stored version below 8 leads to onUpgrade, one above 8 leads to onDowngrade; the null
        // argument keeps the default cursor factory.
        super(context, "zdetection.db", null, 8, corruptionHandler);
        dbFile = context.getDatabasePath("zdetection.db");
    }

    private static void log(String s) {
        ZLog.i("ZDetectionSQLOpenHelper: " + s);
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        log("getReadableDatabase()");
        // On SQLiteException, including the one thrown by onDowngrade, the file is deleted and the
        // open is retried once; a second failure propagates to the caller.
        try {
            return super.getReadableDatabase();
        } catch (SQLiteException e) {
            log("\tCaught: " + e);
            log("\tFile: " + dbFile.getAbsolutePath());
            log("\tDeleted the DB due to the db downgrade: " + dbFile.delete());
        }
        return super.getReadableDatabase();
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        log("getWritableDatabase()");
        try {
            return super.getWritableDatabase();
        } catch (SQLiteException e) {
            log("\tCaught: " + e);
            log("\tFile: " + dbFile.getAbsolutePath());
            log("\tDeleted the DB due to the onDownGradeFailedException(): " + dbFile.delete());
        }
        return super.getWritableDatabase();

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        DatabaseHolder.getInstance().forDatabase(db).createTables();

        // unique index on whitelisted networks
        db.execSQL("create unique index unique_bssid on WifiWhitelist(bssid);");
        // Seeds the config rows in the same pass that creates the tables, so a fresh or rebuilt
        // file starts with these values.
        insertDefaultConfigs(db);
        log("Created database tables");
    }

    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        log("onDowngrade(" + oldVersion + "," + newVersion + ")");
        // Throwing here makes the open methods delete the file, so the next open recreates it at
        // version 8 through onCreate.
        throw new SQLiteException("Downgrade Exception");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        log("Upgrading database from:" + oldVersion + "to: " + newVersion);
        DatabaseHolder.getInstance().forDatabase(db).upgradeTables();

        // For example, an upgrade from version 2 runs upgradeTables and then adds both unique
        // indexes; from version 3 or later only upgradeTables runs.
        if (oldVersion < 3) {
            db.execSQL("create unique index unique_bssid on WifiWhitelist(bssid);");
            db.execSQL("create unique index unique_app on AppWhitelist(packagename);");
        }

    }

    public void insertDefaultConfigs(SQLiteDatabase db) {
        DatabaseHolder.getInstance().forDatabase(db).save(new ZConfig(ZConfigs.DETECTION_MODIFIED_FROM, 0));
        DatabaseHolder.getInstance().forDatabase(db).save(new ZConfig(ZConfigs.DETECTION_ENGINE_STATE, 1));
        DatabaseHolder.getInstance().forDatabase(db).save(new ZConfig(ZConfigs.LOCAL_EVENT_DETAIL, 0));
        DatabaseHolder.getInstance().forDatabase(db).save(new ZConfig(ZConfigs.POLLING_INTERVAL, 1800));
        DatabaseHolder.getInstance().forDatabase(db).save(new ZConfig(ZConfigs.REMOTE_EVENT_SEVERITY, 1));
        DatabaseHolder.getInstance().forDatabase(db).save(new ZConfig(ZConfigs.LOCAL_EVENT_SEVERITY, 1));
    }

    /**
     * Intentionally left empty.
     */
    public static void init() {}

    /**
     * Helper CorruptionHandler class to delete DB on corruption.
     */
    private static class CorruptionHandler implements DatabaseErrorHandler {
        @Override
        public void onCorruption(SQLiteDatabase dbObj) {
            log("onCorruption(" + (dbObj != null ? dbObj.getPath() : "") + ")");
            if (dbObj != null) {
                try {
                    // A failed close is ignored so the file deletion below still runs.
                    dbObj.close();
                } catch (SQLiteException e) {}

                boolean ret = new File(dbObj.getPath()).delete();
                // The two stats are reset and a scan check is scheduled 60 seconds (60000 ms)
                // ahead only if the file was actually removed; a null database is only logged.
                if (ret) {
                    ZipsStatistics.setStat("STAT_MALWARE_DATE", 0L);
                    ZipsStatistics.setStat("STAT_MALWARE_START", 0L);
                    DetectionLoginManager.getInstance().scheduleScanCheck(TimeUnit.SECONDS.toMillis(60));
                }
                log("\tdeleted=" + ret);
            }
        }
    }
}
