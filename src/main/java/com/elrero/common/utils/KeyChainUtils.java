package com.elrero.common.utils;

import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainException;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * TLS client key material from the device's credential store (KeyChain): the private key and the
 * certificate chain of one alias. Call off the main thread, KeyChain blocks.
 */
public final class KeyChainUtils {

    private KeyChainUtils() {
    }

    /**
     * A key manager that offers the alias's key and chain, the chain cut to its first
     * certsInChain certificates (the whole chain when certsInChain is null or less than 1).
     *
     * @throws CertificateException when the store has no key or no certificate for the alias
     * @throws KeyStoreException    when the store cannot be read
     */
    public static KeyManager fromAlias(Context context, String alias, Integer certsInChain)
            throws CertificateException, KeyStoreException {
        if (alias == null) {
            throw new CertificateException("No client certificate alias");
        }
        PrivateKey privateKey;
        X509Certificate[] chain;
        try {
            privateKey = KeyChain.getPrivateKey(context, alias);
            chain = KeyChain.getCertificateChain(context, alias);
        } catch (KeyChainException e) {
            throw new KeyStoreException("Cannot read the client certificate " + alias, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new KeyStoreException("Interrupted while reading the client certificate " + alias, e);
        }
        if (privateKey == null || chain == null || chain.length == 0) {
            throw new CertificateException("No client certificate for alias " + alias);
        }
        if (certsInChain != null && certsInChain > 0 && certsInChain < chain.length) {
            chain = Arrays.copyOf(chain, certsInChain);
        }
        return new AliasKeyManager(alias, privateKey, chain);
    }

    /**
     * A KeyManagerFactory whose only key manager is {@link #fromAlias}'s; its init calls change
     * nothing.
     */
    public static KeyManagerFactory keyMangerFactoryForAlias(Context context, String alias, Integer certsInChain)
            throws CertificateException, KeyStoreException {
        final KeyManager keyManager = fromAlias(context, alias, certsInChain);
        KeyManagerFactorySpi spi = new KeyManagerFactorySpi() {
            @Override
            protected void engineInit(KeyStore keyStore, char[] password) {
            }

            @Override
            protected void engineInit(ManagerFactoryParameters parameters) {
            }

            @Override
            protected KeyManager[] engineGetKeyManagers() {
                return new KeyManager[]{keyManager};
            }
        };
        return new KeyManagerFactory(spi, null, "KeyChain") {
        };
    }

    /**
     * Offers one alias for client authentication, on sockets and engines, whatever the server
     * asks for; the TLS stack checks the key type itself.
     */
    private static final class AliasKeyManager extends X509ExtendedKeyManager {
        private final String alias;
        private final PrivateKey privateKey;
        private final X509Certificate[] chain;

        AliasKeyManager(String alias, PrivateKey privateKey, X509Certificate[] chain) {
            this.alias = alias;
            this.privateKey = privateKey;
            this.chain = chain;
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return new String[]{alias};
        }

        @Override
        public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
            return alias;
        }

        @Override
        public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
            return alias;
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return null;
        }

        @Override
        public X509Certificate[] getCertificateChain(String requestedAlias) {
            return alias.equals(requestedAlias) ? chain.clone() : null;
        }

        @Override
        public PrivateKey getPrivateKey(String requestedAlias) {
            return alias.equals(requestedAlias) ? privateKey : null;
        }
    }
}
