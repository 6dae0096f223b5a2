/*
 * Keeps one boolean per FEATURE in a private preferences file; writers stage flags on an editor
 * from createEditor, then pass it to commit.
 */
package com.prinevia.zdetection;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinevia.zdetection.internal.ZDetectionInternal;

/**
 * Stores which optional features are supported, as flags in shared preferences.
 */

public class SupportedFeatures {
    public enum FEATURE {
        VULNERABLE_OS,
        COMBINED_WHITE_BLACKLIST,
        VULNERABLE_BLUEBORNE,
        FILTER_SCAN,
        CONSOLIDATED_MITIGATIONS;
    }

    private static SharedPreferences getFeaturePreferences() {
        return ZDetectionInternal.getAppContext().getSharedPreferences ( "ziap_features", Context.MODE_PRIVATE );
    }

    /**
     * Saves asynchronously with apply, falling back to the blocking commit only if apply throws.
     */
    public static void commit ( SharedPreferences.Editor editor ) {

        try {
            editor.apply();
        }
        catch ( Exception e ) {
            editor.commit();
        }

    }

    public static SharedPreferences.Editor createEditor() {

        return getFeaturePreferences().edit();
    }


    /**
     * Flags never written read as false. Keys are the enum constant names, so renaming a constant
     * loses its stored flag.
     */
    public static boolean isSupported(FEATURE feature) {
        SharedPreferences sp = getFeaturePreferences();
        return sp.getBoolean(feature.toString(), false );
    }

    /**
     * Only stages the change; nothing is saved until commit receives this editor.
     */
    public static void setSupported(SharedPreferences.Editor editor, FEATURE feature, boolean setting) {
        editor.putBoolean(feature.toString(), setting);
    }

    public static void setAllFeatures(SharedPreferences.Editor editor, boolean value) {

        for ( FEATURE feature : FEATURE.values() ) {
            editor.putBoolean ( feature.toString(), value );
        }
    }
}
