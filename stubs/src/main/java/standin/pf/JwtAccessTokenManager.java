// Part of the federation server stand-in (see FederationServer); not the real product. The host's own access token
// manager: JWTs signed with the server's current RSA key (published at the JWKS path), named in the config
// ("accessTokenManagers": {"<id>": {"issuer": ..., "lifetimeSeconds": 300}}).
package standin.pf;

import com.fasterxml.jackson.databind.JsonNode;
import com.teltatec.sdk.PluginDescriptor;
import com.teltatec.sdk.oauth20.AccessToken;
import com.teltatec.sdk.oauth20.BearerAccessTokenManagementPlugin;
import com.teltatec.sdk.oauth20.IssuedAccessToken;
import com.teltatec.sdk.oauth20.Scope;

import java.util.Map;

import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.lang.JoseException;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.adapter.conf.Configuration;

final class JwtAccessTokenManager implements BearerAccessTokenManagementPlugin {

    private final String issuer;
    private final int lifetimeSeconds;

    JwtAccessTokenManager(JsonNode settings) {
        this.issuer = settings.path("issuer").asText();
        this.lifetimeSeconds = settings.path("lifetimeSeconds").asInt(300);
    }

    @Override
    public IssuedAccessToken issueAccessToken(Map<String, AttributeValue> attributes, Scope scope, String clientId,
            String accessGrantGuid) {
        JwtClaims claims = new JwtClaims();
        attributes.forEach((name, value) -> claims.setClaim(name, value.getObjectValue()));
        claims.setIssuer(issuer);
        claims.setStringClaim("scope", scope.getScopeStr());
        claims.setStringClaim("client_id", clientId);
        claims.setIssuedAtToNow();
        claims.setExpirationTimeMinutesInTheFuture(lifetimeSeconds / 60f);
        claims.setGeneratedJwtId();
        RsaJsonWebKey key = HostSettings.currentKey();
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setKey(key.getPrivateKey());
        jws.setKeyIdHeaderValue(key.getKeyId());
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
        try {
            return new IssuedAccessToken(jws.getCompactSerialization(), "Bearer",
                    System.currentTimeMillis() + lifetimeSeconds * 1000L);
        } catch (JoseException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Not used: the token's audience validates it against the JWKS. */
    @Override
    public AccessToken validateAccessToken(String rawAccessToken) {
        return null;
    }

    @Override
    public void configure(Configuration configuration) {
    }

    @Override
    public PluginDescriptor getPluginDescriptor() {
        return null;
    }
}
