/*
 * Contract for handling one Protocol command type, named by forCommand.
 */
package com.prinevia;

import android.content.Context;

public interface CommandHandler {

    public abstract void handle(Context ctx, Protocol.CommandRequest request, String commandName);

    public abstract Protocol.Command forCommand();
}
