package com.teltatec.ps.cdr.data.in.pds.utilities;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.lang.JoseException;

public final class JwtUtils {

  private JwtUtils() {
  }

  /**
   * Builds a PS256-signed client authentication JWT.
   *
   * @param clientId client id, used as issuer and subject.
   * @param audience audience of the token.
   * @param jwk RSA JWK holding the private signing key.
   * @return the compact serialized JWT.
   */
  public static String getClientJWTAuthentication(final String clientId, final String audience, final String jwk)
      throws JoseException {

    // A JWK that is not RSA fails this cast with ClassCastException. Unparsable JSON throws
    // JoseException.
    final RsaJsonWebKey rsaJsonWebKey = (RsaJsonWebKey) JsonWebKey.Factory.newJwk(jwk);
    // Create the Claims, which will be the content of the JWT
    final JsonWebSignature jws = new JsonWebSignature();
    final JwtClaims requestClaims = new JwtClaims();
    requestClaims.setExpirationTimeMinutesInTheFuture(2);
    // A new random jti on every call means two tokens for the same client never share an id.
    requestClaims.setGeneratedJwtId();
    requestClaims.setIssuedAtToNow();
    // Together with the expiry, the token is valid from two minutes before now to two minutes
    // after.
    requestClaims.setNotBeforeMinutesInThePast(2);
    requestClaims.setIssuer(clientId);
    requestClaims.setSubject(clientId);
    requestClaims.setAudience(audience);
    final String payload = requestClaims.toJson();
    jws.setPayload(payload);
    jws.setKey(rsaJsonWebKey.getPrivateKey());
    // The kid header lets the verifier pick the matching public key.
    jws.setKeyIdHeaderValue(rsaJsonWebKey.getKeyId());
    jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_PSS_USING_SHA256);
    return jws.getCompactSerialization();
  }
}
