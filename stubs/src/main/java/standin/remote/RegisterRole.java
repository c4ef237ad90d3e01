/*
 * Part of the stand-in for the remote servers (see RemoteServers): the register of participants. Not the real
 * register; it serves what the jobs call, from its data.
 */
package standin.remote;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.resolvers.HttpsJwksVerificationKeyResolver;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Data: {@code {"softwareProducts":[{"softwareProductId":...,"softwareProductStatus":"ACTIVE"|"REMOVED"|...,
 * "jwks_uri": the recipient's JWKS}], "brands":{"<sector>":[{"dataHolderBrandId":...,"status":"ACTIVE"|"INACTIVE",
 * "logoUri":...,"authDetails":[{"jwksEndpoint":...}],"legalEntity":{...}}]}}}.
 * Serves {@code GET <prefix>/v1/banking/data-recipients/brands/software-products/status}: the status of each
 * software product; {@code GET <prefix>/idp/.well-known/openid-configuration}, {@code GET <prefix>/idp/jwks} (its
 * signing key, made at start) and {@code POST <prefix>/idp/token} (client credentials for a software product, whose
 * {@code private_key_jwt} it checks against the product's {@code jwks_uri}, and the {@code scope}, if any, of the
 * register's scopes separated by spaces: a JWT access token it signs); with such a
 * bearer token, {@code GET <prefix>/cdr-register/v1/<sector>/data-holders/brands}: the data holder brands of the
 * sector; and {@code GET <prefix>/cdr-register/v1/<sector>/data-recipients/brands/{brand}/software-products/
 * {software}/ssa}: the product's software statement (its {@code client_name}, {@code jwks_uri}, {@code redirect_uris},
 * ... from the data), signed. The data's {@code jwksUri} replaces the JWKS location its discovery names.
 * A product with {@code "statement":{claims}} also has its software statement, signed with the register's
 * statement key (iss {@code cdr-register}), at {@code GET <prefix>/ssa/<softwareProductId>}; that key's JWKS is at
 * {@code GET <prefix>/jwks}, and {@code POST <prefix>/sign} signs the posted claims with it (the register's own
 * calls, such as its admin API bearer token).
 */
public class RegisterRole implements RemoteServers.Role {
    private static final String JWT_BEARER = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer";
    private static final Set<String> SCOPES = Set.of("cdr-register:read", "cdr-register:bank:read");

    private final JsonNode softwareProducts;
    private final JsonNode brands;
    private final String idp;
    private final String jwksUri;
    private final RsaJsonWebKey signingKey;
    private final SigningKey key;

    public RegisterRole(JsonNode data, RemoteServers servers) throws Exception {
        this.softwareProducts = data.path("softwareProducts").deepCopy();
        this.brands = data.path("brands").deepCopy();
        idp = servers.baseUrl() + data.path("prefix").asText() + "/idp";
        jwksUri = data.path("jwksUri").asText(idp + "/jwks");
        signingKey = RsaJwkGenerator.generateJwk(2048);
        signingKey.setKeyId("register-" + Long.toHexString(System.nanoTime()));
        key = new SigningKey("cdr-register");
    }

    @Override
    public void handle(Call call) throws Exception {
        String path = call.path();
        if ("GET".equals(call.method()) && path.equals("/v1/banking/data-recipients/brands/software-products/status")) {
            ObjectNode status = RemoteServers.JSON.createObjectNode();
            status.set("softwareProducts", softwareProducts);
            call.respondJson(200, status);
        } else if ("GET".equals(call.method()) && path.equals("/jwks")) {
            call.respondJson(200, key.jwks());
        } else if ("POST".equals(call.method()) && path.equals("/sign")) {
            call.respond(200, "application/jwt", key.sign(call.json()));
        } else if ("GET".equals(call.method()) && path.startsWith("/ssa/")) {
            for (JsonNode product : softwareProducts) {
                if (path.equals("/ssa/" + product.path("softwareProductId").asText()) && product.has("statement")) {
                    ObjectNode claims = ((ObjectNode) product.get("statement")).deepCopy().put("iss", "cdr-register");
                    call.respond(200, "application/jwt", key.sign(claims.put("software_id", product.path("softwareProductId").asText())));
                }
            }
        } else if ("GET".equals(call.method()) && path.equals("/idp/.well-known/openid-configuration")) {
            Map<String, Object> discovery = new LinkedHashMap<>();
            discovery.put("issuer", idp);
            discovery.put("token_endpoint", idp + "/token");
            discovery.put("jwks_uri", jwksUri);
            call.respondJson(200, discovery);
        } else if ("GET".equals(call.method()) && path.equals("/idp/jwks")) {
            call.respond(200, "application/json", "{\"keys\":[" + signingKey.toJson() + "]}");
        } else if ("POST".equals(call.method()) && path.equals("/idp/token")) {
            token(call);
        } else if ("GET".equals(call.method()) && path.matches("/cdr-register/v1/[^/]+/data-holders/brands")) {
            if (authorized(call) != null) {
                JsonNode sector = brands.path(path.split("/")[3]);
                ArrayNode data = sector.isArray() ? (ArrayNode) sector : RemoteServers.JSON.createArrayNode();
                ObjectNode answer = RemoteServers.JSON.createObjectNode();
                answer.set("data", data);
                answer.putObject("links").put("self", idp + path);
                answer.putObject("meta").put("totalRecords", data.size()).put("totalPages", 1);
                call.respondJson(200, answer);
            }
        } else if ("GET".equals(call.method()) && path.matches("/cdr-register/v1/[^/]+/data-recipients/brands/[^/]+/software-products/[^/]+/ssa")) {
            JwtClaims token = authorized(call);
            if (token != null) {
                softwareStatement(call, path.split("/")[6], path.split("/")[8], token);
            }
        }
    }

    /** The software product's statement, a JWT this register signs, for a token of that product. */
    private void softwareStatement(Call call, String brandId, String softwareId, JwtClaims token) throws Exception {
        for (JsonNode product : softwareProducts) {
            if (product.path("softwareProductId").asText().equals(softwareId)
                    && product.path("dataRecipientBrandId").asText().equals(brandId)
                    && softwareId.equals(token.getSubject())) {
                JwtClaims ssa = new JwtClaims();
                ssa.setIssuer("cdr-register");
                ssa.setIssuedAtToNow();
                ssa.setExpirationTimeMinutesInTheFuture(10);
                ssa.setGeneratedJwtId();
                ssa.setStringClaim("org_id", brandId);
                ssa.setStringClaim("software_id", softwareId);
                ssa.setStringClaim("software_roles", "data-recipient-software-product");
                for (String claim : new String[]{"client_name", "client_description", "jwks_uri", "revocation_uri",
                        "recipient_base_uri", "scope", "redirect_uris"}) {
                    if (product.has(claim)) {
                        ssa.setClaim(claim, RemoteServers.JSON.treeToValue(product.path(claim), Object.class));
                    }
                }
                call.respond(200, "application/jwt", sign(ssa, signingKey));
                return;
            }
        }
        call.error(404, "not_found", "no software product " + softwareId + " of brand " + brandId + " for this token");
    }

    /** Client credentials for a software product that signs its client assertion with a key of its JWKS. */
    private void token(Call call) throws Exception {
        Map<String, String> form = call.form();
        if (!"client_credentials".equals(form.get("grant_type")) || !JWT_BEARER.equals(form.get("client_assertion_type"))) {
            call.error(400, "invalid_request", "client_credentials with a jwt-bearer client_assertion is required");
            return;
        }
        String clientId = form.get("client_id");
        JsonNode product = null;
        for (JsonNode p : softwareProducts) {
            product = clientId != null && clientId.equals(p.path("softwareProductId").asText()) ? p : product;
        }
        if (product == null || !product.has("jwks_uri")) {
            call.error(401, "invalid_client", "unknown software product " + clientId);
            return;
        }
        try {
            new JwtConsumerBuilder()
                    .setVerificationKeyResolver(new HttpsJwksVerificationKeyResolver(new HttpsJwks(product.path("jwks_uri").asText())))
                    .setJwsAlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT, AlgorithmIdentifiers.RSA_PSS_USING_SHA256)
                    .setExpectedIssuer(clientId).setExpectedSubject(clientId).setExpectedAudience(idp + "/token")
                    .setRequireExpirationTime().build().processToClaims(form.get("client_assertion"));
        } catch (InvalidJwtException e) {
            call.error(401, "invalid_client", "client_assertion refused: " + e.getMessage());
            return;
        }
        String scope = form.getOrDefault("scope", "");
        if (!scope.isEmpty() && !SCOPES.containsAll(Arrays.asList(scope.split(" ", -1)))) {
            call.error(400, "invalid_scope", "not space-separated register scopes: " + scope);
            return;
        }
        accessToken(call, idp, clientId, scope, signingKey);
    }

    /** Answers a client credentials grant: a JWT access token for the client (sub and client_id), signed with the key. */
    static void accessToken(Call call, String issuer, String clientId, String scope, RsaJsonWebKey key) throws Exception {
        JwtClaims claims = new JwtClaims();
        claims.setIssuer(issuer);
        claims.setSubject(clientId);
        claims.setStringClaim("client_id", clientId);
        claims.setStringClaim("scope", scope);
        claims.setExpirationTimeMinutesInTheFuture(5);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", sign(claims, key));
        answer.put("token_type", "Bearer");
        answer.put("expires_in", 300);
        call.respondJson(200, answer);
    }

    /** The claims of the call's bearer token, if this register signed it and it has not expired; else answers 401. */
    private JwtClaims authorized(Call call) throws Exception {
        try {
            return verify(String.valueOf(call.bearer()));
        } catch (InvalidJwtException e) {
            call.error(401, "invalid_token", "a bearer token from this register's token endpoint is required");
            return null;
        }
    }

    /** The claims of a JWT this register signed that has not expired. */
    public JwtClaims verify(String jwt) throws InvalidJwtException {
        return new JwtConsumerBuilder().setVerificationKey(signingKey.getPublicKey()).setRequireExpirationTime()
                .setSkipDefaultAudienceValidation().build().processToClaims(jwt);
    }

    /** The claims as a JWT signed PS256 with the key (its id in the header). */
    static String sign(JwtClaims claims, RsaJsonWebKey key) throws Exception {
        return sign(claims, key, AlgorithmIdentifiers.RSA_PSS_USING_SHA256);
    }

    /** The claims as a JWT signed with the key and algorithm (the key's id in the header). */
    static String sign(JwtClaims claims, RsaJsonWebKey key, String algorithm) throws Exception {
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setKey(key.getPrivateKey());
        jws.setKeyIdHeaderValue(key.getKeyId());
        jws.setAlgorithmHeaderValue(algorithm);
        return jws.getCompactSerialization();
    }
}
