/*
 * Receives one rule evaluation result; ZDD delivers it on its callback thread.
 */
package com.prinevia.zdd;

public interface ZDDRunRuleCallback {
    void onRuleResult(String event, boolean fileChanged, String value, String eventId,
                      int priority, String id, boolean reportThreat, String eventsPayload);
}
