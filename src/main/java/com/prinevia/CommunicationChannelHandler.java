/*
 * Handles the set-communication-channel command by building an HTTPS endpoint from the request's
 * server address and passing it to DetectionLoginManager as the new acceptor.
 */
package com.prinevia;

import android.content.Context;

import com.prinevia.zdetection.internal.DetectionLoginManager;
import com.prinevia.zlog.ZLog;

public class CommunicationChannelHandler implements CommandHandler {
    private static void log(String msg) {
        ZLog.i("CommunicationChannelChange: " + msg);
    }

    @Override
    public Protocol.Command forCommand() {
        return Protocol.Command.COMMAND_SET_COMUNICATION_CHANNEL;
    }

    @Override
    public void handle(Context context, Protocol.CommandRequest request, String commandName) {
        // The endpoint is the scheme https, then the host, a colon, the port and the fixed path
        // /srx; the port is always written out.
        String psrxUrl = "https://" + request.getServerAddress().getHostname() + ":" + request.getServerAddress().getPort() + "/srx";
        log("handle(): url=" + psrxUrl);

        pushChannelUrl(context, psrxUrl);
    }

    private void pushChannelUrl(Context context, String url) {
        DetectionLoginManager.getInstance().setAcceptor(context, url);
    }

}
