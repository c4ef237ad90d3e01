// Stand-in for the federation server SDK's accessor of the keys it publishes at its JWKS endpoint; not the real SDK.
// The keys are the host's (a keystore named in the config, or one made at start).
package com.teltatec.access;

import java.security.PrivateKey;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.RsaJsonWebKey;

import standin.pf.HostSettings;

public final class JwksEndpointKeyAccessor {

    /** One published key: its id, its private part and the jose4j key. */
    public static final class RsaKey {

        private final RsaJsonWebKey jwk;

        RsaKey(RsaJsonWebKey jwk) {
            this.jwk = jwk;
        }

        public String getKeyId() { return jwk.getKeyId(); }

        public PrivateKey getPrivateKey() { return jwk.getRsaPrivateKey(); }

        public JsonWebKey getJWK() { return jwk; }
    }

    private JwksEndpointKeyAccessor() { }

    public static JwksEndpointKeyAccessor newInstance() { return new JwksEndpointKeyAccessor(); }

    /** The key the server signs with now (every RSA algorithm uses it). */
    public RsaKey getCurrentRsaKey(String algorithm) { return new RsaKey(HostSettings.currentKey()); }

    /** The published key with that id, or null. */
    public RsaKey getKeyById(String keyId) {
        RsaJsonWebKey key = HostSettings.key(keyId);
        return key == null ? null : new RsaKey(key);
    }
}
