/*
 * Part of the stand-in for the remote servers (see RemoteServers): a data holder's authorization server. Not
 * the real server; it answers the calls the jobs make, from the clients registered in its data.
 */
package standin.remote;

import com.fasterxml.jackson.databind.JsonNode;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;

import java.security.PublicKey;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Data: {@code {"issuer":...,"clients":[{"client_id":...,"jwk":{the public half of the client's key}}]}}.
 * Serves {@code POST <prefix>/arrangements/revoke} over mutual TLS: a form with {@code cdr_arrangement_id} and a
 * {@code client_assertion} signed PS256 by a registered client (iss and sub its client id, aud the issuer, not
 * expired); answers 204, else an OAuth error.
 */
public class DataHolderRole implements RemoteServers.Role {
    private static final String JWT_BEARER = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer";

    private final String issuer;
    private final Map<String, PublicKey> clientKeys = new LinkedHashMap<>();
    private final List<String> revokedArrangements = new CopyOnWriteArrayList<>();

    public DataHolderRole(JsonNode data, RemoteServers servers) throws Exception {
        issuer = data.path("issuer").asText();
        for (JsonNode client : data.path("clients")) {
            clientKeys.put(client.path("client_id").asText(),
                    PublicJsonWebKey.Factory.newPublicJwk(client.path("jwk").toString()).getPublicKey());
        }
    }

    @Override
    public void handle(Call call) throws Exception {
        if ("POST".equals(call.method()) && call.path().equals("/arrangements/revoke")) {
            revoke(call);
        }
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
