/*
 * Looks up the risk record for one package through the AppRiskWorker hooks, which its call() runs
 * in order: loadCached, then getQuery, parseResults and onCompleted. A record saved in
 * RiskLookupCache under the package name skips the remote request. From the remote JSON array,
 * only the entry for this package is kept. When the package is installed, that entry also gets the
 * local label and whitelist state. Every path ends in onCompleted, which saves one record, real or
 * empty, and hands it to each lookupResults callback.
 */
package com.prinevia;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.apprisk.AppRiskRecord;
import com.prinevia.zdetection.api.v1.apprisk.AppRisk;
import com.prinevia.zdetection.api.v1.apprisk.AppRiskLookupResult;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zdetection.utils.ZDetectionUrls;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Perform Remote lookup.
 */
public class AppRiskLookupWorker extends AppRiskWorker {

    private String packageName;
    /**
     * Filled by copying the constructor's list, so later changes to the caller's list do not add
     * or remove callbacks.
     */
    private List<AppRiskLookupResult> lookupResults = new ArrayList<>();

    public AppRiskLookupWorker(Context context, String packageName, List<AppRiskLookupResult> lookupResults) {
        super(context);
        this.packageName = packageName;
        this.lookupResults.addAll(lookupResults);
    }

    private static void log(String s) {
        ZLog.i("LookupWorker: " + s);
    }

    @Override
    public List<AppRisk> loadCached() {
        // A cache miss returns null rather than an empty list, because null is what call() treats
        // as a miss before it goes to the remote request.
        final RiskLookupCache cache = RiskLookupCache.of(getContext(), packageName);
        final AppRisk risk = cache.getRisk();
        if (risk != null) {
            List<AppRisk> result = new ArrayList<AppRisk>();
            result.add(risk);
            return result;
        }
        return null;
    }

    @Override
    public String getQuery() {
        log("getQuery()");

        // The block flag defaults to true when unset, so remote lookups stay off until
        // STAT_BLOCK_REMOTE_SCAN is stored as false, as UpdateCollectionPolicyCommand does for
        // periodic policies that collect installed apps.
        final boolean stat = ZipsStatistics.getBooleanStat("STAT_BLOCK_REMOTE_SCAN", true);
        if (stat || ZDetectionUrls.getUrl("APPRISK_URL").length() <= 0) {
            return "";
        }

        // For package com.foo, the query is the configured base URL followed by
        // apprisk?namespace=com.foo&platform=ANDROID.
        return ZDetectionUrls.getUrl("APPRISK_URL").concat("apprisk?namespace=" + packageName + "&platform=ANDROID");
    }

    @Override
    public void onCompleted(List<AppRisk> result) {
        log("onCompleted: " + result.size());
        AppRisk risk;
        // Only the first element is used. An empty list (from no network, an empty query, a
        // non-200 reply or no match) yields an empty record built from local package data, and it
        // is cached too, so the next call() is served from the cache.
        if (result.size() >= 1) {
            risk = result.get(0);
            log("\tResult: " + risk.toString());
            //Store to cache
            RiskLookupCache.of(getContext(), packageName).save(risk);

        } else {
            //Create empty entry
            risk = AppRiskRecord.create(packageName,
                    ApkUtil.getApkLabel(packageName),
                    ApkUtil.getDeveloperName(ZDetectionInternal.getAppContext(), packageName),
                    ZDetectionInternal.isAppWhiteListed(packageName, ApkUtil.getApkPath(packageName)));
            //Store empty record
            RiskLookupCache.of(getContext(), packageName).save(risk);
        }

        for (AppRiskLookupResult sub : lookupResults) {
            sub.onResult(risk);
        }
    }

    @Override
    public List<AppRisk> parseResults(String response) {
        log("parse (" + packageName + "): " + response);
        List<AppRisk> r = new ArrayList<AppRisk>();

        try {
            //check if it's an array

            JSONArray array = new JSONArray(response);

            // The array may hold records for several packages; the loop stops at the first one
            // whose package name matches, so at most one record is returned.
            for (int i = 0; i < array.length(); ++i) {
                try {
                    AppRiskRecord parsed = AppRiskRecord.fromJson(array.getJSONObject(i));

                    //might be an array of threats, filter by packageName
                    if (TextUtils.equals(parsed.getPackageName(), packageName)) {
                        // Local enrichment and the scan-date stat happen only for an installed
                        // package, and the server's label is kept when the local label is empty.
                        if (ApkUtil.isPackageInstalled(packageName)) {
                            parsed.setWhitelisted(ZDetectionInternal.isAppWhiteListed(packageName, ApkUtil.getApkPath(packageName)));
                            String apkLabel = ApkUtil.getApkLabel(packageName);

                            if (!TextUtils.isEmpty(apkLabel)) {
                                parsed.setAppLabel(apkLabel);
                            }

                            ZipsStatistics.setStat("STAT_APPRISK_SCAN_DATE", System.currentTimeMillis());
                        }
                        r.add(parsed);
                        break;
                    }

                } catch (JSONException jse) {
                    log("\tException: " + jse);
                }
            }

        } catch (JSONException jse) {
            //Failing is ok. We know it also might not be an array
            log("\tNot an array result.");
        }

        // With no match, an installed package still gets an empty record here; for a package that
        // is not installed, the list stays empty and onCompleted builds the empty record instead.
        if (r.size() == 0) {
            if (ApkUtil.isPackageInstalled(packageName)) {
                //Store empty record for an installed package
                AppRisk risk = AppRiskRecord.create(packageName,
                        ApkUtil.getApkLabel(packageName),
                        ApkUtil.getDeveloperName(ZDetectionInternal.getAppContext(), packageName),
                        ZDetectionInternal.isAppWhiteListed(packageName, ApkUtil.getApkPath(packageName)));
                r.add(risk);
            }
        }

        return r;
    }


}
