/*
 * Serves the detection database over content URIs: settings rows, a Wi-Fi whitelist, Wi-Fi
 * connection records and threats. Each public entry point matches the URI against the UriMatcher
 * built in onCreate and hands off to an internal method. That method reads or writes through
 * DatabaseHolder on the DetectionDbHelper database. Writes then notify observers on the base
 * collection URI chosen by resolveBaseUri. Threat reads are wrapped in EncryptedThreatCursor.
 * Changes under the settings or Wi-Fi whitelist URIs also rebuild a settings message from the
 * stored rows and push it through Zcloud.notifyZipsCommand, resetting configs to defaults if that
 * push throws.
 */
package com.prinevia.zdetection.db.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.text.TextUtils;

import com.prinevia.DatabaseHolder;
import com.prinevia.QueryBuilder;
import com.prinevia.EntityCursor;
import com.prinevia.ZConfigApplier;
import com.prinevia.DetectionDbHelper;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatCategory;
import com.prinevia.zdetection.api.v1.enums.ZConfigs;
import com.prinevia.zdetection.apisecurity.EncryptedThreatCursor;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.db.model.WifiConnection;
import com.prinevia.zdetection.db.model.WifiWhitelist;
import com.prinevia.zdetection.db.model.ZConfig;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Content provider whose query, insert, update and delete all depend on onCreate having set
 * uriMatcher and dbHelper first.
 */
public class ZDetectionProvider extends ContentProvider
{
    /**
     * Static Constructor
     */
    static
    {
        // Runs once when the class is loaded, so it completes before any instance's onCreate and
        // before any dbHelper is constructed.
        DetectionDbHelper.init();
    }

    /**
     * Privates
     */
    private static final int URI_CODE_SETTINGS = 1;
    /**
     * Each code is registered with addURI in onCreate and compared in every switch below; the
     * codes must stay distinct because match returns a single code per URI.
     */
    private static final int URI_CODE_SETTING = 2;
    private static final int URI_CODE_WHITELIST_WIFI = 5;
    private static final int URI_CODE_WHITELIST_WIFI_SPECIFIC = 6;
    private static final int URI_CODE_THREATS = 7;
    private static final int URI_CODE_THREAT_BY_ID = 8;
    private static final int URI_CODE_THREAT_BY_UUID = 9;
    private static final int URI_CODE_SETTINGS_UPDATE_INTERNAL = 10;
    private static final int URI_CODE_THREATS_NETWORK = 11;
    private static final int URI_CODE_THREATS_DEVICE = 12;
    private static final int URI_CODE_THREATS_APPS = 13;
    private static final int URI_CODE_WIFICONNECTIONS = 14;
    private static final int URI_CODE_WIFICONNECTIONS_BSSID = 15;
    private static final int URI_CODE_THREATS_BY_TYPE = 16;

    /**
     * Created in onCreate; every read and write below obtains its database from this helper.
     */
    private DetectionDbHelper dbHelper;
    /**
     * Returns NO_MATCH for URIs no pattern covers, which sends them to the default branch of each
     * switch.
     */
    private UriMatcher uriMatcher;



    /**
     * Implementations
     */
    @Override
    public boolean onCreate()
    {
        Zcloud.no_op_load();
        logMessage("start: onCreate");
        // Every pattern uses the same authority that the static getContentUri builders use, so
        // URIs built by those helpers match here; "*" matches exactly one path segment of any
        // text.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(getAuthority(getContext()), "settings", URI_CODE_SETTINGS);
        uriMatcher.addURI(getAuthority(getContext()), "settings/*", URI_CODE_SETTING);
        uriMatcher.addURI(getAuthority(getContext()), "wifiwhitelist", URI_CODE_WHITELIST_WIFI);
        uriMatcher.addURI(getAuthority(getContext()), "wifiwhitelist/*", URI_CODE_WHITELIST_WIFI_SPECIFIC);
        uriMatcher.addURI(getAuthority(getContext()), "threats", URI_CODE_THREATS);
        uriMatcher.addURI(getAuthority(getContext()), "threats/id/*", URI_CODE_THREAT_BY_ID);
        // For example, /threats/uuid/abc matches here with path segments [threats, uuid, abc],
        // which is why the threat lookups read the key from getPathSegments().get(2).
        uriMatcher.addURI(getAuthority(getContext()), "threats/uuid/*", URI_CODE_THREAT_BY_UUID);
        uriMatcher.addURI(getAuthority(getContext()), "threats/type/*", URI_CODE_THREATS_BY_TYPE);
        uriMatcher.addURI(getAuthority(getContext()), "settings_update_internal", URI_CODE_SETTINGS_UPDATE_INTERNAL);
        uriMatcher.addURI(getAuthority(getContext()), "threats/network", URI_CODE_THREATS_NETWORK);
        uriMatcher.addURI(getAuthority(getContext()), "threats/apps", URI_CODE_THREATS_APPS);
        uriMatcher.addURI(getAuthority(getContext()), "threats/device", URI_CODE_THREATS_DEVICE);
        uriMatcher.addURI(getAuthority(getContext()), "wifi", URI_CODE_WIFICONNECTIONS);
        uriMatcher.addURI(getAuthority(getContext()), "wifi/bssid/*", URI_CODE_WIFICONNECTIONS_BSSID);
        // The helper is created after the matcher, and both must exist before any CRUD call
        // arrives.
        dbHelper = new DetectionDbHelper(getContext());
        logMessage("end: onCreate");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        logMessage("start: query: " + uri);
        ensureInitialized();

        // Returns an unnotified cursor, or propagates the RuntimeException thrown for an unknown
        // URI.
        Cursor cursor = internal_query(uri, projection, selection, selectionArgs, sortOrder);
        if (cursor != null)
        {
            // Registers the base collection URI rather than the exact one, so a cursor for
            // /threats/uuid/abc is refreshed when any change notifies /threats.
            cursor.setNotificationUri(getContext().getContentResolver(), resolveBaseUri(uri));
        }
        logMessage("end: query: " + uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri)
    {
        // Collections get dir types and single rows get item types; URIs with no case here,
        // including threats/network, threats/apps, threats/device and settings_update_internal,
        // fall through to null.
        switch (uriMatcher.match(uri))
        {
            case URI_CODE_SETTINGS:
                return "vnd.android.cursor.dir/vnd.com.prinevia.zdetection.provider.settings";
            case URI_CODE_SETTING:
                return "vnd.android.cursor.item/vnd.com.prinevia.zdetection.provider.settings";
            case URI_CODE_WHITELIST_WIFI:
                return "vnd.android.cursor.dir/vnd.com.prinevia.zdetection.provider.wifiwhitelist";
            case URI_CODE_WHITELIST_WIFI_SPECIFIC:
                return "vnd.android.cursor.item/vnd.com.prinevia.zdetection.provider.wifiwhitelist";
            case URI_CODE_THREATS:
                return "vnd.android.cursor.dir/vnd.com.prinevia.zdetection.provider.threat";
            case URI_CODE_THREATS_BY_TYPE:
                return "vnd.android.cursor.dir/vnd.com.prinevia.zdetection.provider.threat";
            case URI_CODE_THREAT_BY_ID:
            case URI_CODE_THREAT_BY_UUID:
                return "vnd.android.cursor.item/vnd.com.prinevia.zdetection.provider.threat";
            case URI_CODE_WIFICONNECTIONS:
            case URI_CODE_WIFICONNECTIONS_BSSID:
                return "vnd.android.cursor.item/vnd.com.prinevia.zdetection.provider.wifi";
        }
        return null; // unhandled.
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        logMessage("start: insert: " + uri);
        ensureInitialized();
        try
        {
            // Only a SQLiteConstraintException is swallowed; in that case no notification is sent
            // and the caller receives null, while other exceptions from insertInternal propagate.
            Uri ret = insertInternal(uri, values);
            notifyUriChanged(resolveBaseUri(uri));
            logMessage("end: insert: " + uri);
            return ret;
        }
        catch (SQLiteConstraintException ignored)
        {
        }
        logMessage("end: insert: " + uri);
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        ensureInitialized();

        logMessage("start: delete: " + uri);
        // The long from deleteInternal is narrowed to int; the notification is sent even when zero
        // rows were deleted, but not when deleteInternal throws.
        int ret = (int) deleteInternal(uri, selection, selectionArgs);
        notifyUriChanged(resolveBaseUri(uri));
        logMessage("end: delete: " + uri);
        return ret;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        ensureInitialized();

        logMessage("start: update: " + uri);
        // A failed settings validation throws inside updateInternal, so neither the write nor the
        // notification happens.
        int ret = (int) updateInternal(uri, values, selection, selectionArgs);
        notifyUriChanged(resolveBaseUri(uri));
        logMessage("end: update: " + uri);
        return ret;
    }

    /**
     * Helpers
     */
    private void logMessage(String message)
    {
        // Prefixes the thread name so interleaved calls from different binder threads can be told
        // apart in the log.
        ZLog.i("ZDetectionProvider(" + Thread.currentThread().getName() + "): " + message);
    }

    private void notifyUriChanged(Uri notifyUri)
    {
        logMessage("Start: Notifying listeners about content provider changes: notifyUri=" + notifyUri);
        // A null observer means no registered observer is excluded from the notification.
        getContext().getContentResolver().notifyChange(notifyUri, null);
        /* notify changes to the engine */
        if (notifyUri.equals(getContentUriSettings(getContext()))
                || notifyUri.equals(getContentUriWhitelistApp(getContext()))
                || notifyUri.equals(getContentUriWhitelistWifi(getContext())))
        {
            try
            {
                // sendSettingsToNative runs on this thread, so an exception thrown while building
                // or sending reaches this catch.
                sendSettingsToNative();
            }
            catch (Exception e)
            {
                ZLog.w("Resetting content provider to default settings");
                // Deletes every ZConfig row and reinserts the helper's defaults; Wi-Fi whitelist
                // rows are kept and included in the retry.
                DatabaseHolder.getInstance().forDatabase(dbHelper.getWritableDatabase()).deleteAll(ZConfig.class);
                dbHelper.insertDefaultConfigs(dbHelper.getWritableDatabase());
                try
                {
                    // If the push fails again after the reset, the failure is dropped and the
                    // defaults stay in the database.
                    sendSettingsToNative();
                }
                catch (Exception ignored)
                {
                }
            }
        }
        logMessage("End: Notifying listeners about content provider changes: notifyUri=" + notifyUri);
    }

    private Uri insertInternal(Uri uri, ContentValues values)
    {
        logMessage("start: insertInternal");
        long id;
        switch (uriMatcher.match(uri))
        {
            case URI_CODE_WHITELIST_WIFI:
            case URI_CODE_WHITELIST_WIFI_SPECIFIC:
                // The specific-item pattern inserts into the same table; the path segment is not
                // used, only the bssid in values.
                DatabaseHolder.getInstance().forDatabase(dbHelper.getWritableDatabase()).insert(WifiWhitelist.class, values);
                logMessage("end: insertInternal");
                return Uri.parse(getContentUriWhitelistWifi(getContext()) + "/" + values.getAsString("bssid"));

            case URI_CODE_WIFICONNECTIONS:

                DatabaseHolder.getInstance().forDatabase(dbHelper.getWritableDatabase()).insert(WifiConnection.class, values);
                logMessage("end: insertInternal");
                // The returned /wifi/bssid/<bssid> URI matches URI_CODE_WIFICONNECTIONS_BSSID, so
                // a caller can query the connections for that bssid with it.
                return Uri.parse(getContentUriWifi(getContext()) + "/bssid/" + values.getAsString("bssid"));

            case URI_CODE_THREATS:
            case URI_CODE_THREAT_BY_UUID:
            case URI_CODE_THREAT_BY_ID:
            case URI_CODE_THREATS_BY_TYPE:

        /* decrypt threat forensic json */
                values.put("threatForensicJSON", EncryptedThreatCursor.decryptThreatJson(values.getAsString("threatForensicJSON")));

                // All four threat patterns insert the same way and ignore their path segments.
                // Before the insert, the threatForensicJSON value was replaced by the output of
                // decryptThreatJson. The returned /threats/id/<row id> matches
                // URI_CODE_THREAT_BY_ID.
                id = DatabaseHolder.getInstance().forDatabase(dbHelper.getWritableDatabase()).insert(Threat.class, values);
                logMessage("end: insertInternal");
                return Uri.parse(getContentUriThreats(getContext()) + "/id/" + id);

            // Writes nothing; the insert caller then notifies the settings base URI, so inserting
            // here serves only to trigger a fresh settings push.
            case URI_CODE_SETTINGS_UPDATE_INTERNAL:
                logMessage("end: insertInternal");
                return getContentUriSettingsUpdateInternal(getContext());

            default:
                // Thrown to the caller of insert, since only constraint exceptions are caught
                // there.
                throw new RuntimeException("Uri " + uri + " does not allow inserts");
        }
    }

    private long deleteInternal(Uri uri, String selection, String[] selectionArgs)
    {
        logMessage("start: deleteInternal: " + uri);
        int match = uriMatcher.match(uri);
        switch (match)
        {
            case URI_CODE_WHITELIST_WIFI:
                logMessage("end: deleteInternal: " + uri);
                // Passes the caller's selection through unchanged; a null selection deletes every
                // whitelist entry.
                return DatabaseHolder.getInstance().forDatabase(dbHelper.getWritableDatabase()).deleteWhere(WifiWhitelist.class, selection, selectionArgs);

            case URI_CODE_WHITELIST_WIFI_SPECIFIC:
                logMessage("end: deleteInternal: " + uri);

                // Segment 1 is the bssid in /wifiwhitelist/<bssid>.
                return DatabaseHolder.getInstance().forDatabase(dbHelper.getWritableDatabase()).deleteWhere(WifiWhitelist.class, "bssid = ?", uri.getPathSegments().get(1));

            case URI_CODE_THREATS:
                // The guard rejects any threats URI with more than one path segment, so
                // single-threat deletes are refused here.
                if (uri.getPathSegments().size() != 1)
                    throw new RuntimeException("Uri " + uri + " does not allow individual deletes.");

                // The caller's selection is ignored; every threat row is visited and deleted one
                // entity at a time, and count records how many were visited.
                int count = 0;
                EntityCursor<Threat> cr = null;
                logMessage("Deleting all threats...");
                try
                {
                    cr = DatabaseHolder.getInstance().forDatabase(dbHelper.getWritableDatabase()).query(Threat.class).iterate();
                    for (Threat rec : cr)
                    {
                        count++;
                        DatabaseHolder.getInstance().forDatabase(dbHelper.getWritableDatabase()).delete(rec);
                    }
                }
                finally
                {
                    // The finally block closes the iterating cursor even when a delete throws
                    // partway through.
                    if (cr != null)
                    {
                        cr.close();
                    }
                }

                logMessage("Deleted: " + count);
                logMessage("end: deleteInternal: " + uri);
                return count;

            default:
                throw new RuntimeException("Uri " + uri + " does not allow deletes. Match=" + match);
        }
    }

    private long updateInternal(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        logMessage("start: updateInternal: " + uri);
        switch (uriMatcher.match(uri))
        {
            case URI_CODE_WHITELIST_WIFI_SPECIFIC:
                logMessage("end: updateInternal: " + uri);
                // Updates the whitelist row whose bssid equals segment 1 of
                // /wifiwhitelist/<bssid>.
                return DatabaseHolder.getInstance().forDatabase(dbHelper.getWritableDatabase()).update(WifiWhitelist.class, values, "bssid = ?", uri.getPathSegments().get(1));
            case URI_CODE_WIFICONNECTIONS:

                logMessage("end: updateInternal: " + uri);

                // Applies the caller's selection and arguments to the Wi-Fi connection table.
                return DatabaseHolder.getInstance().forDatabase(dbHelper.getWritableDatabase()).update(WifiConnection.class, values, selection, selectionArgs);

            case URI_CODE_SETTING:
                logMessage("updateInternal: pathsegment" + uri.getPathSegments().get(1));

                // setConfigValue throws on an unknown key or invalid enum number before any row is
                // written; a missing "value" entry makes the Integer unboxing throw.
                setConfigValue(uri.getPathSegments().get(1), values.getAsInteger("value"));

                // A change to the engine state also sets the DETECTION_MODIFIED_FROM row to 1,
                // before the requested row itself is updated.
                if (uri.getPathSegments().get(1).equals(ZConfigs.DETECTION_ENGINE_STATE.getTextKey()))
                {
                    ContentValues sourceValueUpdate = new ContentValues();
                    sourceValueUpdate.put("value", 1);
                    logMessage("Update detection modified from rows" + DatabaseHolder.getInstance().forDatabase(dbHelper.getWritableDatabase()).update(ZConfig.class, sourceValueUpdate, "key = ?", ZConfigs.DETECTION_MODIFIED_FROM.getTextKey()));
                }
                logMessage("end: updateInternal: " + uri);

                // The returned count covers only the requested key's row, not the
                // DETECTION_MODIFIED_FROM update.
                return DatabaseHolder.getInstance().forDatabase(dbHelper.getWritableDatabase()).update(ZConfig.class, values, "key = ?", uri.getPathSegments().get(1));
            case URI_CODE_THREAT_BY_UUID:
                logMessage("end: updateInternal: " + uri);

                // Uses the raw SQLiteDatabase update on the "Threat" table, keyed by the UUID in
                // segment 2 of /threats/uuid/<uuid>.
                return dbHelper.getWritableDatabase().update("Threat", values, "threatUUID = ?", new String[]{uri.getPathSegments().get(2)});
            default:
                throw new RuntimeException("Uri " + uri + " does not allow updates");
        }
    }

    private void sendSettingsToNative()
    {
        // The Runnable is executed with run(), not start(), so it runs on the calling thread and
        // returns only after the command is sent.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                logMessage("Sending app settings to native");
                ZipsZcloud.zEventSendApplicationSettings.Builder settings = ZipsZcloud.zEventSendApplicationSettings.newBuilder();
                // Every ZConfig row is applied to the settings builder through ZConfigApplier.
                EntityCursor<ZConfig> cursor = DatabaseHolder.getInstance().forDatabase(dbHelper.getReadableDatabase()).query(ZConfig.class).iterate();
                for (ZConfig config : cursor)
                {
                    ZConfigApplier.applyConfigSetting(settings, config);
                }
                cursor.close();

                // Whitelists
                EntityCursor<WifiWhitelist> cursorWhitelist =
                        DatabaseHolder.getInstance().forDatabase(dbHelper.getReadableDatabase())
                                .query(WifiWhitelist.class).iterate();
                // Each whitelisted bssid is added to the same message, so the push carries both
                // configs and the whitelist.
                for (WifiWhitelist whitelist : cursorWhitelist)
                {
                    settings.addBssidWhitelist(whitelist.bssid);
                }
                cursorWhitelist.close();

                // The message is stamped with the current wall-clock time in milliseconds.
                ZipsInternal.zCommandContentProviderSettings contentProviderSettings =
                        ZipsInternal.zCommandContentProviderSettings.newBuilder()
                                .setLocalSettings(settings)
                                .setTimestamp(System.currentTimeMillis())
                                .build();
                ZipsInternal.zIPSCommand command =
                        ZipsInternal.zIPSCommand.newBuilder()
                                .setResponseContentProviderSettings(contentProviderSettings)
                                .build();
                Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_CONTENT_PROVIDER_SETTINGS, command);
                logMessage("Done: Sending app settings to native");
            }
        }).run();
    }

    private void validateSettingValue(ZConfigs key, ZConfigs expectedEnum, Enum<?> value)
    {
        // Acts only when the key is the one this check covers; a null value means the generated
        // protobuf enum has no constant for the supplied number.
        if (key == expectedEnum && value == null)
        {
            throw new RuntimeException("Invalid settings value for key:" + key);
        }
    }

    private void setConfigValue(String key, int value)
    {
        ZConfigs foundKey = null;
        // Scans every ZConfigs constant; if two shared a text key, the later one would win.
        for (ZConfigs k : ZConfigs.values())
        {
            if (k.getTextKey().equals(key))
            {
                foundKey = k;
            }
        }

        if (foundKey == null)
        {
            // An unknown key aborts the update before any database write.
            throw new RuntimeException("Invalid settings key: " + key);
        }

        // Validate input values for enum types
        validateSettingValue(foundKey, ZConfigs.DETECTION_ENGINE_STATE, ZipsZcloud.zEventSendApplicationSettings.engine_state.valueOf(value));
        // Every check computes valueOf, but only the one whose expected key equals foundKey can
        // throw. For example, DETECTION_ENGINE_STATE with a number that engine_state does not
        // define throws, while other keys skip validation entirely.
        validateSettingValue(foundKey, ZConfigs.DETECTION_MODIFIED_FROM, ZipsZcloud.zEventSendApplicationSettings.engine_modification_source.valueOf(value));
        validateSettingValue(foundKey, ZConfigs.LOCAL_EVENT_DETAIL, ZipsZcloud.zEventSendApplicationSettings.event_detail.valueOf(value));
        validateSettingValue(foundKey, ZConfigs.LOCAL_EVENT_SEVERITY, ZipsZcloud.zEventSendApplicationSettings.event_severity.valueOf(value));
        validateSettingValue(foundKey, ZConfigs.REMOTE_EVENT_SEVERITY, ZipsZcloud.zEventSendApplicationSettings.event_severity.valueOf(value));
    }

    private Uri resolveBaseUri(Uri uri)
    {
        // Collapses each matched URI to the collection URI used for cursor notification and for
        // the settings-push decision in notifyUriChanged.
        switch (uriMatcher.match(uri))
        {
            case URI_CODE_SETTINGS:
            case URI_CODE_SETTING:
            case URI_CODE_SETTINGS_UPDATE_INTERNAL:
                return getContentUriSettings(getContext());

            case URI_CODE_WHITELIST_WIFI:
            case URI_CODE_WHITELIST_WIFI_SPECIFIC:
                return getContentUriWhitelistWifi(getContext());


            case URI_CODE_WIFICONNECTIONS:
            case URI_CODE_WIFICONNECTIONS_BSSID:
                return getContentUriWifi(getContext());

            case URI_CODE_THREAT_BY_ID:
            case URI_CODE_THREATS:
            case URI_CODE_THREAT_BY_UUID:
            case URI_CODE_THREATS_BY_TYPE:
                return getContentUriThreats(getContext());
        }
        // Unmatched codes, including threats/network, threats/apps and threats/device, fall back
        // to the root URI with no path.
        return getContentUri(getContext());
    }

    private void ensureInitialized()
    {

    }


    public static String getAuthority(Context context)
    {
        try
        {
            // For package com.example.app, the authority is com.example.app.zdetection.provider.
            return context.getPackageName() + ".zdetection.provider";
        }
        catch (Exception ex)
        {
            // If the authority cannot be computed from the context, use a predefined authority.
            return "com.prinevia.zdetection.zdetection.provider";
        }
    }

    public static Uri getContentUri(Context context)
    {
        return Uri.parse("content://" + getAuthority(context));
    }

    public static Uri getContentUriSettings(Context context)
    {
        return Uri.parse("content://" + getAuthority(context) + "/settings");
    }

    public static Uri getContentUriSettingsUpdateInternal(Context context)
    {
        return Uri.parse("content://" + getAuthority(context) + "/settings_update_internal");
    }

    public static Uri getContentUriWhitelistApp(Context context)
    {
        return Uri.parse("content://" + getAuthority(context) + "/appwhitelist");
    }

    public static Uri getContentUriWhitelistWifi(Context context)
    {
        return Uri.parse("content://" + getAuthority(context) + "/wifiwhitelist");
    }


    public static Uri getContentUriWifi(Context context)
    {
        return Uri.parse("content://" + getAuthority(context) + "/wifi");
    }

    public static Uri getContentUriThreats(Context context)
    {
        return Uri.parse("content://" + getAuthority(context) + "/threats");
    }

    /**
     * This URI matches a pattern only after a further segment is appended, e.g. /threats/type/5
     * becomes URI_CODE_THREATS_BY_TYPE, and its cursor is filtered by threatInternalId 5.
     */
    public static Uri getContentUriThreatsByType(Context context)
    {
        return Uri.parse("content://" + getAuthority(context) + "/threats/type");
    }

    public static Uri getContentUriThreatsNetwork(Context context)
    {
        return Uri.parse("content://" + getAuthority(context) + "/threats/network");
    }

    public static Uri getContentUriThreatsApps(Context context)
    {
        return Uri.parse("content://" + getAuthority(context) + "/threats/apps");
    }

    public static Uri getContentUriThreatsDevice(Context context)
    {
        return Uri.parse("content://" + getAuthority(context) + "/threats/device");
    }


    /**
     * Public and sets no notification URI; query wraps it to register one. The sortOrder and
     * projection parameters are not used by any branch.
     */
    public Cursor internal_query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        logMessage("start: internal_query: " + uri);
        switch (uriMatcher.match(uri))
        {
            case URI_CODE_WIFICONNECTIONS_BSSID:
                logMessage("end: internal_query: " + uri);
                // Segment 2 is the bssid in /wifi/bssid/<bssid>; the newest connection comes
                // first.
                return DatabaseHolder.getInstance().forDatabase(dbHelper.getReadableDatabase()).query(WifiConnection.class)
                        .where("bssid = ?", uri.getPathSegments().get(2))
                        .orderBy("connectTime DESC")
                        .getCursor();

            case URI_CODE_THREATS_BY_TYPE:
                logMessage("end: internal_query: " + uri);
                // Filters on threatInternalId equal to segment 2, so the "type" in the path is the
                // internal threat id.
                return new EncryptedThreatCursor(DatabaseHolder.getInstance().forDatabase(dbHelper.getReadableDatabase()).query(Threat.class)
                        .where("threatInternalId = ?", uri.getPathSegments().get(2))
                        .getCursor());

            case URI_CODE_THREAT_BY_ID:
                logMessage("end: internal_query: " + uri);
                return new EncryptedThreatCursor(DatabaseHolder.getInstance().forDatabase(dbHelper.getReadableDatabase()).query(Threat.class)
                        .where("_id = ?", uri.getPathSegments().get(2))
                        .getCursor());

            case URI_CODE_THREAT_BY_UUID:
                logMessage("end: internal_query: " + uri);
                return new EncryptedThreatCursor(DatabaseHolder.getInstance().forDatabase(dbHelper.getReadableDatabase()).query(Threat.class)
                        .where("threatUUID = ?", uri.getPathSegments().get(2))
                        .getCursor());

            case URI_CODE_THREATS:
                QueryBuilder.Query query = DatabaseHolder.getInstance().forDatabase(dbHelper.getReadableDatabase()).query(Threat.class);

                //Add the ignored threat internal ids to the filter.
                Collection<Integer> ignore = ZDetectionInternal.getThreatResponseManager().getHiddenThreatTypeIDs();
                // Hidden threat type ids are always excluded from this collection view, whatever
                // selection the caller passes.
                boolean hasIgnore = ignore.size() > 0;
                {
                    StringBuilder selectionBuilder = new StringBuilder();
                    if (hasIgnore)
                    {
                        // With hidden ids {3,7} and selection "mitigated = ?", the result is
                        // "threatInternalId NOT IN (3,7) AND (mitigated = ?)". The parentheses
                        // keep an OR in the caller's text inside the AND.
                        selectionBuilder.append("threatInternalId NOT IN (" + TextUtils.join(",", ignore) + ")");
                    }
                    if (!TextUtils.isEmpty(selection))
                    {
                        if (hasIgnore)
                        {
                            selectionBuilder.append(" AND ");
                        }
                        selectionBuilder.append("(").append(selection).append(")");
                    }

                    String newSelection = selectionBuilder.toString();
                    // With no hidden ids and an empty selection, no where clause is added, all
                    // threats are returned, and selectionArgs are not passed on.
                    if (!TextUtils.isEmpty(newSelection))
                    {
                        query.where(newSelection, selectionArgs);
                    }
                }
                logMessage("end: internal_query: " + uri);
                // Rows are ordered by mitigated ascending, then by newest threatTime within each
                // group.
                return new EncryptedThreatCursor(query.orderBy("mitigated, threatTime DESC")
                        .getCursor());

            case URI_CODE_SETTINGS:
                logMessage("end: internal_query: " + uri);
                return DatabaseHolder.getInstance().forDatabase(dbHelper.getReadableDatabase()).query(ZConfig.class)
                        .getCursor();
            case URI_CODE_WHITELIST_WIFI_SPECIFIC:
                logMessage("end: internal_query: " + uri);

                // Segment 1 is the bssid in /wifiwhitelist/<bssid>.
                return DatabaseHolder.getInstance().forDatabase(dbHelper.getReadableDatabase()).query(WifiWhitelist.class)
                        .where("bssid = ?", uri.getPathSegments().get(1))
                        .getCursor();
            case URI_CODE_WHITELIST_WIFI:
                logMessage("end: internal_query: " + uri);

                return DatabaseHolder.getInstance().forDatabase(dbHelper.getReadableDatabase()).query(WifiWhitelist.class)
                        .getCursor();

            case URI_CODE_SETTING:
                logMessage("end: internal_query: " + uri);

                // Segment 1 is the config key in /settings/<key>, the same text key that
                // setConfigValue matches against ZConfigs.
                return DatabaseHolder.getInstance().forDatabase(dbHelper.getReadableDatabase()).query(ZConfig.class)
                        .where("key = ?", uri.getPathSegments().get(1))
                        .getCursor();


            case URI_CODE_THREATS_NETWORK:
            case URI_CODE_THREATS_DEVICE:
            case URI_CODE_THREATS_APPS:
            {
                QueryBuilder.Query networkQuery = DatabaseHolder.getInstance().forDatabase(dbHelper.getReadableDatabase()).query(Threat.class);
                Collection<Integer> ignoreIds = ZDetectionInternal.getThreatResponseManager().getHiddenThreatTypeIDs();

                //Find all threat types of the requested category that are not ignored.
                Set<Integer> allowedTypes = new HashSet<>();
                // Each ThreatType whose id is not hidden and whose category matches the URI is
                // allowed; the device URI is handled by the final else branch.
                for (ThreatType tt : ThreatType.values())
                {
                    if (!ignoreIds.contains(tt.getValue()))
                    {
                        // The URI is re-matched on every iteration; the code cannot change within
                        // the loop, so each type is tested against the same category.
                        if (uriMatcher.match(uri) == URI_CODE_THREATS_NETWORK)
                        {
                            if (tt.getThreatCategory() == ThreatCategory.NETWORK)
                            {
                                allowedTypes.add(tt.getValue());
                            }
                        }
                        else if (uriMatcher.match(uri) == URI_CODE_THREATS_APPS)
                        {
                            if (tt.getThreatCategory() == ThreatCategory.APPLICATION)
                            {
                                allowedTypes.add(tt.getValue());
                            }
                        }
                        else
                        {
                            if (tt.getThreatCategory() == ThreatCategory.DEVICE)
                            {
                                allowedTypes.add(tt.getValue());
                            }
                        }

                    }
                }

                StringBuilder stringBuilder = new StringBuilder();
                // With allowed ids {1,4} and selection "mitigated = 0", the clause becomes
                // "threatInternalId  IN (1,4) AND (mitigated = 0)"; the order of ids from the
                // HashSet does not affect IN.
                stringBuilder.append("threatInternalId  IN (" + TextUtils.join(",", allowedTypes) + ")");
                if (!TextUtils.isEmpty(selection))
                {
                    stringBuilder.append(" AND ");
                    stringBuilder.append("(").append(selection).append(")");
                }

                logMessage("\t6");
                // Unlike the plain threats branch, a where clause is always added here, and
                // selectionArgs are passed even when selection is empty.
                networkQuery.where(stringBuilder.toString(), selectionArgs);
                logMessage("end: internal_query: " + uri);
                return new EncryptedThreatCursor(networkQuery.orderBy("mitigated, threatTime DESC")
                        .getCursor());
            }

            default:
                // Propagates out of query, so an unmatched URI fails the call instead of returning
                // null.
                throw new RuntimeException("Unknown URI");
        }
    }
}
