/*
 * Holds one app's risk report: identity fields, URLs, a security and a privacy score with a level
 * derived from each, and raw trigger codes. fromJson builds a record from a JSON object and reads
 * each key on its own, so a missing or mistyped key leaves only that field at its constructor
 * default. Scores pass through updateSecurityScore and updatePrivacyScore, which map a score to a
 * level unless the record is whitelisted. setWhitelisted forces both levels to TRUSTED, and
 * clearing it recomputes them from the stored scores. Localized reason lists are built from the
 * trigger codes on first request and then reused.
 */
package com.prinevia.apprisk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.LruNode;
import com.prinevia.zdetection.api.v1.apprisk.AppRisk;
import com.prinevia.zdetection.api.v1.apprisk.AppRiskLevel;
import com.prinevia.zdetection.api.v1.enums.OutOfComplianceCharacteristic;
import com.prinevia.zlog.ZLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getKey returns the package name, so that is the key this node carries as an LruNode.
 */
public class AppRiskRecord extends LruNode implements Serializable, AppRisk {
    private String appLabel, iconUrl, marketUrl, developer, packageName;
    /**
     * A score of -1 means no score has been applied and maps to UNKNOWN.
     */
    private int securityScore, privacyScore;
    private AppRiskLevel securityRisk, privacyRisk;
    private List<String> securityReasons, privacyReasons;
    /**
     * Each trigger is an index into OutOfComplianceCharacteristic.values().
     */
    private List<Integer> securityTriggers, privacyTriggers;
    /**
     * Set only by fromJson, to the time of parsing; records from create keep 0.
     */
    private long reportDate;


	/**
	 * While true, the score-to-level mapping is bypassed and both levels read TRUSTED.
	 */
	private boolean whitelisted = false;


    private static void log(final String tmpl, final Object... args) {
	    ZLog.i("AppRiskImpl: " + tmpl, args);
	}

	/**
	 * marketUrl and reportDate get no value here, so they stay null and 0 until fromJson sets
	 * them.
	 */
	public AppRiskRecord() {
        securityTriggers = new ArrayList<Integer>();
        privacyTriggers = new ArrayList<Integer>();

        TimeUnit.DAYS.toMillis(30);
        
    	packageName = "";
    	appLabel = "";
    	developer = "";
    	privacyScore = securityScore = -1;
    	securityRisk = privacyRisk = AppRiskLevel.UNKNOWN;
    	iconUrl = "";
        // Null marks the reason lists as not yet built, which makes the getters build them lazily.
        securityReasons = null;
        privacyReasons = null;
    }
    
    private void setIconUrl(String url) {
        iconUrl = url;
    }
    
    private void setMarketUrl(String url) {
        marketUrl = url;
    }

    /**
     * @param context
     * @return localized list of security reasons
     */
    @Override
    public List<String> getSecurityReasons(final Context context) {
        // Built once and then reused, so the locale of the first context passed stays in effect.
        // Triggers that are not a valid index into OutOfComplianceCharacteristic.values() are skipped.
        if (securityReasons == null) {
            securityReasons = new ArrayList<String>();
            for (Integer trigger : securityTriggers) {
                if (trigger >= 0 && trigger < OutOfComplianceCharacteristic.values().length) {
                    securityReasons.add(OutOfComplianceCharacteristic.values()[trigger].getLocalizedString(context));
                }
            }
        }
        
        return securityReasons;
    }

    /**
     * @param context
     * @return localized list of privacy reasons
     */
    @Override
    public List<String> getPrivacyReasons(final Context context) {
        // Cached after the first call in the same way as getSecurityReasons.
        if (privacyReasons == null) {
            privacyReasons = new ArrayList<String>();
            for (Integer trigger : privacyTriggers) {
                if (trigger >= 0 && trigger < OutOfComplianceCharacteristic.values().length) {
                    privacyReasons.add(OutOfComplianceCharacteristic.values()[trigger].getLocalizedString(context));
                }
            }
        }
        
        return privacyReasons;
    }

    @Override
    public String getAppLabel() { 
    	// org.json returns the text "null" for a JSON null, so that text is treated as an empty
    	// label too.
    	if (appLabel == null || appLabel.equals("null")) {
    		return "";
    	} else {
    		return appLabel;
    	}    
    }

    @Override
    public String getDeveloper() {
        // Returned unchanged, so it can be null when create was given null.
        return developer;
    }
        
    @Override
    public String getIconUrl() { 
    	if (iconUrl == null || iconUrl.equals("null")) {
    		return "";
    	} else {
    		return iconUrl;
    	}   
    }

    @Override
    public String getMarketUrl() { 
    	// Null unless fromJson found a market_url key.
    	return marketUrl; 
    }

    @Override
    public String getPackageName() { 
    	return packageName; 
    }

    @Override
    public AppRiskLevel getPrivacyRisk() { 
    	return privacyRisk; 
    }

    @Override
    public int getPrivacyScore() { 
    	return privacyScore; 
    }

    @Override
    public long getReportDate() { 
    	return reportDate; 
    }

    @Override
    public AppRiskLevel getSecurityRisk() { 
    	return securityRisk; 
    }

    @Override
    public int getSecurityScore() { 
    	return securityScore; 
    }
    
    @Override
    public String toString() { 
    	// Goes through getAppLabel, so a null label prints as empty.
    	return "Package: " + getPackageName() + " label: " + getAppLabel() + " Security: " + getSecurityRisk() + " Privacy: " + getPrivacyRisk(); 
    }
    
    /**
     * Appends to the existing list rather than replacing it.
     */
    private void addSecurityTriggers(List<Integer> triggers) {
        securityTriggers.addAll(triggers);
    }

    private void addPrivacyTriggers(List<Integer> triggers) {
        privacyTriggers.addAll(triggers);
    }

	@Override
	public String getKey() {
		return packageName;
	}

    /**
     * @param score
     */
    private void updateSecurityScore(int score) {
        // The score is stored even when whitelisted, so clearing the whitelist can recompute the
        // level later. Examples: -1 gives UNKNOWN, 32 gives LOW, 33 or 66 give MEDIUM, and 67
        // gives HIGH.
        securityScore = score;
        
        if (whitelisted) {
            securityRisk = AppRiskLevel.TRUSTED;
        }
        else if (score < 0) {
            securityRisk = AppRiskLevel.UNKNOWN;
        }
        else if (score <= 32) {
            securityRisk = AppRiskLevel.LOW;
        }
        else if (score <= 66) {
            securityRisk = AppRiskLevel.MEDIUM;
        }
        else {
            securityRisk = AppRiskLevel.HIGH;
        }
    }
    
    /**
     * @param score
     */
    private void updatePrivacyScore(int score) {
        // Uses the same thresholds as updateSecurityScore: below 0 UNKNOWN, 0–32 LOW, 33–66
        // MEDIUM, above 66 HIGH.
        privacyScore = score;
        
        if (whitelisted) {
            privacyRisk = AppRiskLevel.TRUSTED;
        }
        else if (score < 0) {
            privacyRisk = AppRiskLevel.UNKNOWN;
        }
        else if (score <= 32) {
            privacyRisk = AppRiskLevel.LOW;
        }
        else if (score <= 66) {
            privacyRisk = AppRiskLevel.MEDIUM;
        }
        else {
            privacyRisk = AppRiskLevel.HIGH;
        }
    }
    

    public void setAppLabel(final String appLabel) {
        // Stores "" for null or for the text "null", so getAppLabel never has to normalize what
        // this setter stored.
        if (appLabel == null || TextUtils.equals(appLabel, "null")) {
            this.appLabel = "";
        } else {
            this.appLabel = appLabel;
        }
	}

    /**
     * @param isWhitelisted
     */
    public void setWhitelisted(boolean isWhitelisted) {
        // Enabling leaves the scores untouched. Disabling recomputes only when the flag was set
        // before, so passing false to a record that is not whitelisted changes nothing.
        if (isWhitelisted) {
            whitelisted = true;
            securityRisk = privacyRisk = AppRiskLevel.TRUSTED;
        }
        else if (whitelisted) {
            whitelisted = false;
            // whitelisted must be cleared before these calls; otherwise they would set TRUSTED
            // again.
            updatePrivacyScore(privacyScore);
            updateSecurityScore(securityScore);
        }
    }

    /**
     * @param packageName
     * @param appLabel
     * @param developer
     * @param whitelisted
     * @return the new record
     */
    public static AppRiskRecord create(String packageName, String appLabel, String developer, boolean whitelisted) {
        AppRiskRecord record = new AppRiskRecord();
        record.packageName = packageName;
        // Assigned directly and not through setAppLabel, so null is stored; getAppLabel still
        // returns "" for it.
        record.appLabel = appLabel;
        record.developer = developer;
        // A whitelisted record is TRUSTED at once; otherwise the levels stay UNKNOWN until scores
        // are applied.
        record.setWhitelisted(whitelisted);
        return record;
    }

    /**
     * @param risk as JSON object
     * @return the parsed record
     */
    public static AppRiskRecord fromJson(JSONObject risk) {
        AppRiskRecord record = new AppRiskRecord();
        // Parse time rather than any server time; AppRisksImpl.packageInstalled compares it with
        // the install or update date.
        record.reportDate = System.currentTimeMillis();     // timestamp

		log("create: " + risk.toString());
        
        try {
                // Without a namespace key the record's key is "".
                record.packageName = risk.getString("namespace");
        } catch (JSONException e) {
                record.packageName = "";
        }
        
        try {
                record.appLabel = risk.getString("title");
        } catch (JSONException e) {
                record.appLabel = "";
        }
        
        try {
            record.developer = risk.getString("developer");
        } catch (JSONException e) {
    		log("\tException: " + e);
            record.developer = "";
        }

        try {
            // When the key is missing, the score stays -1 and the level stays UNKNOWN. whitelisted
            // is false here, so the thresholds decide the level.
            record.updatePrivacyScore(risk.getInt("privacy_risk"));
        } catch (JSONException e) {
    		log("\tException: " + e);
        }

        try {
            record.updateSecurityScore(risk.getInt("security_risk"));
        } catch (JSONException e) {
    		log("\tException: " + e);
        }

        try {
            record.setMarketUrl(risk.getString("market_url"));
        } catch (JSONException e) {
    		log("\tException: " + e);
        }

        try {
            record.setIconUrl(risk.getString("icon_url"));
        } catch (JSONException e) {
    		log("\tException: " + e);
        }

        try {
            // addSecurityTriggers runs only after the whole loop, so one non-integer element drops
            // the entire list and not just that element.
            JSONArray items = risk.getJSONArray("security_triggers");
            List<Integer> triggers = new ArrayList<Integer>();
            
            for (int i = 0; i < items.length(); ++i) {
                triggers.add(items.getInt(i));
            }
            
            record.addSecurityTriggers(triggers);
        } catch (JSONException e) {
    		log("\tException: " + e);
        }

        try {
            // A single bad element discards all privacy triggers, the same as for security
            // triggers.
            JSONArray items = risk.getJSONArray("privacy_triggers");
            List<Integer> triggers = new ArrayList<Integer>();
            
            for (int i = 0; i < items.length(); ++i) {
                triggers.add(items.getInt(i));
            }

            record.addPrivacyTriggers(triggers);
        } catch (JSONException e) {
    		log("\tException: " + e);
        }
        
        return record;
    }
}
