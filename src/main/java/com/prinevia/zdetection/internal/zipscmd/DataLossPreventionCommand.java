package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;

import com.prinevia.ZcloudCommandHandler;
import com.prinevia.zdetection.knox.KnoxManager;
import com.prinevia.zips.zcloud.ZipsZcloud;

/**
 * Stores the console's data-loss-prevention actions, which KnoxManager imposes when a threat asks
 * for them.
 */
public class DataLossPreventionCommand implements ZcloudCommandHandler {
    @Override
    public ZipsZcloud.zips_command_names forCommand() {
        return ZipsZcloud.zips_command_names.COMMAND_ADV_DETECTION_AND_DATA_LOSS_PREVENTION;
    }

    @Override
    public void handle(Context ctx, ZipsZcloud.zIPSCommand command, String commandId) {
        KnoxManager.updateDataLossPreventionActions(ctx, command.getAdvDetectionAndDataLossPrevention());
    }
}
