/*
 * Part of the stand-in for the remote servers (see RemoteServers): a data holder's authorization server. Not
 * the real server; it answers the calls the jobs make, from the clients registered in its data.
 */
package standin.remote;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.resolvers.HttpsJwksVerificationKeyResolver;
import org.jose4j.keys.resolvers.VerificationKeyResolver;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Data: {@code {"issuer":... (default: the server's base URL and the prefix),"par":true,"jarm":false,
 * "signingKeystore": a PKCS12 file whose key it signs with (default: one made at start),
 * "clients":[{"client_id":...,"jwk":{the public half of the client's key}} or {"client_id":...,"jwks_uri":...,
 * "redirect_uris":[...],"id_token_encrypted_response_alg":...,"id_token_encrypted_response_enc":...}]}}.
 * Serves the OpenID discovery document (PAR and JARM only when its data says so), {@code GET <prefix>/jwks} (its
 * signing key, made at start), {@code POST <prefix>/par} (201 with a {@code request_uri}), {@code GET
 * <prefix>/authorize} (the client's signed request object, or the pushed one; consents at once and redirects to
 * the request's {@code redirect_uri} with {@code code} and {@code state}, or a JARM {@code response}), {@code POST
 * <prefix>/token} (authorization code with PKCE S256: access, refresh and id tokens, the id token signed and, when
 * the client registered so, encrypted to its key, and the {@code cdr_arrangement_id}) and {@code POST
 * <prefix>/introspect}, and {@code POST <prefix>/register} (201) and {@code PUT <prefix>/register/{client_id}}
 * (200, with a client credentials token) for a registration JWT whose software statement the register signed.
 * Client authentication is {@code private_key_jwt} checked against the client's keys; PAR,
 * token and introspection want the client's TLS certificate. Serves {@code POST <prefix>/arrangements/revoke}
 * over mutual TLS: a form with {@code cdr_arrangement_id} and a {@code client_assertion} signed PS256 by a
 * registered client (iss and sub its client id, aud the issuer, not expired); answers 204, else an OAuth error.
 */
public class DataHolderRole implements RemoteServers.Role {
    private static final String JWT_BEARER = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer";
    private static final int CODE_LIFETIME_SECONDS = 120;

    private final String issuer;
    private final boolean par;
    private final boolean jarm;
    private final RsaJsonWebKey signingKey;
    private final RemoteServers servers;
    private final Map<String, PublicKey> clientKeys = new LinkedHashMap<>();
    private final Map<String, JsonNode> clients = new ConcurrentHashMap<>();
    private final Map<String, VerificationKeyResolver> clientJwks = new ConcurrentHashMap<>();
    private final Map<String, JwtClaims> pushedRequests = new ConcurrentHashMap<>();
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
    private final List<String> revokedArrangements = new CopyOnWriteArrayList<>();

    /** What the user consented to, as the code and then the refresh token carry it. */
    private static final class Grant {
        String clientId;
        String redirectUri;
        String nonce;
        String codeChallenge;
        String scope;
        String acr;
        String arrangementId;
        long sharingExpiresAt;
        long expiresAt;
        /**
         * Each grant gets a fresh random subject, so the same user gets a different sub for every
         * authorization in this stub, unlike an OpenID Connect provider, whose sub stays the same
         * for a given user at one issuer.
         */
        final String subject = "user-" + UUID.randomUUID();
    }

    public DataHolderRole(JsonNode data, RemoteServers servers) throws Exception {
        issuer = data.path("issuer").asText(servers.baseUrl() + data.path("prefix").asText());
        par = data.path("par").asBoolean(false);
        jarm = data.path("jarm").asBoolean(false);
        signingKey = data.has("signingKeystore") ? keystoreKey(data) : RsaJwkGenerator.generateJwk(2048);
        if (signingKey.getKeyId() == null) {
            signingKey.setKeyId("data-holder-" + Long.toHexString(System.nanoTime()));
        }
        this.servers = servers;
        for (JsonNode client : data.path("clients")) {
            if (client.has("jwk")) {
                clientKeys.put(client.path("client_id").asText(),
                        PublicJsonWebKey.Factory.newPublicJwk(client.path("jwk").toString()).getPublicKey());
            }
            clients.put(client.path("client_id").asText(), client);
        }
    }

    @Override
    public void handle(Call call) throws Exception {
        String path = call.path();
        if ("POST".equals(call.method()) && path.equals("/arrangements/revoke")) {
            revoke(call);
        } else if ("GET".equals(call.method()) && path.equals("/.well-known/openid-configuration")) {
            call.respondJson(200, discovery());
        } else if ("GET".equals(call.method()) && path.equals("/jwks")) {
            call.respond(200, "application/json", "{\"keys\":[" + signingKey.toJson() + "]}");
        } else if ("POST".equals(call.method()) && path.equals("/par") && par) {
            pushedAuthorizationRequest(call);
        } else if ("GET".equals(call.method()) && path.equals("/authorize")) {
            authorize(call);
        } else if ("POST".equals(call.method()) && path.equals("/token")) {
            token(call);
        } else if ("POST".equals(call.method()) && path.equals("/introspect")) {
            introspect(call);
        } else if ("POST".equals(call.method()) && path.equals("/register")) {
            register(call, null);
        } else if ("PUT".equals(call.method()) && path.startsWith("/register/")) {
            register(call, path.substring("/register/".length()));
        }
    }

    /** The key of the data's signingKeystore (a PKCS12 file, signingKeystorePassword), its alias the key id. */
    private static RsaJsonWebKey keystoreKey(JsonNode data) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        char[] password = data.path("signingKeystorePassword").asText("changeit").toCharArray();
        try (InputStream in = new FileInputStream(data.path("signingKeystore").asText())) {
            store.load(in, password);
        }
        String alias = store.aliases().nextElement();
        RsaJsonWebKey key = (RsaJsonWebKey) PublicJsonWebKey.Factory.newPublicJwk(store.getCertificate(alias).getPublicKey());
        key.setPrivateKey((PrivateKey) store.getKey(alias, password));
        key.setKeyId(alias);
        return key;
    }

    /**
     * Registration (POST) or its update (PUT /{client_id}, with a bearer token from the client credentials grant):
     * the body is a JWT the recipient signed with a key of the JWKS its software statement names; the statement is
     * signed by the register (the RegisterRole).
     */
    private void register(Call call, String clientId) throws Exception {
        if (clientId != null) {
            JwtClaims token = null;
            try {
                token = new JwtConsumerBuilder().setVerificationKey(signingKey.getPublicKey()).setRequireExpirationTime()
                        .setSkipDefaultAudienceValidation().build().processToClaims(String.valueOf(call.bearer()));
            } catch (InvalidJwtException e) {
                token = null;
            }
            if (token == null || !clientId.equals(token.getClaimValue("client_id")) || !clients.containsKey(clientId)) {
                call.error(401, "invalid_token", "a bearer token of this client from the token endpoint is required");
                return;
            }
        }
        JwtClaims request;
        JwtClaims statement;
        try {
            String body = call.body().trim();
            String ssa = new JwtConsumerBuilder().setSkipAllValidators().setSkipSignatureVerification().build()
                    .processToClaims(body).getStringClaimValue("software_statement");
            statement = servers.role(RegisterRole.class).verify(ssa);
            request = new JwtConsumerBuilder()
                    .setVerificationKeyResolver(new HttpsJwksVerificationKeyResolver(new HttpsJwks(statement.getStringClaimValue("jwks_uri"))))
                    .setExpectedIssuer(statement.getStringClaimValue("software_id")).setExpectedAudience(issuer)
                    .setRequireExpirationTime().build().processToClaims(body);
        } catch (Exception e) {
            call.error(400, "invalid_software_statement", "registration refused: " + e.getMessage());
            return;
        }
        ObjectNode client = RemoteServers.JSON.createObjectNode();
        client.put("client_id", clientId != null ? clientId : UUID.randomUUID().toString());
        client.put("client_name", statement.getStringClaimValue("client_name"));
        client.put("software_id", statement.getStringClaimValue("software_id"));
        client.put("jwks_uri", statement.getStringClaimValue("jwks_uri"));
        request.getClaimsMap().forEach((name, value) -> {
            if (name.equals("redirect_uris") || name.endsWith("_response_alg") || name.endsWith("_response_enc")
                    || name.equals("grant_types") || name.equals("response_types")) {
                client.set(name, RemoteServers.JSON.valueToTree(value));
            }
        });
        clients.put(client.path("client_id").asText(), client);
        clientJwks.remove(client.path("client_id").asText());
        call.respondJson(clientId == null ? 201 : 200, client);
    }

    private Map<String, Object> discovery() {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("issuer", issuer);
        d.put("authorization_endpoint", issuer + "/authorize");
        d.put("token_endpoint", issuer + "/token");
        d.put("introspection_endpoint", issuer + "/introspect");
        d.put("jwks_uri", issuer + "/jwks");
        d.put("registration_endpoint", issuer + "/register");
        d.put("cdr_arrangement_revocation_endpoint", issuer + "/arrangements/revoke");
        if (par) {
            d.put("pushed_authorization_request_endpoint", issuer + "/par");
        }
        d.put("response_types_supported", jarm ? List.of("code", "code id_token") : List.of("code id_token"));
        d.put("response_modes_supported", jarm ? List.of("query", "fragment", "jwt") : List.of("query", "fragment"));
        d.put("grant_types_supported", List.of("authorization_code", "client_credentials", "refresh_token"));
        d.put("acr_values_supported", List.of("urn:cds.au:cdr:2", "urn:cds.au:cdr:3"));
        d.put("scopes_supported", List.of("openid", "profile", "bank:accounts.basic:read", "bank:transactions:read",
                "common:customer.basic:read"));
        d.put("claims_parameter_supported", true);
        d.put("id_token_signing_alg_values_supported", List.of("PS256"));
        d.put("id_token_encryption_alg_values_supported", List.of("RSA-OAEP", "RSA-OAEP-256"));
        d.put("id_token_encryption_enc_values_supported", List.of("A256GCM", "A128CBC-HS256"));
        d.put("request_object_signing_alg_values_supported", List.of("PS256"));
        d.put("token_endpoint_auth_methods_supported", List.of("private_key_jwt"));
        d.put("token_endpoint_auth_signing_alg_values_supported", List.of("PS256"));
        if (jarm) {
            d.put("authorization_signing_alg_values_supported", List.of("PS256"));
            d.put("authorization_encryption_alg_values_supported", List.of("RSA-OAEP", "RSA-OAEP-256"));
            d.put("authorization_encryption_enc_values_supported", List.of("A256GCM", "A128CBC-HS256"));
        }
        return d;
    }

    /** The registered client's keys: its one public key or the JWKS at its jwks_uri. */
    private VerificationKeyResolver keys(String clientId) {
        if (clientKeys.containsKey(clientId)) {
            return (jws, nested) -> clientKeys.get(clientId);
        }
        JsonNode client = clients.get(clientId);
        if (client == null || !client.has("jwks_uri")) {
            return null;
        }
        return clientJwks.computeIfAbsent(clientId,
                id -> new HttpsJwksVerificationKeyResolver(new HttpsJwks(client.path("jwks_uri").asText())));
    }

    /** The client_assertion's client, if its private_key_jwt is good for one of these audiences; else null. */
    private String authenticate(Call call, Map<String, String> form, String... audiences) throws Exception {
        if (!JWT_BEARER.equals(form.get("client_assertion_type")) || form.get("client_assertion") == null) {
            call.error(401, "invalid_client", "a jwt-bearer client_assertion is required");
            return null;
        }
        try {
            String clientId = new JwtConsumerBuilder().setSkipAllValidators().setSkipSignatureVerification()
                    .build().processToClaims(form.get("client_assertion")).getIssuer();
            VerificationKeyResolver keys = keys(clientId);
            if (keys == null) {
                call.error(401, "invalid_client", "unknown client " + clientId);
                return null;
            }
            new JwtConsumerBuilder().setVerificationKeyResolver(keys)
                    .setJwsAlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT, AlgorithmIdentifiers.RSA_PSS_USING_SHA256)
                    .setExpectedIssuer(clientId).setExpectedSubject(clientId).setExpectedAudience(audiences)
                    .setRequireExpirationTime().build().processToClaims(form.get("client_assertion"));
            return clientId;
        } catch (InvalidJwtException e) {
            call.error(401, "invalid_client", "client_assertion refused: " + e.getMessage());
            return null;
        }
    }

    /** The claims of a request object the client signed for this issuer. */
    private JwtClaims requestObject(String clientId, String jwt) throws InvalidJwtException {
        VerificationKeyResolver keys = keys(clientId);
        if (keys == null) {
            throw new IllegalArgumentException("unknown client " + clientId);
        }
        return new JwtConsumerBuilder().setVerificationKeyResolver(keys)
                .setJwsAlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT, AlgorithmIdentifiers.RSA_PSS_USING_SHA256)
                .setExpectedAudience(issuer).setRequireExpirationTime().build().processToClaims(jwt);
    }

    private void pushedAuthorizationRequest(Call call) throws Exception {
        // Only the presence of a TLS client certificate is checked here and at the token,
        // introspection and revocation endpoints. The certificate is not matched to the client,
        // and the access token carries no cnf claim binding it to the certificate, unlike RFC 8705
        // certificate-bound tokens.
        if (call.clientCertificate() == null) {
            call.error(401, "invalid_client", "a client certificate is required");
            return;
        }
        Map<String, String> form = call.form();
        String clientId = authenticate(call, form, issuer, issuer + "/par", issuer + "/token");
        if (clientId == null) {
            return;
        }
        JwtClaims claims;
        try {
            claims = requestObject(clientId, form.get("request"));
        } catch (InvalidJwtException | IllegalArgumentException e) {
            call.error(400, "invalid_request_object", e.getMessage());
            return;
        }
        String requestUri = "urn:ietf:params:oauth:request_uri:" + UUID.randomUUID();
        // The pushed request is stored without a time limit and is dropped only when /authorize
        // uses it. The advertised expires_in of 90 seconds is never enforced, unlike RFC 9126
        // servers, which reject a request_uri once it has expired.
        pushedRequests.put(requestUri, claims);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("request_uri", requestUri);
        answer.put("expires_in", 90);
        call.respondJson(201, answer);
    }

    /**
     * No user is authenticated and no consent page is shown. Once the request object passes its
     * checks, a code is issued at once, whereas a real authorization server authenticates the
     * resource owner and obtains consent before redirecting back.
     */
    private void authorize(Call call) throws Exception {
        JwtClaims request;
        if (call.query("request_uri") != null) {
            request = pushedRequests.remove(call.query("request_uri"));
            if (request == null) {
                call.error(400, "invalid_request_uri", "unknown or used request_uri");
                return;
            }
        } else if (par) {
            call.error(400, "invalid_request", "this data holder takes pushed authorization requests only");
            return;
        } else {
            try {
                request = requestObject(call.query("client_id"), call.query("request"));
            } catch (InvalidJwtException | IllegalArgumentException e) {
                call.error(400, "invalid_request_object", e.getMessage());
                return;
            }
        }
        JsonNode client = clients.get(request.getStringClaimValue("client_id"));
        String redirectUri = request.getStringClaimValue("redirect_uri");
        if (client == null || (client.has("redirect_uris") && !client.path("redirect_uris").toString().contains("\"" + redirectUri + "\""))) {
            call.error(400, "invalid_request", "unknown client or redirect_uri");
            return;
        }
        Map<String, String> answer = new LinkedHashMap<>();
        String codeChallenge = request.getStringClaimValue("code_challenge");
        if (codeChallenge == null || !"S256".equals(request.getStringClaimValue("code_challenge_method"))) {
            answer.put("error", "invalid_request");
            answer.put("error_description", "code_challenge with method S256 is required");
        } else {
            Grant grant = new Grant();
            grant.clientId = client.path("client_id").asText();
            grant.redirectUri = redirectUri;
            grant.nonce = request.getStringClaimValue("nonce");
            grant.codeChallenge = codeChallenge;
            grant.scope = request.getStringClaimValue("scope");
            JsonNode claims = RemoteServers.JSON.valueToTree(request.getClaimValue("claims"));
            grant.acr = claims.path("id_token").path("acr").path("values").path(0).asText("urn:cds.au:cdr:2");
            grant.arrangementId = claims.path("cdr_arrangement_id").asText(UUID.randomUUID().toString());
            long sharingDuration = claims.path("sharing_duration").asLong(0);
            grant.sharingExpiresAt = sharingDuration > 0 ? System.currentTimeMillis() / 1000 + sharingDuration : 0;
            grant.expiresAt = System.currentTimeMillis() + CODE_LIFETIME_SECONDS * 1000L;
            String code = UUID.randomUUID().toString();
            codes.put(code, grant);
            answer.put("code", code);
        }
        if (request.getStringClaimValue("state") != null) {
            answer.put("state", request.getStringClaimValue("state"));
        }
        String responseMode = String.valueOf(request.getStringClaimValue("response_mode"));
        if (responseMode.endsWith("jwt")) {
            Map<String, String> plain = new LinkedHashMap<>(answer);
            answer.clear();
            answer.put("response", jarmResponse(client, plain));
        }
        StringBuilder location = new StringBuilder(redirectUri).append(responseMode.startsWith("fragment") ? '#' : '?');
        answer.forEach((name, value) -> location.append(name).append('=')
                .append(URLEncoder.encode(value, StandardCharsets.UTF_8)).append('&'));
        location.setLength(location.length() - 1);
        call.setHeader("Location", location.toString());
        call.respond(302, null, null);
    }

    /** The authorization response as a JWT this data holder signs, encrypted when the client registered so. */
    private String jarmResponse(JsonNode client, Map<String, String> response) throws Exception {
        JwtClaims claims = new JwtClaims();
        claims.setIssuer(issuer);
        claims.setAudience(client.path("client_id").asText());
        claims.setExpirationTimeMinutesInTheFuture(2);
        response.forEach(claims::setStringClaim);
        return encryptFor(client, "authorization_encrypted_response", sign(claims));
    }

    private void token(Call call) throws Exception {
        if (call.clientCertificate() == null) {
            call.error(401, "invalid_client", "a client certificate is required");
            return;
        }
        Map<String, String> form = call.form();
        String clientId = authenticate(call, form, issuer, issuer + "/token");
        if (clientId == null) {
            return;
        }
        if ("client_credentials".equals(form.get("grant_type"))) {
            RegisterRole.accessToken(call, issuer, clientId, form.getOrDefault("scope", ""), signingKey);
            return;
        }
        // Discovery advertises the refresh_token grant, but a refresh_token request falls through
        // to unsupported_grant_type here. The refresh tokens issued below are only looked up by
        // /introspect, whereas a server supporting that grant would exchange them for new tokens.
        if (!"authorization_code".equals(form.get("grant_type"))) {
            call.error(400, "unsupported_grant_type", "grant_type " + form.get("grant_type") + " is not supported");
            return;
        }
        Grant grant = form.get("code") == null ? null : codes.remove(form.get("code"));
        if (grant == null || grant.expiresAt < System.currentTimeMillis() || !grant.clientId.equals(clientId)
                || !grant.redirectUri.equals(form.get("redirect_uri"))) {
            call.error(400, "invalid_grant", "unknown, used or expired code, or another client or redirect_uri");
            return;
        }
        String verifier = form.get("code_verifier");
        String challenge = verifier == null ? null : Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        if (!grant.codeChallenge.equals(challenge)) {
            call.error(400, "invalid_grant", "PKCE check failed: the code_verifier does not match the code_challenge");
            return;
        }
        String refreshToken = UUID.randomUUID().toString();
        refreshTokens.put(refreshToken, grant);
        JwtClaims access = new JwtClaims();
        access.setIssuer(issuer);
        access.setSubject(grant.subject);
        access.setStringClaim("client_id", clientId);
        access.setStringClaim("scope", grant.scope);
        access.setStringClaim("cdr_arrangement_id", grant.arrangementId);
        access.setExpirationTimeMinutesInTheFuture(10);
        access.setGeneratedJwtId();
        JwtClaims id = new JwtClaims();
        id.setIssuer(issuer);
        id.setSubject(grant.subject);
        id.setAudience(clientId);
        id.setIssuedAtToNow();
        id.setExpirationTimeMinutesInTheFuture(10);
        id.setClaim("auth_time", System.currentTimeMillis() / 1000);
        id.setStringClaim("nonce", grant.nonce);
        id.setStringClaim("acr", grant.acr);
        id.setClaim("sharing_expires_at", grant.sharingExpiresAt);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", sign(access));
        answer.put("token_type", "Bearer");
        answer.put("expires_in", 600);
        answer.put("refresh_token", refreshToken);
        answer.put("id_token", encryptFor(clients.get(clientId), "id_token_encrypted_response", sign(id)));
        answer.put("scope", grant.scope);
        answer.put("cdr_arrangement_id", grant.arrangementId);
        call.respondJson(200, answer);
    }

    private void introspect(Call call) throws Exception {
        if (call.clientCertificate() == null) {
            call.error(401, "invalid_client", "a client certificate is required");
            return;
        }
        Map<String, String> form = call.form();
        String clientId = authenticate(call, form, issuer, issuer + "/introspect", issuer + "/token");
        if (clientId == null) {
            return;
        }
        Grant grant = form.get("token") == null ? null : refreshTokens.get(form.get("token"));
        ObjectNode answer = RemoteServers.JSON.createObjectNode();
        answer.put("active", grant != null && grant.clientId.equals(clientId));
        if (answer.path("active").asBoolean()) {
            answer.put("scope", grant.scope);
            answer.put("exp", grant.sharingExpiresAt);
            answer.put("client_id", clientId);
            answer.put("cdr_arrangement_id", grant.arrangementId);
        }
        call.respondJson(200, answer);
    }

    private String sign(JwtClaims claims) throws Exception {
        return RegisterRole.sign(claims, signingKey);
    }

    /** The JWT encrypted to the client's RSA key (from its JWKS) when it registered {@code <kind>_alg}; else as it is. */
    private String encryptFor(JsonNode client, String kind, String jwt) throws Exception {
        if (client == null || !client.has(kind + "_alg") || !client.has("jwks_uri")) {
            return jwt;
        }
        for (JsonWebKey key : new HttpsJwks(client.path("jwks_uri").asText()).getJsonWebKeys()) {
            if (key instanceof RsaJsonWebKey && !"sig".equals(key.getUse())) {
                JsonWebEncryption jwe = new JsonWebEncryption();
                jwe.setAlgorithmHeaderValue(client.path(kind + "_alg").asText());
                jwe.setEncryptionMethodHeaderParameter(client.path(kind + "_enc").asText("A256GCM"));
                jwe.setKey(key.getKey());
                jwe.setKeyIdHeaderValue(key.getKeyId());
                jwe.setContentTypeHeaderValue("JWT");
                jwe.setPayload(jwt);
                return jwe.getCompactSerialization();
            }
        }
        throw new IllegalStateException("no RSA encryption key in " + client.path("jwks_uri").asText());
    }

    private void revoke(Call call) throws Exception {
        if (call.clientCertificate() == null) {
            call.error(401, "invalid_client", "a client certificate is required");
            return;
        }
        Map<String, String> form = call.form();
        String arrangementId = form.get("cdr_arrangement_id");
        if (!JWT_BEARER.equals(form.get("client_assertion_type")) || form.get("client_assertion") == null) {
            call.error(400, "invalid_client", "a jwt-bearer client_assertion is required");
            return;
        }
        if (arrangementId == null || arrangementId.isEmpty()) {
            call.error(400, "invalid_request", "cdr_arrangement_id is missing");
            return;
        }
        try {
            String clientId = new JwtConsumerBuilder().setSkipAllValidators().setSkipSignatureVerification()
                    .build().processToClaims(form.get("client_assertion")).getIssuer();
            PublicKey key = clientKeys.get(clientId);
            if (key == null) {
                call.error(400, "invalid_client", "unknown client " + clientId);
                return;
            }
            new JwtConsumerBuilder()
                    .setVerificationKey(key)
                    .setJwsAlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT, AlgorithmIdentifiers.RSA_PSS_USING_SHA256)
                    .setExpectedIssuer(clientId)
                    .setExpectedSubject(clientId)
                    .setExpectedAudience(issuer)
                    .setRequireExpirationTime()
                    .build()
                    .processToClaims(form.get("client_assertion"));
        } catch (InvalidJwtException e) {
            call.error(400, "invalid_client", "client_assertion refused: " + e.getMessage());
            return;
        }
        revokedArrangements.add(arrangementId);
        call.respond(204, null, null);
    }

    /** The arrangement ids revoked so far. */
    public List<String> revokedArrangements() {
        return revokedArrangements;
    }
}
