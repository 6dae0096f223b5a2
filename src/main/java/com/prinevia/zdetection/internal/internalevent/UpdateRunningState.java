/*
 * Handles the running-state update event by logging the state value nested in it; nothing is
 * stored or passed on.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;

import com.prinevia.EventHandler;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

public class UpdateRunningState implements EventHandler
{
    @Override
    public ZipsInternal.zips_event_names getEventName()
    {
        return ZipsInternal.zips_event_names.EVENT_UPDATE_RUNNING_STATE;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent zipsEvent, String s)
    {
        ZipsInternal.zEventUpdateRunningState runningState = zipsEvent.getActionUpdateRunningState();
        // getState() is called twice because the event's state holds its own state field; that
        // inner value is the one logged.
        ZLog.i("Running command: Update Running State", "current_state", runningState.getState().getState() );
    }
}
