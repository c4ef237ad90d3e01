/*
 * Opens the key store file at the given path, loads it as the requested store type with the given
 * password, and returns it; any failure to find the type, read the file or check the password
 * propagates as a checked exception.
 */
package com.teltatec.ps.cdr.pa.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public final class KeyStoreCreatorHelper {
  private KeyStoreCreatorHelper(){}

  public static KeyStore getKeyStore(String keystorePass,
                                     String pkFileName,
                                     String keystoreType) throws
      KeyStoreException,
                                  IOException,
                                  CertificateException,
                                  NoSuchAlgorithmException
  {
    KeyStore keystore = KeyStore.getInstance(keystoreType);
    // Try-with-resources closes the file stream even when loading throws.
    try(InputStream fis = Files.newInputStream(Paths.get(pkFileName))){
      // keystorePass must be non-null, since toCharArray is called on it directly.
      keystore.load(fis,keystorePass.toCharArray());
    }
    return keystore;
  }
}
