package com.teltatec.ps.connectid.pds.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/**
 * Various utilities for manipulating KeyStore instances
 */
public final class KeyStoreCreatorHelper {

  /**
   * Private constructor
   */
  private KeyStoreCreatorHelper() {
    // private constructor
  }

  /**
   * Loads a keystore object from a file.
   *
   * @param keystorePass  The PIN that can be used to retrieve the key from the keystore
   * @param pkFileName    The keystore file name
   * @param keystoreType  The keystore type
   * @return  The KeyStore representing the contents of the file.
   *
   * @throws KeyStoreException  If an error occurs while trying to load the key store from the file.
   */
  public static KeyStore getKeyStore(String keystorePass, String pkFileName, String keystoreType)
      throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {
    // An unsupported type fails here, before the file is opened.
    KeyStore ks = KeyStore.getInstance(keystoreType);
    // The stream is closed even when loading fails.
    try (InputStream in = Files.newInputStream(Paths.get(pkFileName))) {
      // A null password throws NullPointerException here, before the store is read.
      ks.load(in, keystorePass.toCharArray());
    }
    return ks;
  }

}
