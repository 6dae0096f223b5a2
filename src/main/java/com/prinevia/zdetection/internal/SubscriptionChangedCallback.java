package com.prinevia.zdetection.internal;

/**
 * Told when the server changes the subscription state.
 */
public interface SubscriptionChangedCallback {
    void onSubscriptionStateChange(SubscriptionState subscriptionState);
}
