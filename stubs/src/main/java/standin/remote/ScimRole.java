/*
 * Part of the stand-in for the remote servers (see RemoteServers): the SCIM store of the directory server; not the
 * real product. Resources kept in memory per endpoint, seeded from the data file; every call needs a bearer token
 * that the GatewayOAuthRole issued, or a JWT signed with a key of the JWKS at its data's "trustedJwksUri" (the
 * federation server's, whose token managers issue the plug-ins' tokens). One call at a time, as a resource that a PUT
 * rewrites must not be read half written.
 */
package standin.remote;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.resolvers.HttpsJwksVerificationKeyResolver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Data: {@code {"class":"standin.remote.ScimRole","prefix":"/scim","resources":{"<endpoint>":[{...},...]}}}.
 * Serves {@code /scim/v2/<endpoint>}: GET with a filter of {@code eq} and {@code gt} terms joined by {@code and},
 * GET, PUT and PATCH of {@code /<id>}, POST of a new resource.
 */
public class ScimRole implements RemoteServers.Role {
    private static final Pattern TERM = Pattern.compile(
            "\\s*([\\w.-]+)\\s+(eq|gt)\\s+(\"(?:[^\"\\\\]|\\\\.)*\"|[^\\s\"]+)\\s*(?:and\\s+|$)", Pattern.CASE_INSENSITIVE);
    private static final Pattern PATH = Pattern.compile("/v2/([^/]+)(?:/([^/]+))?");

    private final Map<String, List<ObjectNode>> resources = new ConcurrentHashMap<>();
    private final RemoteServers servers;
    private final HttpsJwksVerificationKeyResolver trustedJwks;

    public ScimRole(JsonNode data, RemoteServers servers) {
        this.servers = servers;
        this.trustedJwks = data.has("trustedJwksUri")
                ? new HttpsJwksVerificationKeyResolver(new HttpsJwks(data.path("trustedJwksUri").asText())) : null;
        data.path("resources").fields().forEachRemaining(endpoint -> {
            for (JsonNode resource : endpoint.getValue()) {
                store(endpoint.getKey()).add(withId((ObjectNode) resource.deepCopy()));
            }
        });
    }

    @Override
    public synchronized void handle(Call call) throws Exception {
        Matcher path = PATH.matcher(call.path());
        if (!path.matches()) {
            return;
        }
        if (!trusted(call.bearer())) {
            scimError(call, 401, "a valid bearer token is required");
            return;
        }
        List<ObjectNode> store = store(path.group(1));
        String id = path.group(2);
        if (id == null && "GET".equals(call.method())) {
            list(call, store, call.query("filter"));
        } else if (id == null && "POST".equals(call.method())) {
            ObjectNode created = withId((ObjectNode) call.json());
            store.add(created);
            call.respond(201, "application/scim+json", created.toString());
        } else if (id != null) {
            ObjectNode resource = store.stream().filter(r -> id.equals(r.path("id").asText())).findFirst().orElse(null);
            if (resource == null) {
                scimError(call, 404, "no resource " + id);
                return;
            }
            if ("PUT".equals(call.method())) {
                resource.removeAll();
                resource.setAll((ObjectNode) call.json());
                resource.put("id", id);
            } else if ("PATCH".equals(call.method())) {
                patch(resource, call.json().path("Operations"));
            } else if (!"GET".equals(call.method())) {
                return;
            }
            call.respond(200, "application/scim+json", resource.toString());
        }
    }

    private boolean trusted(String token) {
        if (trustedJwks != null && token != null) {
            try {
                new JwtConsumerBuilder().setVerificationKeyResolver(trustedJwks).setRequireExpirationTime()
                        .setSkipDefaultAudienceValidation().build().processToClaims(token);
                return true;
            } catch (InvalidJwtException e) {
                return false;
            }
        }
        return servers.role(GatewayOAuthRole.class).validate(token) != null;
    }

    private List<ObjectNode> store(String endpoint) {
        return resources.computeIfAbsent(endpoint, name -> new CopyOnWriteArrayList<>());
    }

    private static ObjectNode withId(ObjectNode resource) {
        if (!resource.has("id")) {
            resource.put("id", UUID.randomUUID().toString());
        }
        return resource;
    }

    private void list(Call call, List<ObjectNode> store, String filter) throws Exception {
        List<String[]> terms = new ArrayList<>();
        String text = filter == null ? "" : filter;
        Matcher term = TERM.matcher(text);
        int end = 0;
        while (end < text.length() && term.region(end, text.length()).lookingAt()) {
            terms.add(new String[]{term.group(1), term.group(2).toLowerCase(), term.group(3)});
            end = term.end();
        }
        if (end != text.length()) {
            scimError(call, 400, "invalidFilter: " + filter);
            return;
        }
        ArrayNode found = RemoteServers.JSON.createArrayNode();
        for (ObjectNode resource : store) {
            if (terms.stream().allMatch(t -> matches(resource.get(t[0]), t[1], t[2]))) {
                found.add(resource);
            }
        }
        ObjectNode answer = RemoteServers.JSON.createObjectNode();
        answer.putArray("schemas").add("urn:ietf:params:scim:api:messages:2.0:ListResponse");
        answer.put("totalResults", found.size());
        answer.set("Resources", found);
        call.respond(200, "application/scim+json", answer.toString());
    }

    /** {@code eq} compares text; {@code gt} compares numbers when both are numbers, else text. */
    private static boolean matches(JsonNode value, String operator, String literal) {
        if (value == null || value.isNull()) {
            return false;
        }
        String expected = literal.startsWith("\"")
                ? literal.substring(1, literal.length() - 1).replaceAll("\\\\(.)", "$1") : literal;
        if (operator.equals("eq")) {
            return value.asText().equals(expected);
        }
        if (value.isNumber() && expected.matches("-?\\d+(\\.\\d+)?")) {
            return value.decimalValue().compareTo(new BigDecimal(expected)) > 0;
        }
        return value.asText().compareTo(expected) > 0;
    }

    /** Applies SCIM PATCH operations: add and replace set the path (or merge the value without one), remove drops it. */
    private static void patch(ObjectNode resource, JsonNode operations) {
        for (JsonNode operation : operations) {
            String op = operation.path("op").asText().toLowerCase();
            String attribute = operation.path("path").asText(null);
            if (op.equals("remove")) {
                resource.remove(attribute);
            } else if (attribute == null) {
                resource.setAll((ObjectNode) operation.path("value"));
            } else {
                resource.set(attribute, operation.path("value"));
            }
        }
    }

    private static void scimError(Call call, int status, String detail) throws Exception {
        ObjectNode error = RemoteServers.JSON.createObjectNode();
        error.putArray("schemas").add("urn:ietf:params:scim:api:messages:2.0:Error");
        error.put("status", String.valueOf(status));
        error.put("detail", detail);
        call.respond(status, "application/scim+json", error.toString());
    }
}
