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
 * software product.
 */
public class RegisterRole implements RemoteServers.Role {
    private final JsonNode softwareProducts;

    public RegisterRole(JsonNode data, RemoteServers servers) {
        this.softwareProducts = data.path("softwareProducts").deepCopy();
    }

    @Override
    public void handle(Call call) throws Exception {
        if ("GET".equals(call.method()) && call.path().equals("/v1/banking/data-recipients/brands/software-products/status")) {
            ObjectNode status = RemoteServers.JSON.createObjectNode();
            status.set("softwareProducts", softwareProducts);
            call.respondJson(200, status);
        }
    }
}
