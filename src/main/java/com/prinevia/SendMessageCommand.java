package com.prinevia;

import android.content.Context;

import com.prinevia.Protocol.Command;
import com.prinevia.Protocol.CommandRequest;

/**
 * Handling of selected commands sent by server.
 */
public class SendMessageCommand implements CommandHandler {
    @Override
    public Command forCommand() {
        return Command.COMMAND_SEND_MESSAGE;
    }

    /**
     * Receives the send-message command and takes no action on the request or command name.
     */
    @Override
    public void handle(Context context, CommandRequest cmd, String commandName) {
    }
}
