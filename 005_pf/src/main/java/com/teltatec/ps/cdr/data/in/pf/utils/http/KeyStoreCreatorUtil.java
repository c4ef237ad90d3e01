/*
 * Builds a PKCS12 keystore in memory from one X500PrivateCredential. The private key is stored
 * under the credential's alias with a one-certificate chain, protected by KEYSTORE_PASSWORD, so
 * callers open the entry with that same constant.
 */
package com.teltatec.ps.cdr.data.in.pf.utils.http;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import javax.security.auth.x500.X500PrivateCredential;

/**
 * Turns a key pair and its certificate into an in-memory keystore for mutual TLS; its password is "changeit".
 */
public final class KeyStoreCreatorUtil {

    public static final String KEYSTORE_PASSWORD = "changeit";

    private KeyStoreCreatorUtil() {
    }

    public static KeyStore getKeystoreFromX500(X500PrivateCredential credential)
            throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with a null stream and a null password initializes an empty store; setKeyEntry
        // throws KeyStoreException on a store that was never loaded.
        keyStore.load(null, null);
        keyStore.setKeyEntry(credential.getAlias(), credential.getPrivateKey(), KEYSTORE_PASSWORD.toCharArray(),
                new Certificate[] { credential.getCertificate() });
        return keyStore;
    }
}
