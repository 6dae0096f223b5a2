/*
 * Keeps one ThreatResponseEntry per threat number, the set of numbers whose severity is HIDDEN, a
 * commands URL and knoxKey. The constructor restores these from encrypted storage:
 * SharedPreferences hold the two strings and the private file trm.dat holds the entries. It fills
 * default entries when the file cannot be loaded. updateTRM replaces texts and severities from a
 * server TRMUpdate, and saveToFile then writes everything back on a background thread. The public
 * getters resolve a threat number through getThreatResponse, which supplies a default entry for
 * numbers with none stored.
 */
package com.prinevia.zdetection;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.prinevia.SeverityMapper;
import com.prinevia.config.ConfigController;
import com.prinevia.config.EntitlementFeature;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.apisecurity.ApiSecurity;
import com.prinevia.zdetection.apisecurity.DesStringCrypto;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.ZIAPInterface;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.crypto.SecretKey;

import org.json.JSONArray;

public class ThreatResponseManager {

	private String knoxKey = "";
	private String commandsUrl = "";

	/**
	 * Guards threatEntries in getThreatResponse, updateTRM and saveToFile's snapshot; loadFromFile
	 * and initializeDefaultValues run from the constructor without it.
	 */
	private final Object lock = new Object();
	private SparseArray<ThreatResponseEntry> threatEntries = new SparseArray<>();
	/**
	 * Threat numbers whose entry is HIDDEN; updateHiddenThreats must run after each severity
	 * change to keep this set in step with threatEntries.
	 */
	private HashSet<Integer> hiddenThreatIds = new HashSet<>();
	private final Context context;
    /**
     * Feature flag read lazily and cached by createThreatResponse; null means it has not been
     * queried yet.
     */
    private Boolean consumerDefault = null;

	/**
	 * Static, so each new manager overwrites the key material seen by every instance; decryptValue
	 * and encryptValue read these.
	 */
	private static String keyPassword="";
	private static String keySalt="";

	public ThreatResponseManager(Context context) {
		log("ThreatResponseManager()");
        this.context = context;
        // The key material is fetched before loadFromFile because decryptValue needs keyPassword
        // and keySalt to read the stored values.
        keyPassword = ZIAPInterface.getKeyMaterial("ThreatResponseManager");
        keySalt = ZIAPInterface.getKeyMaterial("ThreatResponseManager"+":s");
		// try to load the last known TRM, available with no server connection required.
			
		if (loadFromFile()) {
			log("Created ThreatResponseManager from saved TRM file.");
		} else {
			initializeDefaultValues();
			log("Created ThreatResponseManager from defaulted values.");
		}
	}

	/**
	 * Gives each threat_type constant, except names starting with THREAT_DUMMY, an entry with
	 * default severity and empty strings under the device's three-letter language code, so getters
	 * find an entry and return empty text. It also replaces entries that a failed loadFromFile
	 * left behind.
	 */
	private void initializeDefaultValues() {
	    log("initializeDefaultValues()="+ ZDetectionInternal.getEntitlement(context));

		for (ZipsZcloud.threat_type threatType : ZipsZcloud.threat_type.values()) {
            log("Threat Proto: name=" + threatType.name() + " ordinal=" + threatType.ordinal());
            if( threatType.name().startsWith("THREAT_DUMMY") ) {
                log("\tSkipping dummy threats..");
            } else {
                ThreatResponseEntry defaultThreatResponse = createThreatResponse(threatType.getNumber());
                defaultThreatResponse.setLangStrings(
                    Locale.getDefault().getISO3Language().toLowerCase(Locale.ENGLISH),
                    "",
                    "",
                    ""
                );
                updateHiddenThreats(defaultThreatResponse);
                log("Default: " + defaultThreatResponse.toString());
                putThreatResponse(threatType.getNumber(), defaultThreatResponse);
            }
		}
	}

	/**
	 * The feature flag is read on the first call and cached in consumerDefault; when it is enabled
	 * the entry is a DefaultSeverityThreat, otherwise a plain ThreatResponseEntry. Only
	 * initializeDefaultValues calls this.
	 */
	private ThreatResponseEntry createThreatResponse(Integer threatType) {
	    if( consumerDefault == null ) {
	        consumerDefault = ConfigController.isFeatureEnabled(EntitlementFeature.DEFAULT_TRM_CONSUMER);
        }
        if( consumerDefault ) {
	        log("Using consumer default TRM.");
            return new DefaultSeverityThreat(threatType);
        }
        return new ThreatResponseEntry(threatType);
    }

	/**
	 * First tries DesStringCrypto with the stored key. Any exception switches to ApiSecurity's
	 * EncryptedMessage format with a key derived from keyPassword and keySalt, and exceptions from
	 * that path reach the caller.
	 */
	private String decryptValue(String value) throws UnsupportedEncodingException, GeneralSecurityException {
		try {
			SecretKey key = DesStringCrypto.loadOrCreateKey(context, ThreatResponseManager.keySalt);
			return DesStringCrypto.decrypt(key, value);
		} catch (Exception e) {
			// fall back to the older message format
			ApiSecurity.EncryptedMessage em = new ApiSecurity.EncryptedMessage(value);
            byte[] keyBytes = ApiSecurity.deriveKey(ThreatResponseManager.keyPassword, ThreatResponseManager.keySalt);
			return ApiSecurity.decryptMessage(em, keyBytes);
		}
	}

	/**
	 * If encryption throws, the input is returned unchanged, so saveToFile still has a string to
	 * write; loadOrCreateKey sits outside the try, so its exceptions propagate.
	 */
	private String encryptValue(String value) {
		SecretKey key = DesStringCrypto.loadOrCreateKey(context, ThreatResponseManager.keySalt);
		try {
			return DesStringCrypto.encrypt(key, value);
		} catch (Exception e) {
			log("Error encrypting json:" + e);
		}
		return value;
	}

	private static void log(String msg) {
        ZLog.i("ThreatResponseManager: " + msg);
	}

	/**
	 * Called after a failed load, so the unreadable file is gone and the next construction takes
	 * the missing-file path.
	 */
	private void deleteTrmFile() {
        log("deleteTrmFile: trm.dat");
        if( context.getFileStreamPath("trm.dat").exists() ) {
            if( context.getFileStreamPath("trm.dat").delete() ) {
                log("\tSuccessfully deleted");
            } else {
                log("\tNot deleted");
            }
        }
	}

	/**
	 * Neither helper locks; updateTRM and getThreatResponse call them inside synchronized (lock).
	 */
	private void putThreatResponse(int threatType, ThreatResponseEntry entry) {
        threatEntries.put(threatType, entry);
    }

    private ThreatResponseEntry getThreatResponseById(int threatType) {
        return threatEntries.get(threatType);
    }

    public String getCommandsUrl() {
        return commandsUrl;
    }

	/**
	 * Keyed by the protobuf number, the same key threatEntries uses.
	 */
	private void updateHiddenThreats(ThreatResponseEntry entry) {
		if( entry.isHidden() ) {
			hiddenThreatIds.add( entry.threatType.getNumber() );
		} else {
			hiddenThreatIds.remove( entry.threatType.getNumber() );
		}
	}

    public String getLocalizedText(Integer threatTypeId) {
        return getThreatResponse(threatTypeId).getLocalizedText();
    }

    /**
     * Each call starts a new thread. The two strings are written only when non-empty, so an empty
     * value leaves the previous preference in place. Entries are serialized under lock, then
     * encrypted and written to trm.dat, replacing its contents. When updateTRM calls this while
     * still holding lock, the snapshot waits until the update finishes. Errors while building or
     * writing the file are swallowed.
     */
    public void saveToFile() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				FileOutputStream fos = null;
				log("\tsaveToFile(trm.dat):");
				if( !TextUtils.isEmpty(knoxKey) ) {
                    log("\tSaving Knox Key");
                    context.getSharedPreferences("knox", Context.MODE_PRIVATE).edit().putString("key", encryptValue( knoxKey)).apply();
                }

				if( !TextUtils.isEmpty(commandsUrl) ) {
                    log("\tSaving Command Url: "+commandsUrl);
				    context.getSharedPreferences("command", Context.MODE_PRIVATE).edit().putString("url", encryptValue( commandsUrl)).apply();
                }

				try {
					JSONArray json = new JSONArray();
					synchronized (lock) {
					for(int i=0;i<threatEntries.size();i++)
					{
					    json.put( threatEntries.valueAt(i).toJSON() );
                    }
					}
					// getBytes uses the platform charset, matching the new String call in
					// loadFromFile.
					byte[] strBytes = encryptValue(json.toString()).getBytes();
					fos = context.openFileOutput("trm.dat", Context.MODE_PRIVATE);
					fos.write(strBytes);
				} catch (Exception e) {
					// save errors are ignored
				} finally {
					try {
						if (fos != null)
							fos.close();
					} catch (Exception e) {}
				}
			}
		}).start();
	}

	/**
	 * Returns the live set rather than a copy, so callers see later updates, and any change they
	 * make alters this manager's state.
	 */
	public Collection<Integer> getHiddenThreatTypeIDs() {
		log("getHiddenThreatTypeIDs(): " + hiddenThreatIds.size() );
		return hiddenThreatIds;
	}

    /**
     * A decryption failure resets knoxKey or commandsUrl to an empty string instead of aborting.
     * Returns true only when trm.dat exists and every element parses. An empty JSON array still
     * counts as success, which leaves threatEntries empty, so lookups then use getThreatResponse's
     * defaults. On any exception the file is deleted, and entries already put stay until
     * initializeDefaultValues overwrites them.
     */
    private boolean loadFromFile() {
        FileInputStream fis = null;
        boolean success = false;
        log("\tloadTRMFromFile(trm.dat):");
        String knoxTxt = context.getSharedPreferences("knox", Context.MODE_PRIVATE).getString("key", "");
        if( !TextUtils.isEmpty( knoxTxt ) ) {
            try {
                knoxKey = decryptValue(knoxTxt);
            } catch( Exception e ) {
				knoxKey = "";
			}
        }
        log("\tLoaded Knox Key");

        String commandUrlTxt = context.getSharedPreferences("command", Context.MODE_PRIVATE).getString("url", "");
        if( !TextUtils.isEmpty(commandUrlTxt) ) {
            try {
                commandsUrl = decryptValue(commandUrlTxt);
            } catch( Exception e ) {
				commandsUrl = "";
			}
        }
        log("\tLoaded Command Url:" + commandsUrl);

        if( !context.getFileStreamPath("trm.dat").exists() ) {
            log("\t\tTRM file does not exist -- using blank TRM");
        } else {
            try {
                log("\t\tLoading TRM from disk..");
                String jsonTxt = null;
                fis = context.openFileInput("trm.dat");

                jsonTxt = decryptValue(new String(readStream(fis)));
                log("\tTRM: " + jsonTxt);
                JSONArray json = new JSONArray( jsonTxt );
                for (int i = 0; i < json.length(); i++) {
                    ThreatResponseEntry e = new ThreatResponseEntry(json.getJSONObject(i));
                    updateHiddenThreats(e);
                    putThreatResponse(e.threatType.getNumber(), e);
                }

                log("\tSuccessfully loaded.");
                success = true;
            } catch (Exception e) {
                log("\t Could not load TRM language file, may not be downloaded yet"+e);
                deleteTrmFile();
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (Exception e) {
                }
            }
        }

		if(success==false){
            log("\tDid not load TRM from file.");
        }

		return success;
    }

    public ThreatSeverity getThreatSeverity(Integer threatType) {
        return getThreatResponse(threatType).getThreatSeverity();
    }

	/**
	 * Reads in 4 KiB chunks until read returns -1 and returns all the bytes; the caller closes the
	 * stream.
	 */
	private byte[] readStream(InputStream is) throws IOException {
		final int bufferSize = 1024 * 4;
		byte[] buffer = new byte[bufferSize];
		ByteArrayOutputStream bais = new ByteArrayOutputStream();
		int br;
		while ((br = is.read(buffer)) >= 0) {
			bais.write(buffer, 0, br);
		}
		return bais.toByteArray();
	}

    /**
     * A missing entry yields a fresh default ThreatResponseEntry that is neither stored nor added
     * to hiddenThreatIds, so each such call builds a new one and callers never get null.
     */
    private ThreatResponseEntry getThreatResponse(Integer threatType) {
        ThreatResponseEntry entry;

        synchronized (lock) {
            log("getThreatResponse(" + ZipsZcloud.threat_type.valueOf(threatType)+")");
            entry = getThreatResponseById(threatType);
            if( entry == null ) {
                log("\tNo value yet. No value in map. Defaulting...");
                entry = new ThreatResponseEntry(threatType);
            }
        }

        return entry;
    }

    /**
     * Runs entirely under lock in this order: take the commands URL and knoxKey, clear the strings
     * of every existing entry while keeping its severity, apply the message list, apply the
     * severity list, then save. A type absent from the new messages therefore ends with no strings
     * and returns empty text. Both lists create entries on demand; a severity for a type with no
     * entry gets a new one whose default severity is then overwritten.
     */
    public void updateTRM(ZipsZcloud.TRMUpdate trmFromWebService) {
        synchronized (lock) {
            log("updateTRM():");

            commandsUrl = trmFromWebService.getCommandsUrl();
            log("\tUpdating commands url: "+commandsUrl);
            log("\tInterval: "+trmFromWebService.getCommandsUrlPoolingInterval());

            knoxKey = trmFromWebService.getKnoxLicenseKey();
            log("\tUpdating Knox Key");

            /////
            // Clear out previous TRM.
            /////

            // Clear out messages
            for( ZipsZcloud.threat_type threatType : ZipsZcloud.threat_type.values() ){
                ThreatResponseEntry entry = getThreatResponseById(threatType.getNumber());
                if( entry != null ) {
                    entry.clear();
                }
            }

            /////
            // Update messages with new data
            /////

            List<ZipsZcloud.ThreatMessage> messages = trmFromWebService.getThreatMessagesList();
            log("\tMessageList from TRM: " + messages.size());
            for( ZipsZcloud.ThreatMessage msg : messages ) {
                ZipsZcloud.threat_type threatType = msg.getThreat();

                log("Threat Proto: name=" + threatType.name() + " ordinal: " + threatType.ordinal() + " number="+ threatType.getNumber());
                ThreatResponseEntry entry = getThreatResponseById(threatType.getNumber());
                if( entry == null ) {
                    entry = new ThreatResponseEntry(threatType.getNumber());
                }
                log("ThreatResponseEntry: " + entry.toString());

                List<ZipsZcloud.LocalizedString> l10n = msg.getMessagesList();
                for( ZipsZcloud.LocalizedString s : l10n ) {
                    log("LocalizedString: code=" + s.getLanguageCode() + " text=" + s.getLocalizedText());
                    // Lowercased here with Locale.US and again inside setLangStrings; when one
                    // threat repeats a language code, the last string wins.
                    entry.setLangStrings(s.getLanguageCode().toLowerCase(Locale.US),
                            s.getLocalizedText(),
                            s.getLocalizedLink(),
                            s.getLocalizedButtonLabel()
                    );
                }

                putThreatResponse(threatType.getNumber(), entry);
                updateHiddenThreats(entry);
            }

            /////
            // Update severities with new data
            /////

            List<ZipsZcloud.ThreatSeverity> severityList = trmFromWebService.getThreatSeverityList();
            log("\tSeverityList from TRM: " + severityList.size());
            for( ZipsZcloud.ThreatSeverity severity : severityList ) {
                ZipsZcloud.threat_type threatType = severity.getThreat();

                log("Threat Proto: name=" + threatType.name() + " ordinal: " + threatType.ordinal() + " number="+ threatType.getNumber());
                ThreatResponseEntry entry = getThreatResponseById(threatType.getNumber());
                if( entry == null ) {
                    entry = new ThreatResponseEntry(threatType.getNumber());
                    putThreatResponse(threatType.getNumber(), entry);
                }

                // If the mapper returns null, setThreatSeverity falls back to the type's default
                // severity.
                ThreatSeverity trmEntrySeverity = SeverityMapper.toThreatSeverity(severity.getSeverity());
                entry.setThreatSeverity(trmEntrySeverity);
                updateHiddenThreats(entry);
            }

            // write it to the disk.
            saveToFile();
        }
    }

    public String getMoreInfoLink(Integer threatType) {
        return getThreatResponse(threatType).getMoreInfoLink();
    }

    public String getButtonLabel(Integer threatType) {
        return getThreatResponse(threatType).getButtonLabel();
    }
}
