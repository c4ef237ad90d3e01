/*
 * Decodes compact JWT strings without verifying any signature. getKidFromJwt reads the key id from
 * the first segment, getJSONObjectFromJWT parses the payload segment into a JSONObject, and
 * getJWSFromJWE decrypts a five-part encrypted token with the private key JwksEndpointKeyAccessor
 * holds for that token's kid. getJWSFromJWE relies on getKidFromJwt, which works on a JWE because
 * its first segment is also the protected header. Parse failures end in a null result rather than
 * a thrown exception.
 */
package com.teltatec.ps.cdr.data.in.pf.utils;

import com.teltatec.access.JwksEndpointKeyAccessor;

import java.security.PrivateKey;
import java.util.Base64;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwe.ContentEncryptionAlgorithmIdentifiers;
import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jwe.KeyManagementAlgorithmIdentifiers;
import org.jose4j.lang.JoseException;
import org.json.JSONException;
import org.json.JSONObject;

public class JWTUtilities {

    // Get Handle to Logger
    private static final Log LOGGER = LogFactory.getLog(JWTUtilities.class);

    /**
     * Only the first dot-separated segment is base64url-decoded and parsed; a header that is not
     * JSON, or has no string "kid", yields null.
     */
    public String getKidFromJwt(final String jwt) {
        if (jwt == null) {
            return null;
        }
        final String header = jwt.split("\\.")[0];
        String headerDecoded = new String(Base64.getUrlDecoder().decode(header.getBytes()));

        JSONObject headerObj;
        try {
            headerObj = new JSONObject(headerDecoded);
        } catch (final JSONException e) {
            return null;
        }

        final String kid = getString(headerObj, "kid", null);
        LOGGER.debug("Decrypting jwt with: " + kid);

        return kid;
    }

    public JSONObject getJSONObjectFromJWT(final String jwt) {
        // A JWS has exactly three dot-separated segments (header.payload.signature); anything else
        // is logged and returns null without decoding.
        if (jwt == null || jwt.split("\\.").length != 3) {
            LOGGER.error("Invalid ID Token JWT: " + jwt);
            return null;
        }

        // The payload is decoded without checking the signature; if it is not valid JSON the error
        // is logged and null is returned.
        final String jwtPayload = jwt.split("\\.")[1];
        final String decodedJwtPayload = new String(Base64.getUrlDecoder().decode(jwtPayload.getBytes()));
        JSONObject idTokenObject = null;
        try {
            idTokenObject = new JSONObject(decodedJwtPayload);
        } catch (final JSONException e) {
            LOGGER.error(LogMessageEncoder.encode("Unable to parse idToken: " + decodedJwtPayload), e);
        }

        return idTokenObject;
    }


    public String getJWSFromJWE(final String idToken) {
        final JsonWebEncryption jwe = new JsonWebEncryption();
        // Only RSA-OAEP or RSA-OAEP-256 key management and AES-256-GCM or AES-128-CBC-HMAC-SHA-256
        // content encryption are accepted; a token using any other algorithm fails in getPayload
        // and lands in the JoseException branch.
        jwe.setAlgorithmConstraints(new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST,
                KeyManagementAlgorithmIdentifiers.RSA_OAEP, KeyManagementAlgorithmIdentifiers.RSA_OAEP_256));
        jwe.setContentEncryptionAlgorithmConstraints(new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST,
                ContentEncryptionAlgorithmIdentifiers.AES_256_GCM, ContentEncryptionAlgorithmIdentifiers.AES_128_CBC_HMAC_SHA_256));

        // validate if its not an encrypted JWT
        if (idToken == null || idToken.split("\\.").length != 5) {
            // A compact JWE has five segments; anything else, including null or a plain three-part
            // JWS, is returned as is.
            return idToken;
        }

        String jwt = null;
        final String idTokenKid = getKidFromJwt(idToken);
        final JwksEndpointKeyAccessor jwksKeyAccessor = JwksEndpointKeyAccessor.newInstance();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Expecting KID: " + idTokenKid);
        }

        // Get the Relying Party's private key for decryption
        final PrivateKey encKey = jwksKeyAccessor.getKeyById(idTokenKid).getPrivateKey();
        jwe.setKey(encKey);
        jwe.setKeyIdHeaderValue(idTokenKid);

        try {
            jwe.setCompactSerialization(idToken);
            jwt = jwe.getPayload();
        } catch (final JoseException e) {
            LOGGER.error("Unable to decrypt idToken: " + idToken, e);
        }

        // If decryption failed or the payload is not three segments, only an error is logged; the
        // value, possibly null, is still returned.
        if (jwt == null || jwt.split("\\.").length != 3) {
            LOGGER.error("Invalid ID Token JWT: " + jwt);
        }

        return jwt;
    }

    private String getString(final JSONObject jsonObject, final String key, final String defaultValue) {
        if (jsonObject == null || !jsonObject.has(key)) {
            return defaultValue;
        }
        try {
            return jsonObject.getString(key);
        } catch (final JSONException e) {
            return defaultValue;
        }
    }

}
