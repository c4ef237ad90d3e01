// Stand-in for the federation server SDK's OAuth client manager; not the real SDK. Clients are kept in memory.
package org.sourceid.saml20.domain.mgmt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.sourceid.oauth20.domain.Client;

public class ClientManager {

    private final Map<String, Client> clients = new ConcurrentHashMap<>();

    /** Answers null for an unknown client id. */
    public Client getClient(String clientId) { return clientId == null ? null : clients.get(clientId); }
}
