/*
 * Part of the stand-in for the remote servers (see RemoteServers): the consent API of the directory server; not the
 * real product. Consents kept in memory, seeded from the data file; every call needs a bearer token that the
 * GatewayOAuthRole issued.
 */
package standin.remote;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Data: {@code {"class":"standin.remote.ConsentApiRole","prefix":"/consent","consents":[{"id":"...","status":"accepted",
 * "audience":"<client id>",...}]}}. Serves {@code GET /consent/v1/consents/{id}}.
 */
public class ConsentApiRole implements RemoteServers.Role {
    private static final String CONSENTS = "/v1/consents/";

    private final Map<String, JsonNode> consents = new ConcurrentHashMap<>();
    private final RemoteServers servers;

    public ConsentApiRole(JsonNode data, RemoteServers servers) {
        this.servers = servers;
        for (JsonNode consent : data.path("consents")) {
            consents.put(consent.path("id").asText(), consent);
        }
    }

    @Override
    public void handle(Call call) throws Exception {
        if (!"GET".equals(call.method()) || !call.path().startsWith(CONSENTS)) {
            return;
        }
        if (servers.role(GatewayOAuthRole.class).validate(call.bearer()) == null) {
            call.error(401, "invalid_token", "a valid bearer token is required");
            return;
        }
        JsonNode consent = consents.get(call.path().substring(CONSENTS.length()));
        if (consent == null) {
            call.error(404, "not_found", "no consent " + call.path().substring(CONSENTS.length()));
        } else {
            call.respondJson(200, consent.toString());
        }
    }
}
