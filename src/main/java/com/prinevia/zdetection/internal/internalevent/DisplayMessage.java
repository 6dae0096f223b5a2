/*
 * Claims the display-message event with a handler whose handle() is empty, so the event is
 * accepted but has no effect here.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;

import com.prinevia.EventHandler;
import com.prinevia.zips.internal.ZipsInternal;

public class DisplayMessage implements EventHandler
{
    @Override
    public ZipsInternal.zips_event_names getEventName()
    {
        return ZipsInternal.zips_event_names.EVENT_DISPLAY_MESSAGE;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent zipsEvent, String s) {
    }
}
