package com.prinevia.zdetection.internal;

/**
 * Subscription states the server reports.
 */
public enum SubscriptionState {
    SUBSCRIBED,
    TRIAL
}
