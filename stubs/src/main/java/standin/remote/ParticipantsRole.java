/*
 * Part of the stand-in for the remote servers (see RemoteServers): the identity ecosystem's participant directory.
 * Not the real directory; it serves the participant list of its data.
 */
package standin.remote;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Data: {@code {"participants":[{"OrganisationId":...,"OrgDomainRoleClaims":[{"Role":"IDP","Status":"Active"}],
 * "AuthorisationServers":[{"AuthorisationServerId":...,"OpenIDDiscoveryDocument":...,"RetirementDate":"2030-01-31"}]}]}}.
 * Serves {@code GET <prefix>/participants}: the list.
 */
public class ParticipantsRole implements RemoteServers.Role {
    private final JsonNode participants;

    public ParticipantsRole(JsonNode data, RemoteServers servers) {
        this.participants = data.path("participants").deepCopy();
    }

    @Override
    public void handle(Call call) throws Exception {
        if ("GET".equals(call.method()) && call.path().equals("/participants")) {
            call.respondJson(200, participants.toString());
        }
    }
}
