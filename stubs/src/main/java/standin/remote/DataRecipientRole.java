/*
 * Part of the stand-in for the remote servers (see RemoteServers): a data recipient. Not the real recipient;
 * it answers the arrangement revocation that a data holder sends it.
 */
package standin.remote;

import com.fasterxml.jackson.databind.JsonNode;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves {@code POST <prefix>/arrangements/revoke}: the bearer token must be an access token that the
 * OAuthProviderRole signed and equal the form's {@code cdr_arrangement_jwt}; answers 204 and keeps the
 * token's {@code cdr_arrangement_id} among the revoked arrangements. The recipient's own signing key: its JWKS at
 * {@code GET <prefix>/jwks}; {@code POST <prefix>/sign} signs the posted claims with it, as the recipient signs its
 * registration request, its client assertions ({@code private_key_jwt}) and its request objects.
 */
public class DataRecipientRole implements RemoteServers.Role {
    private final RemoteServers servers;
    private final List<String> revokedArrangements = new CopyOnWriteArrayList<>();

    private final SigningKey key;

    public DataRecipientRole(JsonNode data, RemoteServers servers) throws Exception {
        this.servers = servers;
        this.key = new SigningKey(data.path("keyId").asText("data-recipient"));
    }

    @Override
    public void handle(Call call) throws Exception {
        if ("GET".equals(call.method()) && call.path().equals("/jwks")) {
            call.respondJson(200, key.jwks());
            return;
        } else if ("POST".equals(call.method()) && call.path().equals("/sign")) {
            call.respond(200, "application/jwt", key.sign(call.json()));
            return;
        }
        if (!"POST".equals(call.method()) || !call.path().equals("/arrangements/revoke")) {
            return;
        }
        String bearer = call.bearer();
        Map<String, String> form = call.form();
        if (bearer == null) {
            call.error(401, "invalid_token", "no bearer token");
            return;
        }
        JwtClaims claims;
        try {
            claims = servers.role(OAuthProviderRole.class).verify(bearer);
        } catch (InvalidJwtException e) {
            call.error(401, "invalid_token", e.getMessage());
            return;
        }
        if (!bearer.equals(form.get("cdr_arrangement_jwt"))) {
            call.error(400, "invalid_request", "cdr_arrangement_jwt differs from the bearer token");
            return;
        }
        revokedArrangements.add(String.valueOf(claims.getClaimValue("cdr_arrangement_id")));
        call.respond(204, null, null);
    }

    /** The arrangement ids revoked so far. */
    public List<String> revokedArrangements() {
        return revokedArrangements;
    }
}
