// Stand-in for the federation server SDK's key pair accessor; not the real SDK. Key pairs are named in the host's
// config ("keyPairs": {"<alias>": {"keystore": ..., "password": ...}}).
package com.teltatec.access;

import javax.security.auth.x500.X500PrivateCredential;

import standin.pf.HostSettings;

public class KeyAccessor {

    /** The client TLS key pair and certificate with that alias, or null. */
    public X500PrivateCredential getClientSslKeypair(String alias) { return HostSettings.keyPair(alias); }

    /** The signing key pair and certificate with that alias, or null. */
    public X500PrivateCredential getDsigKeypair(String alias) { return HostSettings.keyPair(alias); }
}
