/*
 * Part of the stand-in for the remote servers (see RemoteServers): the OAuth authorization server the access
 * gateway's rules call; not the real product. Token endpoint (client credentials with Basic authentication, refresh),
 * introspection and revocation, issuing signed JWT access tokens, optionally encrypted per client.
 */
package standin.remote;

import com.fasterxml.jackson.databind.JsonNode;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwe.ContentEncryptionAlgorithmIdentifiers;
import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jwe.KeyManagementAlgorithmIdentifiers;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;

import javax.crypto.spec.SecretKeySpec;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Data: {@code {"class":"standin.remote.GatewayOAuthRole","prefix":"/as","issuer":"https://localhost:9443",
 * "expiresIn":3600,"clients":{"<id>":{"secret":"...","scope":"a b","claims":{...extra access token claims...},
 * "accessTokenEncryptionKey":"<base64 AES-256 key: access tokens are then JWE>"}}}}.
 * Serves {@code POST /as/token.oauth2}, {@code /as/introspect.oauth2} and {@code /as/revoke_token.oauth2}.
 */
public class GatewayOAuthRole implements RemoteServers.Role {
    private final JsonNode clients;
    private final String issuer;
    private final int expiresIn;
    private final RsaJsonWebKey key;
    private final SecureRandom random = new SecureRandom();
    /** Refresh token to the client and scope it was issued for. */
    private final Map<String, String[]> refreshTokens = new ConcurrentHashMap<>();
    private final Set<String> revoked = ConcurrentHashMap.newKeySet();

    public GatewayOAuthRole(JsonNode data, RemoteServers servers) throws Exception {
        clients = data.path("clients");
        issuer = data.path("issuer").asText("https://localhost");
        expiresIn = data.path("expiresIn").asInt(3600);
        key = RsaJwkGenerator.generateJwk(2048);
        key.setKeyId("gateway-oauth");
    }

    @Override
    public void handle(Call call) throws Exception {
        if (!"POST".equals(call.method())) {
            return;
        }
        String[] basic = call.basic();
        JsonNode client = basic == null ? null : clients.get(basic[0]);
        if (client == null || !client.path("secret").asText().equals(basic[1])) {
            // This answers 401 without a WWW-Authenticate header, whereas the OAuth 2.0 standard
            // requires that header when a client tried to authenticate through the Authorization
            // header.
            call.error(401, "invalid_client", "client authentication failed");
            return;
        }
        Map<String, String> form = call.form();
        switch (call.path()) {
            case "/token.oauth2":
                token(call, basic[0], client, form);
                break;
            case "/introspect.oauth2":
                call.respondJson(200, introspect(form.get("token")));
                break;
            case "/revoke_token.oauth2":
                revoke(form.get("token"));
                call.respond(200, null, null);
                break;
            default:
        }
    }

    private void token(Call call, String clientId, JsonNode client, Map<String, String> form) throws Exception {
        String scope;
        String refreshToken;
        if ("client_credentials".equals(form.get("grant_type"))) {
            scope = form.getOrDefault("scope", client.path("scope").asText());
            if (!Arrays.asList(client.path("scope").asText().split(" ")).containsAll(Arrays.asList(scope.split(" ")))) {
                call.error(400, "invalid_scope", "scope not granted to " + clientId + ": " + scope);
                return;
            }
            // A refresh token is issued even for the client credentials grant, which the OAuth 2.0
            // standard advises against.
            refreshToken = newId();
            refreshTokens.put(refreshToken, new String[]{clientId, scope});
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            refreshToken = form.get("refresh_token");
            String[] grant = refreshToken == null || revoked.contains(refreshToken) ? null : refreshTokens.get(refreshToken);
            if (grant == null || !grant[0].equals(clientId)) {
                call.error(400, "invalid_grant", "unknown, revoked or other client's refresh token");
                return;
            }
            // Any scope sent with the refresh request is ignored, so the new access token always
            // carries the grant's full scope, whereas the standard lets a client ask for a
            // narrower scope on refresh.
            scope = grant[1];
        } else {
            call.error(400, "unsupported_grant_type", String.valueOf(form.get("grant_type")));
            return;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", accessToken(clientId, scope));
        answer.put("token_type", "Bearer");
        answer.put("expires_in", expiresIn);
        answer.put("scope", scope);
        answer.put("refresh_token", refreshToken);
        call.setHeader("Cache-Control", "no-store");
        call.respondJson(200, answer);
    }

    /** A signed JWT for the client, with its extra claims; a JWE around it when the client has an encryption key. */
    public String accessToken(String clientId, String scope) throws Exception {
        JsonNode client = clients.path(clientId);
        JwtClaims claims = new JwtClaims();
        claims.setIssuer(issuer);
        claims.setSubject(clientId);
        claims.setClaim("client_id", clientId);
        claims.setClaim("scope", scope);
        claims.setIssuedAtToNow();
        claims.setExpirationTimeMinutesInTheFuture(expiresIn / 60f);
        claims.setJwtId(newId());
        client.path("claims").fields().forEachRemaining(claim ->
                claims.setClaim(claim.getKey(), RemoteServers.JSON.convertValue(claim.getValue(), Object.class)));
        String jwt = RegisterRole.sign(claims, key, AlgorithmIdentifiers.RSA_USING_SHA256);
        if (!client.has("accessTokenEncryptionKey")) {
            return jwt;
        }
        JsonWebEncryption jwe = new JsonWebEncryption();
        jwe.setKey(new SecretKeySpec(Base64.getDecoder().decode(client.get("accessTokenEncryptionKey").asText()), "AES"));
        jwe.setAlgorithmHeaderValue(KeyManagementAlgorithmIdentifiers.A256KW);
        jwe.setEncryptionMethodHeaderParameter(ContentEncryptionAlgorithmIdentifiers.AES_128_CBC_HMAC_SHA_256);
        jwe.setContentTypeHeaderValue("JWT");
        jwe.setPayload(jwt);
        return jwe.getCompactSerialization();
    }

    /** The claims of a valid, unrevoked access token this server issued, else null. */
    public JwtClaims validate(String token) {
        if (token == null) {
            return null;
        }
        if (token.split("\\.").length == 5) {
            token = decrypt(token);
        }
        JwtConsumer consumer = new JwtConsumerBuilder().setRequireExpirationTime().setExpectedIssuer(issuer)
                .setSkipDefaultAudienceValidation().setVerificationKey(key.getPublicKey())
                .setJwsAlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT, AlgorithmIdentifiers.RSA_USING_SHA256)
                .build();
        try {
            JwtClaims claims = consumer.processToClaims(token);
            return revoked.contains(claims.getJwtId()) ? null : claims;
        } catch (Exception e) {
            return null;
        }
    }

    /** The signed JWT inside an access token encrypted with one of the clients' keys, else the token as it is. */
    private String decrypt(String token) {
        for (JsonNode client : clients) {
            if (client.has("accessTokenEncryptionKey")) {
                try {
                    JsonWebEncryption jwe = new JsonWebEncryption();
                    jwe.setKey(new SecretKeySpec(Base64.getDecoder().decode(client.get("accessTokenEncryptionKey").asText()), "AES"));
                    jwe.setCompactSerialization(token);
                    return jwe.getPayload();
                } catch (Exception wrongKey) {
                    // another client's key: try the next
                }
            }
        }
        return token;
    }

    private Map<String, Object> introspect(String token) throws Exception {
        Map<String, Object> answer = new LinkedHashMap<>();
        String[] grant = token == null || revoked.contains(token) ? null : refreshTokens.get(token);
        JwtClaims claims = grant == null ? validate(token) : null;
        answer.put("active", grant != null || claims != null);
        if (grant != null) {
            answer.put("token_type", "refresh_token");
            answer.put("client_id", grant[0]);
            answer.put("scope", grant[1]);
        } else if (claims != null) {
            answer.putAll(claims.getClaimsMap());
            answer.put("token_type", "Bearer");
        }
        return answer;
    }

    private void revoke(String token) throws Exception {
        JwtClaims claims = validate(token);
        revoked.add(claims == null ? String.valueOf(token) : claims.getJwtId());
    }

    private String newId() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
