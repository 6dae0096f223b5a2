/*
 * Receives a threat report; ZDD delivers it on its single callback thread.
 */
package com.prinevia.zdd;

public interface ZDDThreatCallback {
    void onThreat(String type, String tag, String ruleId, int cmd, int severity,
                  String description);
}
