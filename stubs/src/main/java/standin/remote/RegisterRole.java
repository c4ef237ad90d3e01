/*
 * Part of the stand-in for the remote servers (see RemoteServers): the register of participants. Not the real
 * register; it serves what the jobs call, from its data.
 */
package standin.remote;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Data: {@code {"softwareProducts":[{"softwareProductId":...,"softwareProductStatus":"ACTIVE"|"REMOVED"|...}]}}.
 * Serves {@code GET <prefix>/v1/banking/data-recipients/brands/software-products/status}: the status of each
 * software product. A product with {@code "statement":{claims}} also has its software statement, signed with the
 * register's key (iss {@code cdr-register}), at {@code GET <prefix>/ssa/<softwareProductId>}; the key's JWKS is at
 * {@code GET <prefix>/jwks}, and {@code POST <prefix>/sign} signs the posted claims (the register's own calls, such
 * as its admin API bearer token).
 */
public class RegisterRole implements RemoteServers.Role {
    private final JsonNode softwareProducts;
    private final SigningKey key;

    public RegisterRole(JsonNode data, RemoteServers servers) throws Exception {
        this.softwareProducts = data.path("softwareProducts").deepCopy();
        this.key = new SigningKey("cdr-register");
    }

    @Override
    public void handle(Call call) throws Exception {
        if ("GET".equals(call.method()) && call.path().equals("/v1/banking/data-recipients/brands/software-products/status")) {
            ObjectNode status = RemoteServers.JSON.createObjectNode();
            status.set("softwareProducts", softwareProducts);
            call.respondJson(200, status);
        } else if ("GET".equals(call.method()) && call.path().equals("/jwks")) {
            call.respondJson(200, key.jwks());
        } else if ("POST".equals(call.method()) && call.path().equals("/sign")) {
            call.respond(200, "application/jwt", key.sign(call.json()));
        } else if ("GET".equals(call.method()) && call.path().startsWith("/ssa/")) {
            for (JsonNode product : softwareProducts) {
                if (call.path().equals("/ssa/" + product.path("softwareProductId").asText()) && product.has("statement")) {
                    ObjectNode claims = ((ObjectNode) product.get("statement")).deepCopy().put("iss", "cdr-register");
                    call.respond(200, "application/jwt", key.sign(claims.put("software_id", product.path("softwareProductId").asText())));
                }
            }
        }
    }
}
