package com.teltatec.ps.connectid.pds.utilities;

import com.unboundid.directory.sdk.sync.types.EndpointException;
import com.unboundid.directory.sdk.sync.types.PostStepResult;
import com.unboundid.util.StaticUtils;
import com.unboundid.util.args.FileArgument;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.List;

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
    KeyStore ks;
    // An unsupported type fails here, before the file is opened.
    ks = KeyStore.getInstance(keystoreType);
    // The stream is closed even when loading fails.
    try (InputStream in = Files.newInputStream(Paths.get(pkFileName))) {
      // A null password throws NullPointerException here, before the store is read.
      ks.load(in, keystorePass.toCharArray());
    }
    return ks;
  }

  /**
   * Retrieves the PIN for accessing a keystore/truststore file.
   *
   * @param trustStorePINPathArg The argument whose value is the file containing the PIN. The file must contain
   *                             exactly one non-blank line, which is the PIN
   * @return The PIN, or null if not present
   * @throws  EndpointException If there is an error reading the file or it does not have exactly one line.
   */
  public static char[] getStorePIN(FileArgument trustStorePINPathArg)
      throws EndpointException {
    char[] pin = null;
    // An absent argument is not an error: the method returns null, so callers must handle a
    // missing PIN.
    if (trustStorePINPathArg.isPresent()) {
      final String pinPath = trustStorePINPathArg.getValue().getAbsolutePath();
      final List<String> pinLines;
      try {
        // Only non-blank lines are returned, so blank lines, including a trailing empty line, do
        // not count toward the one-line rule.
        pinLines = trustStorePINPathArg.getNonBlankFileLines();
      } catch (IOException e) {
        throw new EndpointException(
            PostStepResult.ABORT_OPERATION, "TokenMgt: Unable to read the contents of the PIN file " + pinPath + ":  " + StaticUtils
            .getExceptionMessage(e), e);
      }
      // True when the file has zero or more than one non-blank line; either case aborts rather
      // than guessing which line is the PIN.
      final boolean isCorrectLineSize = 1 != pinLines.size();
      if (isCorrectLineSize) {
        throw new EndpointException(
            PostStepResult.ABORT_OPERATION,
            "TokenMgt: The key store PIN file " + pinPath + " does not have exactly one line."
        );
      } else {
        pin = pinLines.get(0).toCharArray();
      }
    }

    return pin;
  }

}
