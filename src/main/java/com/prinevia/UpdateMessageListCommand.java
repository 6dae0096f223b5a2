/*
 * Handles the update-message-list command by logging the device language and each received
 * message. It gathers into a local list the texts whose language code matches the device's
 * three-letter ISO language.
 */
package com.prinevia;

import android.content.Context;

import com.prinevia.Protocol.Command;
import com.prinevia.Protocol.CommandRequest;
import com.prinevia.Protocol.LocalizedMessage;
import com.prinevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Handling of selected commands sent by server.
 */
public class UpdateMessageListCommand implements CommandHandler {


    @Override
    public Command forCommand() {
        return Command.COMMAND_UPDATE_MESSAGE_LIST;
    }

    @Override
    public void handle(Context context, CommandRequest cmd, String commandName) {
        ZLog.i("Running command: update message list, current language : " + Locale.getDefault().getISO3Language().toLowerCase(Locale.US));


        List<String> strings = new ArrayList<String>();
        for (LocalizedMessage msg : cmd.getUpdateMessageList().getMessagesList()) {
            String lang = msg.getLanguageCode().toLowerCase(Locale.US);
            ZLog.i("Got localized string (" + lang + ") : " + msg.getLocalizedText());
            // Both sides are lowercased with Locale.US, so the match ignores case, but a
            // two-letter code such as "en" never equals the three-letter "eng".
            if (lang.equals(Locale.getDefault().getISO3Language().toLowerCase(Locale.US))) {
                strings.add(msg.getLocalizedText());
            }
        }
    }
}
