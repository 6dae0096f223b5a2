/*
 * Contract for handling one zIPS cloud command, whose name forCommand returns.
 */
package com.prinevia;

import android.content.Context;

import com.prinevia.zips.zcloud.ZipsZcloud;

public interface ZcloudCommandHandler {

    public abstract void handle(Context ctx, ZipsZcloud.zIPSCommand pbcm, String commandId);

    public abstract ZipsZcloud.zips_command_names forCommand();
}
