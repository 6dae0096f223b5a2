/*
 * Maps a CfgParserType to a new parser instance on each call. NONE or a null type returns null, so
 * callers must check the result. The private constructor keeps the class purely static.
 */
package com.elrero.centaur.android;

public final class ConfigurationParserFactory
{
    public enum CfgParserType {
        NONE,
        JSON,
        AFW,
        KNOX,
        FILE
    }

    private ConfigurationParserFactory() { }

    public static ConfigurationParser getParser(CfgParserType  type) {

        if (type == CfgParserType.JSON) {
            return new ConfigurationParserJSON();
        } else if (type == CfgParserType.AFW) {
            return new ConfigurationParserAFW();
        } else if (type == CfgParserType.KNOX) {
            return new ConfigurationParserKNOX();
        } else if (type == CfgParserType.FILE) {
            return new ConfigurationParserFile();
        } else {
            return null;
        }
    }
} // end class ConfigurationParserFactory
