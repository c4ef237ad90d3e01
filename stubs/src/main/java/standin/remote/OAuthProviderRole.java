/*
 * Part of the stand-in for the remote servers (see RemoteServers): an OAuth authorization server. Not the real
 * server; it answers the calls the jobs make, from the clients in its data and a key made when it starts.
 */
package standin.remote;

import com.fasterxml.jackson.databind.JsonNode;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Data: {@code {"clients":[{"client_id":...,"client_secret":...}]}}. Serves {@code POST <prefix>/token} for the
 * client credentials grant (client id and secret in the form or as Basic authorization): a signed JWT access
 * token whose aud is the request's {@code adr}, whose iss is the request's {@code iss} and that carries its
 * {@code cdr_arrangement_id}.
 */
public class OAuthProviderRole implements RemoteServers.Role {
    private static final int TOKEN_LIFETIME_SECONDS = 300;

    private final Map<String, String> clientSecrets = new LinkedHashMap<>();
    private final RsaJsonWebKey signingKey;

    public OAuthProviderRole(JsonNode data, RemoteServers servers) throws Exception {
        for (JsonNode client : data.path("clients")) {
            clientSecrets.put(client.path("client_id").asText(), client.path("client_secret").asText());
        }
        signingKey = RsaJwkGenerator.generateJwk(2048);
        signingKey.setKeyId("oauth-provider-1");
    }

    @Override
    public void handle(Call call) throws Exception {
        if ("POST".equals(call.method()) && call.path().equals("/token")) {
            token(call);
        }
    }

    private void token(Call call) throws Exception {
        Map<String, String> form = call.form();
        String[] basic = call.basic();
        String clientId = basic != null ? basic[0] : form.get("client_id");
        String secret = basic != null ? basic[1] : form.get("client_secret");
        if (clientId == null || secret == null || !secret.equals(clientSecrets.get(clientId))) {
            call.error(401, "invalid_client", "unknown client or wrong secret");
            return;
        }
        if (!"client_credentials".equals(form.get("grant_type"))) {
            call.error(400, "unsupported_grant_type", "grant_type " + form.get("grant_type") + " is not supported");
            return;
        }
        JwtClaims claims = new JwtClaims();
        claims.setIssuer(form.get("iss"));
        if (form.get("adr") != null) {
            claims.setAudience(form.get("adr"));
        }
        if (form.get("cdr_arrangement_id") != null) {
            claims.setStringClaim("cdr_arrangement_id", form.get("cdr_arrangement_id"));
        }
        claims.setStringClaim("client_id", clientId);
        claims.setIssuedAtToNow();
        claims.setExpirationTimeMinutesInTheFuture(TOKEN_LIFETIME_SECONDS / 60f);
        claims.setGeneratedJwtId();
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", RegisterRole.sign(claims, signingKey, AlgorithmIdentifiers.RSA_USING_SHA256));
        answer.put("token_type", "Bearer");
        answer.put("expires_in", TOKEN_LIFETIME_SECONDS);
        call.respondJson(200, answer);
    }

    /** The claims of an access token this provider signed and that has not expired; else InvalidJwtException. */
    public JwtClaims verify(String accessToken) throws InvalidJwtException {
        return new JwtConsumerBuilder()
                .setVerificationKey(signingKey.getPublicKey())
                .setRequireExpirationTime()
                .setSkipDefaultAudienceValidation()
                .build()
                .processToClaims(accessToken);
    }
}
