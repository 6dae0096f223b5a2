package com.prinevia.zdetection.threatstate;

import android.content.Context;

import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;

/**
 * Tells observers of the app threats that the threat state changed after threats were mitigated
 * or deleted outside the content provider.
 */
public class ThreatStateUpdater {

    private ThreatStateUpdater() {
    }

    public static void update(Context context) {
        context.getContentResolver().notifyChange(ZDetectionProvider.getContentUriThreatsApps(context), null);
    }
}
