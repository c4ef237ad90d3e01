/*
 * Builds signed request JWTs. Claims given as a JSON string or a JwtClaims object get an expiry
 * two minutes ahead, a generated jti, an iat of now and an nbf two minutes back. They are then
 * signed with RSA-PSS SHA-256 using the given private key.
 */
package com.teltatec.ps.connectid.rp.pf.utils;

import java.security.PrivateKey;

import org.apache.commons.lang3.StringUtils;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.lang.JoseException;

public class JwtUtilities {

    public String createRequestJWT(final String requestClaimsString, final String keyId,
                    final PrivateKey privateKey)
                    throws JoseException, InvalidJwtException {
        // Claims text that is not valid JSON fails here with InvalidJwtException.
        final JwtClaims jwtClaims = JwtClaims.parse(requestClaimsString);

        return createRequestJWT(jwtClaims, keyId, privateKey);
    }

    /**
     * Sets the time claims on the caller's JwtClaims object itself, so reusing it overwrites those
     * claims.
     */
    public String createRequestJWT(final JwtClaims requestClaims, final String keyId,
                    final PrivateKey privateKey)
                    throws JoseException {
        // Time-based claims are set right before signing
        final JsonWebSignature jws = new JsonWebSignature();
        requestClaims.setExpirationTimeMinutesInTheFuture(2f);
        requestClaims.setGeneratedJwtId();
        requestClaims.setIssuedAtToNow();
        requestClaims.setNotBeforeMinutesInThePast(2f);

        final String payload = requestClaims.toJson();

        jws.setPayload(payload);
        jws.setKey(privateKey);
        // A null or empty keyId leaves the kid header out.
        if (!StringUtils.isEmpty(keyId)) {
            jws.setKeyIdHeaderValue(keyId);
        }
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_PSS_USING_SHA256);

        return jws.getCompactSerialization();
    }

}
