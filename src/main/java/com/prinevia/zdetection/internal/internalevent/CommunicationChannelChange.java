/*
 * Builds an acceptor URL from the host and port in a new-communication-channel event and passes it
 * to DetectionLoginManager along with the context.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;

import com.prinevia.EventHandler;
import com.prinevia.zdetection.internal.DetectionLoginManager;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

public class CommunicationChannelChange implements EventHandler
{
    private static void log(String message)
    {
        ZLog.i("CommunicationChannelChange: " + message );
    }
    
    @Override
    public ZipsInternal.zips_event_names getEventName()
    {
        return ZipsInternal.zips_event_names.EVENT_NEW_COMMUNICATION_CHANNEL;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent zipsEvent, String s)
    {
        ZipsInternal.zEventNewCommunicationChannel communicationChannel = zipsEvent.getActionNewCommunicationChannel();

        final String acceptor = "https://" + communicationChannel.getHostname() + ":" + communicationChannel.getPort() + "/srx";

        log( "handle(): url=" + acceptor);
        
        DetectionLoginManager.getInstance().setAcceptor(context, acceptor);
    }
}
