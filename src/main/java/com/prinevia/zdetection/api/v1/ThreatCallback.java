package com.prinevia.zdetection.api.v1;

import android.net.Uri;

/**
 * Notified of each new threat that passes the filter it was registered with.
 */
public interface ThreatCallback {
    void onThreat(Uri threatUri, Threat threat);
}
