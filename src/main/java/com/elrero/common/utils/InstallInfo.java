package com.elrero.common.utils;

import android.content.Context;

import com.elrero.centaur.android.GlobalState;

import java.io.File;

/**
 * Where the installed app keeps its files, and whether it runs on the Android runtime.
 */
public final class InstallInfo {

    /**
     * Name of the private directory that holds the logs and the packet captures.
     */
    private static final String STATE_DIR_NAME = "state";

    /**
     * True on the Android runtime (ART reports itself as Dalvik too), false on a plain JVM.
     */
    public static final boolean isInDalvik = "Dalvik".equals(System.getProperty("java.vm.name"));

    private InstallInfo() {
    }

    /**
     * The directory for log and pcap files, created on first use.
     */
    public static File getStateDir() {
        return GlobalState.getContext().getDir(STATE_DIR_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The app's files directory, where the detection engine keeps its data files.
     */
    public static File getFilesPath() {
        return GlobalState.getContext().getFilesDir();
    }
}
