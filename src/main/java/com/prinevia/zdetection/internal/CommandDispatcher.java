package com.prinevia.zdetection.internal;

import android.content.Context;

import com.prinevia.CommandHandler;
import com.prinevia.CommunicationChannelHandler;
import com.prinevia.LoginResponseHandler;
import com.prinevia.LogoutHandler;
import com.prinevia.Protocol;
import com.prinevia.SendMessageCommand;
import com.prinevia.ServerErrorHandler;
import com.prinevia.UpdateCollectionPolicyCommand;
import com.prinevia.UpdateMessageListCommand;
import com.prinevia.UpdateSubscriptionHandler;
import com.prinevia.ZcloudCommandHandler;
import com.prinevia.zdetection.internal.zipscmd.AppNotMaliciousCommand;
import com.prinevia.zdetection.internal.zipscmd.BlueborneVulnerableCommand;
import com.prinevia.zdetection.internal.zipscmd.DataLossPreventionCommand;
import com.prinevia.zdetection.internal.zipscmd.EnableKnoxFeaturesCommand;
import com.prinevia.zdetection.internal.zipscmd.LockCommand;
import com.prinevia.zdetection.internal.zipscmd.NonUpgradeableOsCommand;
import com.prinevia.zdetection.internal.zipscmd.OutOfComplianceAppCommand;
import com.prinevia.zdetection.internal.zipscmd.SetThreatResponseCommand;
import com.prinevia.zdetection.internal.zipscmd.SetWhitelistAccessPointsCommand;
import com.prinevia.zdetection.internal.zipscmd.SslStripCheckCommand;
import com.prinevia.zdetection.internal.zipscmd.UpdateAppSettingsCommand;
import com.prinevia.zdetection.internal.zipscmd.UpdatePhishingPolicyCommand;
import com.prinevia.zdetection.internal.zipscmd.UpdateSinkholeSettingsCommand;
import com.prinevia.zdetection.internal.zipscmd.WipeCommand;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands each command from the cloud to the handler registered for its type: generic commands to
 * a CommandHandler, zIPS commands to a ZcloudCommandHandler. A command with no handler is logged
 * and dropped.
 */
public class CommandDispatcher {

    private final Map<Protocol.Command, CommandHandler> commandHandlers = new HashMap<>();
    private final Map<ZipsZcloud.zips_command_names, ZcloudCommandHandler> zcloudHandlers = new HashMap<>();

    public CommandDispatcher() {
        register(new LoginResponseHandler());
        register(new LogoutHandler());
        register(new ServerErrorHandler());
        register(new CommunicationChannelHandler());
        register(new UpdateSubscriptionHandler());
        register(new UpdateCollectionPolicyCommand());
        register(new UpdateMessageListCommand());
        register(new SendMessageCommand());

        register(new SetThreatResponseCommand());
        register(new UpdateAppSettingsCommand());
        register(new UpdatePhishingPolicyCommand());
        register(new UpdateSinkholeSettingsCommand());
        register(new EnableKnoxFeaturesCommand());
        register(new OutOfComplianceAppCommand());
        register(new AppNotMaliciousCommand());
        register(new BlueborneVulnerableCommand());
        register(new NonUpgradeableOsCommand());
        register(new SetWhitelistAccessPointsCommand());
        register(new SslStripCheckCommand());
        register(new LockCommand());
        register(new WipeCommand());
        register(new DataLossPreventionCommand());
    }

    private void register(CommandHandler handler) {
        commandHandlers.put(handler.forCommand(), handler);
    }

    private void register(ZcloudCommandHandler handler) {
        zcloudHandlers.put(handler.forCommand(), handler);
    }

    public void dispatchCommand(Context ctx, Protocol.Command command, Protocol.CommandRequest request) {
        CommandHandler handler = commandHandlers.get(command);
        if (handler == null) {
            ZLog.w("CommandDispatcher: no handler", "command", command);
            return;
        }
        handler.handle(ctx, request, command.name());
    }

    public void dispatchNativeCommand(Context ctx, ZipsZcloud.zips_command_names command,
                                      ZipsZcloud.zIPSCommand body, String commandId) {
        ZcloudCommandHandler handler = zcloudHandlers.get(command);
        if (handler == null) {
            ZLog.w("CommandDispatcher: no handler", "command", command);
            return;
        }
        handler.handle(ctx, body, commandId);
    }
}
