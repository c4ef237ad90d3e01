/*
 * Packs a subject and a device fingerprint into a nested token and unpacks it again. The claims
 * JSON from produceJwt is signed into a JWS by produceJws, then encrypted into a JWE by
 * produceJwe; each step takes the previous step's output. consumeJwt takes the final JWE, decrypts
 * it, verifies the signature and checks the algorithms, expiry, subject, issuer and audience. The
 * keys and validity are fixed per instance. The static getters read values back from the claims,
 * and main runs the whole chain once with fresh keys.
 */
package com.teltatec.ps.pf.adapter.idp;

import com.teltatec.ps.pf.adapter.idp.datastore.JwtClaim;

import java.time.Duration;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jwk.EcJwkGenerator;
import org.jose4j.jwk.EllipticCurveJsonWebKey;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.EllipticCurves;
import org.jose4j.lang.JoseException;

public class FingerprintToken {

    private static final Log LOGGER = LogFactory.getLog(FingerprintToken.class);

    /**
     * Written by produceJwt and required by consumeJwt, so a token must carry both exact values to
     * be accepted.
     */
    private static final String ISSUER = "FingerprintIssuer";
    private static final String AUDIENCE = "FingerprintAudience";

    /**
     * Claim name for the fingerprint, shared by produceJwt and getFingerprint.
     */
    private static final String FINGERPRINT = "fingerprint";

    // Signature algorithm (ES256 ... ECDSA);
    private static final String ALGORITHM_IDENTIFIER = "ES256";
    // Encryption algorithm (ECDH-ES+A128KW) default configuration;
    private static final String KEY_MANAGEMENT_ALGORITHM_IDENTIFIER = "ECDH-ES+A128KW";
    // Encryption algorithm (A128CBC-HS256) default configuration;
    private static final String CONTENT_ENCRYPTION_ALGORITHM_IDENTIFIER = "A128CBC-HS256";

    /**
     * Both keys must be full JWKs that include their private parts. The signature private key
     * signs and its public key verifies; the encryption public key encrypts and its private key
     * decrypts.
     */
    private final PublicJsonWebKey jwkSignature;
    private final PublicJsonWebKey jwkEncryption;
    /**
     * Only whole minutes count, because both produceJwt and consumeJwt call toMinutes. For
     * example, 90 seconds gives 1 minute, and anything under a minute gives 0.
     */
    private final Duration validity;


    /**
     * Parses both JWK strings, so a malformed key throws JoseException here, before any token is
     * made.
     */
    public FingerprintToken(final String jwkSignature,
                            final String jwkEncryption,
                            final Duration validity) throws JoseException {
        this.jwkSignature = PublicJsonWebKey.Factory.newPublicJwk(jwkSignature);
        this.jwkEncryption = PublicJsonWebKey.Factory.newPublicJwk(jwkEncryption);
        this.validity = validity;
    }


    /**
     * Generates a P-256 key with the class name as its key id and returns the JSON including the
     * private part; only main calls it.
     */
    private static String ecJsonWebKey() throws JoseException {
        final EllipticCurveJsonWebKey jsonWebKey = EcJwkGenerator.generateJwk(EllipticCurves.P256);
        jsonWebKey.setKeyId(FingerprintToken.class.getName());
        // Output includes the private key
        return jsonWebKey.toJson(JsonWebKey.OutputControlLevel.INCLUDE_PRIVATE);
    }


    // Helper methods for getting claims from JwtClaims
    public static String getSubject(JwtClaims jwtClaims) throws MalformedClaimException {
        return jwtClaims == null ? null : jwtClaims.getSubject();
    }

    /**
     * A missing fingerprint claim comes back as the text null, because String.valueOf turns a null
     * object into that string. Only null claims give a null result.
     */
    public static String getFingerprint(JwtClaims jwtClaims) {
        return jwtClaims == null ? null :
                String.valueOf(jwtClaims.getClaimValue(FingerprintToken.FINGERPRINT));
    }


    /**
     * Creates two keys, prints both to standard output with their private parts, and runs the
     * produce and consume chain with a one-minute validity. Reaching the final print shows that
     * the pair works together.
     */
    public static void main(String[] args) throws JoseException, InvalidJwtException {
        // Create fresh keys for demo
        final String jwkSignature = ecJsonWebKey();
        final String jwkEncryption = ecJsonWebKey();

        System.out.println("JWS Key:\n" + jwkSignature + "\n");
        System.out.println("JWE Key:\n" + jwkEncryption + "\n");

        System.out.print("Validating keys...");
        final FingerprintToken fingerprintToken = new FingerprintToken(
                jwkSignature,
                jwkEncryption,
                Duration.ofMinutes(1)
        );
        final String jwt = fingerprintToken.produceJwt("subject", "fingerprint");
        final String jws = fingerprintToken.produceJws(jwt);
        final String jwe = fingerprintToken.produceJwe(jws);
        fingerprintToken.consumeJwt(jwe);
        System.out.println("JWK validation succeeded! ");
    }


    /**
     * Validate.notNull throws IllegalArgumentException for a null subject or fingerprint. Extra
     * claims are set after the standard ones, so an extra claim named sub or fingerprint replaces
     * the value set above. With a 30-minute validity, exp is now plus 30 minutes, which is exactly
     * the limit consumeJwt allows.
     */
    public String produceJwt(String subject, String fingerprint, JwtClaim ... additionalJwtClaims) {
        Validate.notNull(subject, "Subject cannot be null");
        Validate.notNull(fingerprint, "Fingerprint cannot be null");

        final JwtClaims jwtClaims = new JwtClaims();
        jwtClaims.setIssuer(ISSUER);
        jwtClaims.setAudience(AUDIENCE);
        jwtClaims.setExpirationTimeMinutesInTheFuture(validity.toMinutes());
        jwtClaims.setGeneratedJwtId();
        jwtClaims.setIssuedAtToNow();
        jwtClaims.setSubject(subject);
        jwtClaims.setClaim(FINGERPRINT, fingerprint);
        // Add additional JWT claims
        if (additionalJwtClaims != null) {
            for (final JwtClaim c: additionalJwtClaims) {
                jwtClaims.setClaim(c.getClaimName(), c.getValue());
            }
        }

        LOGGER.debug("produceJwt: " + jwtClaims);
        return jwtClaims.toJson();
    }

    /**
     * Signs with the signature private key using ES256 and puts the key id in the header. A null
     * input gives null, which produceJwe then passes on as null.
     */
    public String produceJws(String jwt) throws JoseException  {
        String jws = null;
        if (jwt != null) {
            final JsonWebSignature jsonWebSignature = new JsonWebSignature();
            jsonWebSignature.setPayload(jwt);
            jsonWebSignature.setKey(jwkSignature.getPrivateKey());
            jsonWebSignature.setKeyIdHeaderValue(jwkSignature.getKeyId());
            jsonWebSignature.setAlgorithmHeaderValue(ALGORITHM_IDENTIFIER);
            jws = jsonWebSignature.getCompactSerialization();
        }

        LOGGER.debug("produceJws: " + jws);
        return jws;
    }


    /**
     * ECDH-ES+A128KW wraps the content key using the encryption public key, and A128CBC-HS256
     * encrypts the JWS. The JWT content type tells consumeJwt that the decrypted payload is itself
     * a token to verify.
     */
    public String produceJwe(String jws) throws JoseException {
        String jwe = null;
        if (jws != null) {
            final JsonWebEncryption jsonWebEncryption = new JsonWebEncryption();
            jsonWebEncryption.setAlgorithmHeaderValue(KEY_MANAGEMENT_ALGORITHM_IDENTIFIER);
            jsonWebEncryption.setEncryptionMethodHeaderParameter(CONTENT_ENCRYPTION_ALGORITHM_IDENTIFIER);
            jsonWebEncryption.setKey(jwkEncryption.getPublicKey());
            jsonWebEncryption.setKeyIdHeaderValue(jwkEncryption.getKeyId());
            jsonWebEncryption.setContentTypeHeaderValue("JWT"); // Nested JWT (signed JWT inside)
            jsonWebEncryption.setPayload(jws);
            jwe = jsonWebEncryption.getCompactSerialization();
        }

        LOGGER.debug("produceJwe: " + jwe);
        return jwe;
    }


    /**
     * A null input returns null without any checks. Otherwise processToClaims decrypts, verifies
     * and validates in one call, and any failure (wrong key, disallowed algorithm, expiry, or
     * wrong issuer or audience) throws InvalidJwtException.
     */
    public JwtClaims consumeJwt(String jwt) throws InvalidJwtException {
        JwtClaims jwtClaims = null;
        if (jwt != null) {

            // Only the algorithms used when producing the token are accepted
            final AlgorithmConstraints jwsAlgConstraints = new AlgorithmConstraints(
                    AlgorithmConstraints.ConstraintType.WHITELIST,
                    ALGORITHM_IDENTIFIER
            );
            final AlgorithmConstraints jweAlgConstraints = new AlgorithmConstraints(
                    AlgorithmConstraints.ConstraintType.WHITELIST,
                    KEY_MANAGEMENT_ALGORITHM_IDENTIFIER
            );
            final AlgorithmConstraints jweEncConstraints = new AlgorithmConstraints(
                    AlgorithmConstraints.ConstraintType.WHITELIST,
                    CONTENT_ENCRYPTION_ALGORITHM_IDENTIFIER
            );

            // Math.toIntExact throws ArithmeticException when the validity in minutes exceeds the
            // int range.
            final JwtConsumer jwtConsumer = new JwtConsumerBuilder()
                    // The claim indicating the time that the JWT expires expressed as seconds since the epoch (NumericDate)
                    .setRequireExpirationTime()
                    // Expiration must not be further in the future than the configured validity
                    .setMaxFutureValidityInMinutes(Math.toIntExact(validity.toMinutes()))
                    // Require JWT to have a subject claim... user for which this JWT was issued!
                    .setRequireSubject()
                    // Expected Issuer (issuer is not required by default)
                    .setExpectedIssuer(ISSUER)
                    // Expected audience (audience is not required by default)
                    .setExpectedAudience(AUDIENCE)
                    // Decrypt with the device private key (JWE)
                    .setDecryptionKey(jwkEncryption.getPrivateKey())
                    // Verification key (JWS)
                    .setVerificationKey(jwkSignature.getPublicKey())
                    // The algorithm constraints configured above
                    .setJwsAlgorithmConstraints(jwsAlgConstraints)
                    .setJweAlgorithmConstraints(jweAlgConstraints)
                    .setJweContentEncryptionAlgorithmConstraints(jweEncConstraints)
                    .build();

            // Check Validity and verify signature and decrypt if encrypted
            jwtClaims = jwtConsumer.processToClaims(jwt);

        }
        LOGGER.debug("consumeJwt: " + jwtClaims);
        return jwtClaims;
    }
}
