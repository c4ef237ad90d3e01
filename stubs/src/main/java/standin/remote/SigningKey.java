/*
 * Part of the stand-in for the remote servers (see RemoteServers): a role's own EC P-256 signing key, made at
 * start, with its public JWKS.
 */
package standin.remote;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.jose4j.jwk.EcJwkGenerator;
import org.jose4j.jwk.EllipticCurveJsonWebKey;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.keys.EllipticCurves;

import java.time.Instant;
import java.util.UUID;

public class SigningKey {
    private final EllipticCurveJsonWebKey key;

    public SigningKey(String keyId) throws Exception {
        key = EcJwkGenerator.generateJwk(EllipticCurves.P256);
        key.setKeyId(keyId);
    }

    /** {"keys":[the public key]} */
    public String jwks() {
        return new JsonWebKeySet(key).toJson(JsonWebKey.OutputControlLevel.PUBLIC_ONLY);
    }

    /** The claims signed with ES256; iat, exp (five minutes on) and jti are added where missing. */
    public String sign(JsonNode claims) throws Exception {
        ObjectNode payload = claims.deepCopy();
        long now = Instant.now().getEpochSecond();
        if (!payload.has("iat")) {
            payload.put("iat", now);
        }
        if (!payload.has("exp")) {
            payload.put("exp", now + 300);
        }
        if (!payload.has("jti")) {
            payload.put("jti", UUID.randomUUID().toString());
        }
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(payload.toString());
        jws.setKey(key.getPrivateKey());
        jws.setKeyIdHeaderValue(key.getKeyId());
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.ECDSA_USING_P256_CURVE_AND_SHA256);
        return jws.getCompactSerialization();
    }
}
