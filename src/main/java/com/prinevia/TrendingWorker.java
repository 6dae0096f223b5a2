/*
 * Fetches, parses and caches a trending app-risk list of a set size. getQuery builds the request
 * URL, and parseResults turns the JSON array into AppRiskRecords, filling in details for installed
 * packages. onCompleted stores non-empty results in QueryCache under the query string and notifies
 * the listener, and loadCached reads that same cache entry back.
 */
package com.prinevia;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.apprisk.AppRisk;
import com.prinevia.zdetection.api.v1.apprisk.AppRiskQueryResult;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zdetection.utils.ZDetectionUrls;
import com.prinevia.zlog.ZLog;
import com.prinevia.apprisk.AppRiskRecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Determines the top N trending application threats.
 * N is configurable via the constructor.
 */
public class TrendingWorker extends AppRiskWorker {

    private final int count;

    private AppRiskQueryResult listener;

    public TrendingWorker(Context ctx, int count, AppRiskQueryResult listener) {
        super(ctx);
        this.count = count;
        this.listener = listener;
    }

    /**
     * Only writes a log line through ZLog with a TrendingWorker prefix.
     */
    private static void doHttpRequest(String msg) {
        ZLog.i("TrendingWorker: " + msg);
    }

    @Override
    public List<AppRisk> loadCached() {
        return QueryCache.of(getQuery()).getRisk();
    }

    @Override
    public String getQuery() {
        // An unset base URL yields an empty query, which then also serves as the cache key for
        // loadCached and onCompleted.
        if (ZDetectionUrls.getUrl("APPRISK_URL").length() <= 0) {
            return "";
        }

        // The suffix is appended directly, with no separator added; with count 10 it ends in
        // trending?n=10&platform=ANDROID.
        return ZDetectionUrls.getUrl("APPRISK_URL")
                .concat("trending?n=" + count + "&platform=ANDROID");
    }

    @Override
    public void onCompleted(List<AppRisk> records) {
        // Without a listener the records are neither cached nor delivered. An empty list is
        // delivered but never overwrites the cache.
        if ( listener != null ) {
            doHttpRequest("\tCalling listener: " + records.size());
            if (records.size() > 0) {
                QueryCache.of(getQuery()).save(records);
            }
            listener.onResult(records);
        }
    }

    @Override
    public List<AppRisk> parseResults(String json) {
        List<AppRisk> objects = new ArrayList<AppRisk>();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                // Parsing each element separately means one malformed entry is logged and skipped
                // while the rest are kept; input that is not an array yields an empty list.
                try {
                    AppRiskRecord rec = AppRiskRecord.fromJson(arr.getJSONObject(i));

                    // If the application is installed, fill in all the details.
                    if (ApkUtil.isPackageInstalled(rec.getPackageName())) {
                        rec.setWhitelisted(ZDetectionInternal.isAppWhiteListed(rec.getPackageName(), ApkUtil.getApkPath(rec.getPackageName())));
                        String label = ApkUtil.getApkLabel(rec.getPackageName());
                        if (!TextUtils.isEmpty(label)) {
                            rec.setAppLabel(label);
                        }
                    }
                    objects.add(rec);
                } catch (JSONException e) {
                    doHttpRequest("\tException: " + e);
                }
            }
        } catch (JSONException e) {
            doHttpRequest("\tNot an array result.");
        }
        doHttpRequest("\tparsed " + objects.size() + " results");
        return objects;
    }
}
