package com.prinevia.zips;

import com.google.protobuf.InvalidProtocolBufferException;
import com.prinevia.Protocol;
import com.prinevia.Protocol.CommandEnvelope;
import com.prinevia.Protocol.CommandType;
import com.prinevia.zips.zcloud.ZipsZcloud;

/**
 * Reads a command envelope received from the cloud. A generic command carries a Protocol.Command
 * and its request; a zIPS command carries a zcloud command name, its body and the command id.
 */
public class CommandHelper {

    private final CommandEnvelope envelope;

    private CommandHelper(CommandEnvelope envelope) {
        this.envelope = envelope;
    }

    public static CommandHelper getCommandHelper(byte[] data) throws InvalidProtocolBufferException {
        return new CommandHelper(CommandEnvelope.parseFrom(data));
    }

    public CommandType getCommandType() {
        return envelope.getHeader().getType();
    }

    public String getCommandId() {
        return envelope.getHeader().getCommandId();
    }

    public Protocol.Command getGenericType() {
        if (!envelope.getHeader().hasCommand()) throw new IllegalArgumentException("no command name");
        return envelope.getHeader().getCommand();
    }

    public Protocol.CommandRequest getGeneralCmd() {
        return envelope.getRequest();
    }

    public ZipsZcloud.zips_command_names getZipsCommand() {
        if (!envelope.getHeader().hasZcloudCommand()) throw new IllegalArgumentException("no command name");
        return envelope.getHeader().getZcloudCommand();
    }

    public ZipsZcloud.zIPSCommand getZipsCmd() {
        return envelope.getZcloudBody();
    }
}
