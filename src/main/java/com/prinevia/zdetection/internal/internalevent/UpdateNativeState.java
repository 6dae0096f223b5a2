/*
 * Maps the native engine state in the event to a ZEngineState and sends it to
 * DetectionLoginManager.updateDetectionState. Both not-running and fail-to-start become
 * NOT_DETECTING, so code reading the engine state cannot tell them apart. Any state value not
 * listed in the switch is logged and otherwise ignored.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;

import com.prinevia.EventHandler;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.internal.DetectionLoginManager;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

public class UpdateNativeState implements EventHandler
{
    @Override
    public ZipsInternal.zips_event_names getEventName()
    {
        return ZipsInternal.zips_event_names.EVENT_UPDATE_NATIVE_STATE;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent zipsEvent, String s)
    {
        ZipsInternal.zEventUpdateNativeState actionUpdateNativeState = zipsEvent.getActionUpdateNativeState();
        ZLog.i("Running command: UpdateNativeState", "state", actionUpdateNativeState.getState() );
        switch( actionUpdateNativeState.getState() )
        {
            case DETECTION_ENGINE_NOT_RUNNING:
                ZLog.i("UpdateNativeState: NOT_DETECTING" );
                setEngineState( context, ZEngineState.NOT_DETECTING );
                break;

            case DETECTION_ENGINE_RUNNING:
                ZLog.i("UpdateNativeState: DETECTING" );
                setEngineState( context, ZEngineState.DETECTING );
                break;

            case DETECTION_ENGINE_UPDATING:
                ZLog.i("UpdateNativeState: UPDATING" );
                setEngineState( context, ZEngineState.UPDATING );
                break;

            // A failed start is reported as NOT_DETECTING; only this log line tells it apart from
            // an engine that is simply not running.
            case DETECTION_ENGINE_FAIL_TO_START:
                ZLog.i("UpdateNativeState: FAIL_TO_START" );
                setEngineState( context, ZEngineState.NOT_DETECTING );
                break;
        }
    }

    /**
     * Sends only the engine state, with null for both other arguments of updateDetectionState. The
     * context parameter is not used.
     */
    private void setEngineState( Context context, ZEngineState engineState )
    {
        DetectionLoginManager.getInstance().updateDetectionState(
                null,
                engineState,
                null);
    }
}
