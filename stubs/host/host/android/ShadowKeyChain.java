/*
 * Host stand-in (Robolectric shadow of android.security.KeyChain): the device's credential store.
 * A run gives it a java.security.KeyStore (setKeyStore), its aliases granted to the app already
 * (as an EMM grants them) or not yet. getPrivateKey and getCertificateChain answer from it for a
 * granted alias (null otherwise), and refuse the main thread as the platform does.
 * choosePrivateKeyAlias stands for the user at the system's chooser: the user picks the alias the
 * run sets with setUserChoice (null: the user cancels), else the suggested alias when the store
 * holds it; the pick grants it, and the callback gets it on another thread.
 */
package host.android;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.security.KeyChainException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@Implements(KeyChain.class)
public class ShadowKeyChain {

    private static KeyStore keyStore;
    private static char[] password;
    private static boolean choiceSet;
    private static String userChoice;
    private static boolean allGranted;
    private static final Set<String> GRANTED = new HashSet<>();

    /**
     * The store the device holds; password opens its keys; granted: every alias is granted to the
     * app, else only those the user picks.
     */
    public static synchronized void setKeyStore(KeyStore store, char[] keyPassword, boolean granted) {
        keyStore = store;
        password = keyPassword == null ? null : keyPassword.clone();
        allGranted = granted;
        GRANTED.clear();
    }

    /** The alias the user picks in the chooser; null: the user cancels. */
    public static synchronized void setUserChoice(String alias) {
        choiceSet = true;
        userChoice = alias;
    }

    @Implementation
    protected static PrivateKey getPrivateKey(Context context, String alias)
            throws KeyChainException, InterruptedException {
        checkNotMainThread();
        try {
            synchronized (ShadowKeyChain.class) {
                if (!granted(alias)) {
                    return null;
                }
                Key key = keyStore.getKey(alias, password);
                return key instanceof PrivateKey ? (PrivateKey) key : null;
            }
        } catch (GeneralSecurityException e) {
            throw new KeyChainException(e);
        }
    }

    @Implementation
    protected static X509Certificate[] getCertificateChain(Context context, String alias)
            throws KeyChainException, InterruptedException {
        checkNotMainThread();
        try {
            synchronized (ShadowKeyChain.class) {
                if (!granted(alias)) {
                    return null;
                }
                Certificate[] chain = keyStore.getCertificateChain(alias);
                return chain == null ? null : Arrays.copyOf(chain, chain.length, X509Certificate[].class);
            }
        } catch (GeneralSecurityException e) {
            throw new KeyChainException(e);
        }
    }

    @Implementation
    protected static void choosePrivateKeyAlias(Activity activity, KeyChainAliasCallback response,
                                                String[] keyTypes, Principal[] issuers, String host, int port,
                                                String alias) {
        choose(response, alias);
    }

    @Implementation
    protected static void choosePrivateKeyAlias(Activity activity, KeyChainAliasCallback response,
                                                String[] keyTypes, Principal[] issuers, Uri uri, String alias) {
        choose(response, alias);
    }

    private static void choose(KeyChainAliasCallback response, String suggested) {
        final String chosen;
        synchronized (ShadowKeyChain.class) {
            if (choiceSet) {
                chosen = userChoice;
            } else {
                boolean held = false;
                try {
                    held = keyStore != null && suggested != null && keyStore.isKeyEntry(suggested);
                } catch (GeneralSecurityException e) {
                    // an unreadable store holds nothing to choose
                }
                chosen = held ? suggested : null;
            }
            if (chosen != null) {
                GRANTED.add(chosen);
            }
        }
        Thread chooser = new Thread(() -> response.alias(chosen), "keychain-chooser");
        chooser.setDaemon(true);
        chooser.start();
    }

    private static boolean granted(String alias) {
        return keyStore != null && alias != null && (allGranted || GRANTED.contains(alias));
    }

    private static void checkNotMainThread() {
        if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("calling this from your main thread can lead to deadlock");
        }
    }

    @Resetter
    public static synchronized void reset() {
        keyStore = null;
        password = null;
        choiceSet = false;
        userChoice = null;
        allGranted = false;
        GRANTED.clear();
    }
}
