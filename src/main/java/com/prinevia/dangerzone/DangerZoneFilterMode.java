package com.prinevia.dangerzone;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.zdetection.R;

/**
 * This enum defines the DangerZone filter modes.
 */
public enum DangerZoneFilterMode {
    /**
     * The toString() forms of these constants are stored under "filter_mode" in preferences, so
     * renaming those strings changes how saved settings read back.
     */
    NORMAL, HIGH, PARANOID;

    /**
     * Transform the locale string into an enum.
     * @param context
     * @param locale the string returned by toLocaleString().
     * @return the converted enum instance or null if the locale does not match.
     */
    public static DangerZoneFilterMode fromLocaleString(Context context, String locale) {
        // Matches against the current locale's resource text. A string saved under another locale
        // does not match and yields null, not a default.
        if (TextUtils.equals(locale, context.getString(R.string.dz_normal_mode))) {
            return DangerZoneFilterMode.NORMAL;
        } else if (TextUtils.equals(locale, context.getString(R.string.dz_high_mode))) {
            return DangerZoneFilterMode.HIGH;
        } else if (TextUtils.equals(locale, context.getString(R.string.dz_paranoid_mode))) {
            return DangerZoneFilterMode.PARANOID;
        }
        return null;
    }

    /**
     * Transform the string into an enum.
     * @param name the value of toString
     * @return the converted enum instance or NORMAL if the string does not match.
     */
    public static DangerZoneFilterMode fromString(String name) {
        // An unknown or null name falls back to NORMAL, never null. Matching is case-sensitive, so
        // "PARANOID" in upper case also reads as NORMAL.
        if (TextUtils.equals(name, PARANOID.toString())) {
            return DangerZoneFilterMode.PARANOID;
        } else if (TextUtils.equals(name, HIGH.toString())) {
            return DangerZoneFilterMode.HIGH;
        } else if (TextUtils.equals(name, NORMAL.toString())) {
            return DangerZoneFilterMode.NORMAL;
        }
        return DangerZoneFilterMode.NORMAL;
    }

    /**
     * Get the locale text for this enum.
     * @param context
     * @return the locale string to match the enum value.
     */
    public String toLocaleString(Context context) {
        if (this == NORMAL) return context.getString(R.string.dz_normal_mode);
        else if (this == HIGH) return context.getString(R.string.dz_high_mode);
        else if (this == PARANOID) return context.getString(R.string.dz_paranoid_mode);
        else return "";
    }

    /**
     * The string form of this enum, as read by fromString().
     * @return the string to match the enum.
     */
    public String toString() {
        if (this == NORMAL) return "normal";
        else if (this == HIGH) return "high";
        else if (this == PARANOID) return "paranoid";
        else return "";
    }
}
