/*
 * Runs a free-text app-risk search through the AppRiskWorker steps, keyed by the query string. A
 * list stored in QueryCache for that query is returned without a request. Otherwise the URL
 * carries the encoded query and the wanted result count. Every parsed record is kept, and
 * installed packages are enriched from local data. onCompleted stores whatever list arrives in the
 * cache and passes it to the optional listener.
 */
package com.prinevia;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.apprisk.AppRiskRecord;
import com.prinevia.zdetection.api.v1.apprisk.AppRisk;
import com.prinevia.zdetection.api.v1.apprisk.AppRiskQueryResult;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zdetection.utils.ZDetectionUrls;
import com.prinevia.zlog.ZLog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Perform Remote lookup.
 */
public class QueryWorker extends AppRiskWorker {

    private final int resultCount;
    private String query;
    private AppRiskQueryResult listener;

    public QueryWorker(Context context, String query, int resultCount, AppRiskQueryResult listener) {
        super(context);
        this.resultCount = resultCount;
        this.query = query;
        this.listener = listener;
    }

    private static void log(String s) {
        ZLog.i("QueryWorker: " + s);
    }

    @Override
    public List<AppRisk> loadCached() {
        // A null from the cache means a miss, which lets call() go on to the remote request.
        final QueryCache cache = QueryCache.of(query);
        return cache.getRisk();
    }

    @Override
    public String getQuery() {
        log("getQuery()");

        // Unlike the single-package lookup, no block-scan stat is checked here; only an empty base
        // URL disables the query.
        if (ZDetectionUrls.getUrl("APPRISK_URL").length() <= 0) {
            return "";
        }

        // The single-argument encode turns spaces into plus signs, so "maps app" with a count of 5
        // becomes apprisk?q=maps+app&n=5&platform=ANDROID after the base URL.
        String urlEncoded = URLEncoder.encode(query);
        return ZDetectionUrls.getUrl("APPRISK_URL").concat("apprisk?q=" + urlEncoded + "&n=" + resultCount + "&platform=ANDROID");
    }

    @Override
    public void onCompleted(List<AppRisk> result) {
        log("onCompleted: " + result.size());
        //Store to cache
        QueryCache.of(query).save(result);
        if (listener != null) {
            log("\tCalling listener: " + result.size());
            listener.onResult(result);
        }
    }

    @Override
    public List<AppRisk> parseResults(String response) {
        List<AppRisk> r = new ArrayList<AppRisk>();
        try {
            //check if it's an array
            final JSONArray array = new JSONArray(response);
            for (int i = 0; i < array.length(); ++i) {
                try {
                    final AppRiskRecord parsed = AppRiskRecord.fromJson(array.getJSONObject(i));

                    //Check if record is installed so we can update whitelisting
                    if (ApkUtil.isPackageInstalled(parsed.getPackageName())) {
                        parsed.setWhitelisted(ZDetectionInternal.isAppWhiteListed(parsed.getPackageName(), ApkUtil.getApkPath(parsed.getPackageName())));

                        String appLabel = ApkUtil.getApkLabel(parsed.getPackageName());

                        if (!TextUtils.isEmpty(appLabel)) {
                            parsed.setAppLabel(appLabel);
                        }
                    }
                    r.add(parsed);
                } catch (JSONException jse) {
                    // A malformed element is logged and skipped, and the remaining elements are
                    // still parsed.
                    log("\tException: " + jse);
                }
            }

        } catch (JSONException jse) {
            //Failing is ok. We know it also might not be an array
            log("\tNot an array result.");
        }

        log("\tparsed " + r.size() + " results");

        return r;
    }


}
