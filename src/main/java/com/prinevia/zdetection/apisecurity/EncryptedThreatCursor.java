/*
 * Wraps a database cursor so that the "threatForensicJSON" column reads back decrypted, while
 * every other column passes through unchanged. getString first tries DesStringCrypto with a key
 * loaded from preferences. If that throws, it tries ApiSecurity decryption with a derived key
 * cached for the process. If both fail, it returns the stored text. fillWindow copies rows through
 * this getString, so cross-process readers also receive the decrypted column.
 */
package com.prinevia.zdetection.apisecurity;

import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;

import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.ZIAPInterface;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

public class EncryptedThreatCursor extends CursorWrapper implements CrossProcessCursor {
    /**
     * Resolved once in the constructor; getString compares against it on every call.
     */
    private final int threatColumnIndex;
    /**
     * Static, so it is derived on first use and then shared by every instance.
     */
    private static byte[] cachedKey;

    public EncryptedThreatCursor(Cursor c) {
        super(c);
        // Throws IllegalArgumentException if the wrapped cursor lacks the column.
        threatColumnIndex = getColumnIndexOrThrow("threatForensicJSON");
    }

    public static String decryptThreatJson(String threat) {
         String decryptedThreat = threat;
        try {
            decryptedThreat = DesStringCrypto.encrypt(DesStringCrypto.loadOrCreateKey(ZDetectionInternal.getAppContext(),ZIAPInterface.getKeyMaterial("EncryptedThreatCursor:s")), threat);
        } catch (Exception e) {
        }
        return decryptedThreat;
    }

    /**
     * Copies rows from position onward into window until the cursor ends or allocRow reports the
     * window is full. The cursor's own position is restored afterwards.
     */
    @Override
	public void fillWindow(int position, CursorWindow window) {
        // An out-of-range start leaves the window untouched.
        if (position < 0 || position >= getCount()) {
            return;
        }
        int oldPos = getPosition();
        int numColumns = getColumnCount();
        // The window is cleared and re-based, so rows are put at their absolute cursor positions.
        window.clear();
        window.setStartPosition(position);
        window.setNumColumns(numColumns);
        if (moveToPosition(position)) {
            do {
                if (!window.allocRow()) {
                    break;
                }
                for (int i = 0; i < numColumns; i++) {
                    final int type = getType(i);
                    boolean success = false;
                    // The codes match Cursor.FIELD_TYPE_NULL, INTEGER, FLOAT, STRING and BLOB.
                    switch (type) {
                        case 0: //FIELD_TYPE_NULL;
                            success = window.putNull(position, i);
                            break;
                        case 1: //FIELD_TYPE_INTEGER;
                            success = window.putLong(getLong(i), position, i);
                            break;
                        case 2: //FIELD_TYPE_FLOAT;
                            success = window.putDouble(getDouble(i), position, i);
                            break;
                        case 4: //FIELD_TYPE_BLOB;
                            final byte[] blob = getBlob(i);
                            if (blob != null) {
                                success = window.putBlob(blob, position, i);
                            } else {
                                success = window.putNull(position, i);
                            }
                            break;
                        // String cells go through the overridden getString, so the threat column
                        // is written decrypted.
                        default: // FIELD_TYPE_STRING is 3;
                            String value = getString(i);
                            if (value != null) {
                                success = window.putString(value, position, i);
                            } else {
                                success = window.putNull(position, i);
                            }
                            break;
                    }
                    // A failed put releases the partly written row.
                    if (!success) {
                        window.freeLastRow();
                        break;
                    }
                }
                position++;
            } while (moveToNext());
        }
        // Restored so callers see no position change.
        moveToPosition(oldPos);
        return;
    }

    /**
     * Returning null tells cross-process users there is no ready-made window, so rows are obtained
     * through fillWindow.
     */
    @Override
	public CursorWindow getWindow() {
        return null;
    }

    /**
     * Accepts every move.
     */
    @Override
	public boolean onMove(int oldPosition, int newPosition) {
        return true;
    }

     /**
      * Example: a "v2m…" value decrypts on the first try. A value that is not DES ciphertext falls
      * to the ApiSecurity path. Plain text that neither path accepts comes back as stored.
      */
     @Override
	public String getString(int columnIndex) {
        final String str = super.getString(columnIndex);
        if(columnIndex == threatColumnIndex){
            String decryptedThreat = str;
            try {
                decryptedThreat = DesStringCrypto.decrypt(
                        DesStringCrypto.loadOrCreateKey(ZDetectionInternal.getAppContext(),ZIAPInterface.getKeyMaterial("EncryptedThreatCursor:s")), str);
            } catch (Exception e) {
                try {
                    ApiSecurity.EncryptedMessage encryptedPayload = new ApiSecurity.EncryptedMessage(str);
                    // Failures are limited to the listed exceptions; any other exception type
                    // propagates to the caller.
                    decryptedThreat = ApiSecurity.decryptMessage(encryptedPayload, getCachedKey());

                } catch (UnsupportedEncodingException | GeneralSecurityException | IllegalArgumentException e2) {
                    // fall back to the stored value
                }
            }
            return decryptedThreat;
        } else {
            return str;
        }
    }

    /**
     * Derives the key from two key-material values on the first call and returns the same array
     * afterwards.
     */
    private static byte[] getCachedKey() throws NoSuchAlgorithmException, InvalidKeySpecException{
        if(cachedKey == null){
            cachedKey = ApiSecurity.deriveKey(ZIAPInterface.getKeyMaterial("EncryptedThreatCursor"),ZIAPInterface.getKeyMaterial("EncryptedThreatCursor:s"));
        }
        return cachedKey;
    }
}
