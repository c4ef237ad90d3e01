/*
 * Part of the stand-in for the remote servers (see RemoteServers): the consent API of the directory server; not the
 * real product. Consents kept in memory, seeded from the data file; every call needs a bearer token that the
 * GatewayOAuthRole issued, or the Basic credentials of one of the data's users.
 */
package standin.remote;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Data: {@code {"class":"standin.remote.ConsentApiRole","prefix":"/consent","consents":[{"id":"...","status":"accepted",
 * "audience":"<client id>",...}],"users":{"<name>":"<password>"}}}. Serves {@code GET /consent/v1/consents/{id}},
 * {@code POST /consent/v1/consents} (201, the consent with a new {@code id}), a search {@code GET /consent/v1/consents?
 * subject=&audience=&collaborator=} ({@code {"_embedded":{"consents":[...]}}}, each given term matched),
 * {@code PATCH /consent/v1/consents/{id}} (the posted fields replace the consent's) and {@code DELETE} (204).
 * <p>
 * Also (015) {@code PUT /consent/v1/consents/{id}} (the consent replaced), {@code definition=} in the search (the
 * consent's {@code definition.id}; the answer also has {@code count}, and each consent's {@code definition} its
 * {@code currentVersion}, the definition's current version in the consent's locale), and the definitions
 * {@code "definitions":[{"id":"TnC","localizations":[{"locale":"en-US","version":"1.0","titleText":...,"dataText":...,
 * "purposeText":...}]}]}: {@code GET /consent/v1/definitions/{id}[?expand=localizations]} and {@code PUT
 * /consent/v1/definitions/{id}/localizations/{locale}} (a new version of a localization).
 */
public class ConsentApiRole implements RemoteServers.Role {
    private static final String CONSENTS = "/v1/consents/";

    private final Map<String, JsonNode> consents = new ConcurrentHashMap<>();
    private final RemoteServers servers;
    private final JsonNode users;
    private final Map<String, ObjectNode> definitions = new ConcurrentHashMap<>();

    public ConsentApiRole(JsonNode data, RemoteServers servers) {
        this.servers = servers;
        this.users = data.path("users");
        for (JsonNode consent : data.path("consents")) {
            consents.put(consent.path("id").asText(), consent);
        }
        for (JsonNode definition : data.path("definitions")) {
            definitions.put(definition.path("id").asText(), (ObjectNode) definition.deepCopy());
        }
    }

    @Override
    public void handle(Call call) throws Exception {
        if (!call.path().startsWith("/v1/consents") && !call.path().startsWith("/v1/definitions/")) {
            return;
        }
        String[] basic = call.basic();
        if (basic != null ? !users.path(basic[0]).asText("\0").equals(basic[1])
                : servers.role(GatewayOAuthRole.class).validate(call.bearer()) == null) {
            call.error(401, "invalid_token", "a valid bearer token or user is required");
            return;
        }
        if (call.path().startsWith("/v1/definitions/")) {
            definitions(call, call.path().split("/"));
            return;
        }
        if (!call.path().startsWith(CONSENTS)) {
            collection(call);
            return;
        }
        JsonNode consent = consents.get(call.path().substring(CONSENTS.length()));
        if (consent != null && "PATCH".equals(call.method())) {
            ((ObjectNode) consent).setAll((ObjectNode) call.json());
        } else if (consent != null && "PUT".equals(call.method())) {
            consent = ((ObjectNode) call.json()).put("id", consent.path("id").asText());
            consents.put(consent.path("id").asText(), consent);
        } else if (consent != null && "DELETE".equals(call.method())) {
            consents.remove(consent.path("id").asText());
            call.respond(204, null, null);
            return;
        }
        if (consent == null) {
            call.error(404, "not_found", "no consent " + call.path().substring(CONSENTS.length()));
        } else {
            call.respondJson(200, consent.toString());
        }
    }

    /** POST creates a consent; GET searches by the given subject, audience and collaborator. */
    private void collection(Call call) throws Exception {
        if ("POST".equals(call.method())) {
            ObjectNode consent = ((ObjectNode) call.json()).put("id", UUID.randomUUID().toString());
            consents.put(consent.path("id").asText(), consent);
            call.respondJson(201, consent.toString());
            return;
        }
        ObjectNode answer = RemoteServers.JSON.createObjectNode();
        ArrayNode found = answer.putObject("_embedded").putArray("consents");
        for (JsonNode consent : consents.values()) {
            boolean collaborator = call.query("collaborator") == null;
            for (JsonNode c : consent.path("collaborators")) {
                collaborator |= c.asText().equals(call.query("collaborator"));
            }
            if (collaborator && matches(call, consent, "subject") && matches(call, consent, "audience")
                    && (call.query("definition") == null
                    || call.query("definition").equals(consent.path("definition").path("id").asText()))) {
                found.add(withCurrentVersion(consent));
            }
        }
        answer.put("count", found.size());
        call.respondJson(200, answer.toString());
    }

    private static boolean matches(Call call, JsonNode consent, String field) {
        return call.query(field) == null || call.query(field).equals(consent.path(field).asText());
    }

    /** GET /v1/definitions/{id}[?expand=localizations]; PUT /v1/definitions/{id}/localizations/{locale}. */
    private void definitions(Call call, String[] path) throws Exception {
        ObjectNode definition = definitions.get(path[3]);
        if (definition == null) {
            call.error(404, "not_found", "no definition " + path[3]);
        } else if (path.length == 4 && "GET".equals(call.method())) {
            ObjectNode answer = RemoteServers.JSON.createObjectNode().put("id", path[3]);
            if ("localizations".equals(call.query("expand"))) {
                answer.putObject("_embedded").set("localizations", definition.path("localizations"));
            }
            call.respondJson(200, answer.toString());
        } else if (path.length == 6 && path[4].equals("localizations") && "PUT".equals(call.method())) {
            ObjectNode localization = ((ObjectNode) call.json()).put("locale", path[5]);
            ArrayNode localizations = definition.withArray("localizations");
            for (int i = localizations.size() - 1; i >= 0; i--) {
                if (path[5].equals(localizations.get(i).path("locale").asText())) {
                    localizations.remove(i);
                }
            }
            localizations.add(localization);
            call.respondJson(200, localization.toString());
        }
    }

    /** A copy of the consent whose definition carries the definition's current version in the consent's locale. */
    private JsonNode withCurrentVersion(JsonNode consent) {
        ObjectNode copy = consent.deepCopy();
        JsonNode reference = consent.path("definition");
        ObjectNode definition = definitions.get(reference.path("id").asText());
        for (JsonNode localization : definition == null ? List.<JsonNode>of() : definition.path("localizations")) {
            if (localization.path("locale").asText().equals(reference.path("locale").asText())) {
                ((ObjectNode) copy.path("definition")).put("currentVersion", localization.path("version").asText());
            }
        }
        return copy;
    }
}
