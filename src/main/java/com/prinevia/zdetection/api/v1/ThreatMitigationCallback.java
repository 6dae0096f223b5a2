package com.prinevia.zdetection.api.v1;

import android.net.Uri;

/**
 * Notified when a threat has been mitigated.
 */
public interface ThreatMitigationCallback {
    void onThreatMitigation(Uri threatUri, Threat threat);
}
