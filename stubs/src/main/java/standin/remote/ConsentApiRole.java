/*
 * Part of the stand-in for the remote servers (see RemoteServers): the consent API of the directory server; not the
 * real product. Consents kept in memory, seeded from the data file; every call needs a bearer token that the
 * GatewayOAuthRole issued, or a service account's Basic authentication.
 */
package standin.remote;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Data: {@code {"class":"standin.remote.ConsentApiRole","prefix":"/consent","consents":[{"id":"...","status":"accepted",
 * "audience":"<client id>",...}]}}. Serves {@code GET /consent/v1/consents/{id}}.
 * <p>
 * With Basic authentication by one of its {@code "serviceAccounts":{"<name>":"<password>"}} instead of a bearer token
 * it also serves the definitions, {@code "definitions":[{"id":"TnC","localizations":[{"locale":"en-US","version":"1.0",
 * "titleText":...,"dataText":...,"purposeText":...}]}]} (a localization's version is the current one for its locale):
 * {@code GET /v1/definitions/{id}[?expand=localizations]}, {@code PUT /v1/definitions/{id}/localizations/{locale}}
 * (a new version of a localization), and the consents: {@code GET /v1/consents?subject=&definition=} (each consent's
 * {@code definition.currentVersion} is its definition's current version in its locale), {@code POST /v1/consents}
 * (201) and {@code PUT /v1/consents/{id}}.
 */
public class ConsentApiRole implements RemoteServers.Role {
    private static final String CONSENTS = "/v1/consents/";

    private final Map<String, JsonNode> consents = new ConcurrentHashMap<>();
    private final RemoteServers servers;
    private final Map<String, ObjectNode> definitions = new ConcurrentHashMap<>();
    private final JsonNode serviceAccounts;

    public ConsentApiRole(JsonNode data, RemoteServers servers) {
        this.servers = servers;
        for (JsonNode consent : data.path("consents")) {
            consents.put(consent.path("id").asText(), consent);
        }
        for (JsonNode definition : data.path("definitions")) {
            definitions.put(definition.path("id").asText(), (ObjectNode) definition.deepCopy());
        }
        serviceAccounts = data.path("serviceAccounts");
    }

    @Override
    public void handle(Call call) throws Exception {
        if (call.basic() != null) {
            handleServiceAccount(call, call.basic());
            return;
        }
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

    /** The definitions and consents API for a service account. */
    private void handleServiceAccount(Call call, String[] account) throws Exception {
        if (!serviceAccounts.path(account[0]).asText().equals(account[1]) || account[1].isEmpty()) {
            call.error(401, "unauthorized", "unknown service account or wrong password");
            return;
        }
        String[] path = call.path().split("/");
        if (path.length >= 4 && path[2].equals("definitions")) {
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
            return;
        }
        if (path.length < 3 || !path[2].equals("consents")) {
            return;
        }
        if (path.length == 3 && "GET".equals(call.method())) {
            ArrayNode found = RemoteServers.JSON.createArrayNode();
            for (JsonNode consent : consents.values()) {
                if (consent.path("subject").asText().equals(call.query("subject"))
                        && consent.path("definition").path("id").asText().equals(call.query("definition"))) {
                    found.add(withCurrentVersion(consent));
                }
            }
            ObjectNode answer = RemoteServers.JSON.createObjectNode().put("count", found.size());
            answer.putObject("_embedded").set("consents", found);
            call.respondJson(200, answer.toString());
        } else if (path.length == 3 && "POST".equals(call.method())) {
            ObjectNode consent = ((ObjectNode) call.json()).put("id", UUID.randomUUID().toString());
            consents.put(consent.path("id").asText(), consent);
            call.respondJson(201, withCurrentVersion(consent).toString());
        } else if (path.length == 4 && "PUT".equals(call.method())) {
            if (!consents.containsKey(path[3])) {
                call.error(404, "not_found", "no consent " + path[3]);
                return;
            }
            ObjectNode consent = ((ObjectNode) call.json()).put("id", path[3]);
            consents.put(path[3], consent);
            call.respondJson(200, withCurrentVersion(consent).toString());
        }
    }

    /** A copy of the consent whose definition carries the definition's current version in the consent's locale. */
    private JsonNode withCurrentVersion(JsonNode consent) {
        ObjectNode copy = consent.deepCopy();
        JsonNode reference = consent.path("definition");
        ObjectNode definition = definitions.get(reference.path("id").asText());
        if (definition != null) {
            for (JsonNode localization : definition.path("localizations")) {
                if (localization.path("locale").asText().equals(reference.path("locale").asText())) {
                    ((ObjectNode) copy.path("definition")).put("currentVersion", localization.path("version").asText());
                }
            }
        }
        return copy;
    }
}
