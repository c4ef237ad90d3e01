/*
 * Part of the stand-in for the remote servers (see RemoteServers): a protected API behind the access gateway; not
 * any real product. It answers each call with what it received, so that one sees what the gateway forwarded.
 */
package standin.remote;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashMap;
import java.util.Map;

/** Data: {@code {"class":"standin.remote.EchoBackEndRole","prefix":"/api"}}. Answers any call under the prefix. */
public class EchoBackEndRole implements RemoteServers.Role {
    public EchoBackEndRole(JsonNode data, RemoteServers servers) {
    }

    @Override
    public void handle(Call call) throws Exception {
        Map<String, Object> received = new LinkedHashMap<>();
        received.put("method", call.method());
        received.put("path", call.path());
        received.put("authorization", call.header("Authorization"));
        received.put("body", call.body());
        call.respondJson(200, received);
    }
}
