/*
 * Handles COMMAND_UPDATE_SUBSCRIPTION_STATE by logging the requested subscription state and
 * forwarding SUBSCRIBED or TRIAL to ZDetectionInternal as the matching SubscriptionState.
 */
package com.prinevia;

import android.content.Context;

import com.prinevia.zdetection.internal.SubscriptionState;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zlog.ZLog;

public class UpdateSubscriptionHandler implements CommandHandler {
    @Override
    public void handle(Context ctx, Protocol.CommandRequest request, String commandName) {
        ZLog.i("Running command: update subscription status");
        ZLog.i(" - Got state : ", request.getSubscription().getState());
        // Any other status is only logged, so no change is reported for it; each branch calls
        // getSubscription again rather than keeping the state in a variable.
        if (request.getSubscription().getState() == Protocol.SubscriptionStatus.SUBSCRIBED) {
            ZDetectionInternal.notifySubscriptionChange(SubscriptionState.SUBSCRIBED);
        } else if (request.getSubscription().getState() == Protocol.SubscriptionStatus.TRIAL) {
            ZDetectionInternal.notifySubscriptionChange(SubscriptionState.TRIAL);
        }
    }

    @Override
    public Protocol.Command forCommand() {
        return Protocol.Command.COMMAND_UPDATE_SUBSCRIPTION_STATE;
    }
}
