package com.teltatec.ps.cdr.pa.utils;

import java.util.Base64;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.jose4j.jwe.ContentEncryptionAlgorithmIdentifiers;
import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jwe.KeyManagementAlgorithmIdentifiers;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.lang.JoseException;

public final class JwtUtils {
  private JwtUtils() {}

  /**
   * Builds a client assertion signed with the RSA private key from the JWK; a non-RSA JWK fails
   * the cast with ClassCastException. The token is accepted from two minutes before to two minutes
   * after now.
   */
  public static String getClientJWTAuthentication(String clientId, String audience, String jwk)
      throws JoseException {
    RsaJsonWebKey rsaJsonWebKey = (RsaJsonWebKey) JsonWebKey.Factory.newJwk(jwk);
    JsonWebSignature jws = new JsonWebSignature();

    JwtClaims requestClaims = new JwtClaims();

    requestClaims.setExpirationTimeMinutesInTheFuture(2);
    requestClaims.setGeneratedJwtId();
    requestClaims.setIssuedAtToNow();
    requestClaims.setNotBeforeMinutesInThePast(2);
    requestClaims.setIssuer(clientId);
    requestClaims.setSubject(clientId);
    requestClaims.setAudience(audience);

    String payload = requestClaims.toJson();
    jws.setPayload(payload);
    jws.setKey(rsaJsonWebKey.getPrivateKey());
    jws.setKeyIdHeaderValue(rsaJsonWebKey.getKeyId());
    // PS256 needs an RSA key, which matches the key cast above.
    jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_PSS_USING_SHA256);
    return jws.getCompactSerialization();
  }

  /**
   * Decrypts a JWE token by trying each of the given decryption keys in turn.
   * The keys are Base64 encoded AES keys separated by commas.
   *
   * @param jwt token to decrypt; anything that is not a five-part JWE is returned unchanged
   * @param accessTokenEncryptionKeys comma separated Base64 encoded AES keys
   * @return the decrypted payload, or the original token if no key could decrypt it
   */
  public static String decryptJwt(String jwt, String accessTokenEncryptionKeys) {
    // A compact JWE has five dot-separated parts, so a three-part signed JWT passes through
    // untouched.
    if (jwt == null || jwt.split("\\.").length != 5) {
      return jwt;
    }

    if (accessTokenEncryptionKeys == null) {
      return jwt;
    }

    String[] accessTokenEncryptionKeySplit = accessTokenEncryptionKeys.split(",");
    for (String keyStr : accessTokenEncryptionKeySplit) {
      // A malformed Base64 key throws IllegalArgumentException, which this loop does not catch, so
      // it ends the whole call.
      byte[] decodedKey = Base64.getDecoder().decode(keyStr);
      SecretKey originalKey = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");

      JsonWebEncryption jwe = new JsonWebEncryption();
      jwe.setKey(originalKey);

      try {
        jwe.setCompactSerialization(jwt);
        // Decryption happens here, so a wrong key throws JoseException and the next key is tried.
        return jwe.getPayload();
      } catch (JoseException je) {
        // We need to continue in this case because we don't know which key is wrong.
      }
    }

    return jwt;
  }

  public static String encryptJwt(JwtClaims claims, String encryptionKey) throws JoseException {
    byte[] decodedKey = Base64.getDecoder().decode(encryptionKey);
    SecretKey originalKey = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");
    JsonWebEncryption jwe = new JsonWebEncryption();
    jwe.setKey(originalKey);
    // A256KW wraps with the given key, so it must decode to 32 bytes. The content key is generated
    // for each token.
    jwe.setAlgorithmHeaderValue(KeyManagementAlgorithmIdentifiers.A256KW);
    jwe.setEncryptionMethodHeaderParameter(ContentEncryptionAlgorithmIdentifiers.AES_128_CBC_HMAC_SHA_256);
    jwe.setPlaintext(claims.toJson());
    return jwe.getCompactSerialization();
  }
}
