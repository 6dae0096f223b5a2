package com.elrero.centaur.android;

import android.content.Context;
import android.os.Bundle;

import com.elrero.common.MiLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.json.JSONObject;

/**
 *  Configurator that reads its configuration from file MITunnelCfg.json
 *  placed in the storage directory of the app under /Download folder.
 */
public final class ConfigurationParserFile extends ConfigurationParser
{
    /**
     * The path is computed once, at class load, from GlobalState.getContext(), so that context
     * must exist before this class is first used. It resolves to the external files directory plus
     * "Download/MITunnelCfg.json".
     */
    public static final String  CFG_PATH = GlobalState.getContext().getExternalFilesDir(null).getAbsolutePath() +
            File.separator + "Download/MITunnelCfg.json";

    /**
     * Read configuration from the file
     */
    @Override
    public VpnConfiguration getConfiguration(Context context) throws ConfigurationException {

        MiLog.d("ConfigurationParser", "FILE config parser");
        // Reads the JSON configuration file, converts it to a Bundle, starts VPNConfigService and
        // returns the inherited parseConfiguration result.
        final File config_file = new File(CFG_PATH);
        if (!config_file.exists()) {
            throw new ConfigurationException(Constants.ValidationStatusCode.PV_ERR_NOT_FOUND, "Configuration file is not found");
        }

        // The buffer is sized from the file length at this moment, and size holds the number of
        // bytes actually read, which bounds the string below.
        final byte[] contents = new byte[(int) config_file.length()];
        int size = 0;

        try {
            FileInputStream file = new FileInputStream(config_file);
            size = file.read(contents);
            file.close();
        } catch (IOException e) {
            throw new ConfigurationException(Constants.ValidationStatusCode.PV_ERR_INVALID, "Configuration file read error. " + e);
        }

        // Decoding uses the platform default charset.
        final String s = new String(contents, 0, size, Charset.defaultCharset());

        // A zero-length file reads 0 bytes and gives an empty string, so it is reported as
        // PV_ERR_INVALID rather than as a JSON error.
        if (s.isEmpty()) {
            throw new ConfigurationException(Constants.ValidationStatusCode.PV_ERR_INVALID, "empty configuration");
        }

        try {
            JSONObject json = new JSONObject(s);
            MiLog.d("ConfigurationParser", "file json\n: " + json.toString(4));

            Bundle configuration = json2Bundle(json);
            GlobalState.startService(context, VPNConfigService.class);
            return parseConfiguration(context, configuration);
        } catch (Exception e) {
            // Any failure inside the block, including a ConfigurationException from
            // parseConfiguration or a failed service start, is rethrown as PV_ERR_JSON_FORMAT
            // carrying the original message.
            throw new ConfigurationException(Constants.ValidationStatusCode.PV_ERR_JSON_FORMAT, e.getMessage());
        }
    }
} // end class ConfigurationParserFile
