/*
 * Holds the paths, alias, type and passwords needed to open a keystore and a truststore. Each
 * password array is copied when the object is built and again on every read, so no caller shares
 * the stored array, and a null password stays null. Every other value is stored exactly as given,
 * without checks.
 */
package com.teltatec.ps.cdr.data.in.pds.utilities;

import java.util.Arrays;

public final class CertificateObject {

  private final String keystoreFileLocation;
  private final String keystoreRootCAFileLocation;
  /**
   * Kept as a char array rather than a String; only copies of it ever leave this object.
   */
  private final char[] keystorePassword;
  private final String keystoreAlias;

  private final String truststoreFileLocation;
  private final char[] truststorePassword;

  private final String keystoreType;

  /**
   * Creates a certificate object; the passwords are copied defensively.
   *
   * @param keystoreFileLocation keystore file path
   * @param keystoreRootCAFileLocation root CA file path
   * @param keystorePassword keystore password
   * @param keystoreAlias keystore alias
   * @param truststoreFileLocation truststore path
   * @param truststorePassword truststore password
   * @param keystoreType type of the keystore file
   */
  public CertificateObject(final String keystoreFileLocation, final String keystoreRootCAFileLocation,
                           final char[] keystorePassword, final String keystoreAlias,
                           final String truststoreFileLocation, final char[] truststorePassword,
                           final String keystoreType) {
    this.keystoreFileLocation = keystoreFileLocation;
    this.keystoreRootCAFileLocation = keystoreRootCAFileLocation;
    // Copying means a caller who later clears or changes the array they passed in leaves this
    // stored password untouched.
    this.keystorePassword = keystorePassword == null ? null : Arrays.copyOf(keystorePassword, keystorePassword.length);

    this.truststoreFileLocation = truststoreFileLocation;
    this.truststorePassword = truststorePassword == null ? null : Arrays.copyOf(truststorePassword,
        truststorePassword.length);

    this.keystoreType = keystoreType;
    this.keystoreAlias = keystoreAlias;
  }

  public String getKeystoreFileLocation() {
    return keystoreFileLocation;
  }

  public String getKeystoreRootCAFileLocation() {
    return keystoreRootCAFileLocation;
  }

  /**
   * Each call returns a fresh copy, so the caller may wipe it after use without affecting later
   * calls.
   */
  public char[] getKeystorePassword() {
    return keystorePassword == null ? null : Arrays.copyOf(keystorePassword, keystorePassword.length);
  }

  public String getTruststoreFileLocation() {
    return truststoreFileLocation;
  }

  public char[] getTruststorePassword() {
    return truststorePassword == null ? null : Arrays.copyOf(truststorePassword, truststorePassword.length);
  }

  public String getKeystoreType() {
    return keystoreType;
  }

  public String getKeystoreAlias() {
    return keystoreAlias;
  }
}
