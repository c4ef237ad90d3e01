// Stand-in for the federation server's OAuth client store (in memory); not the real SDK.
package org.sourceid.oauth20.domain;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClientManager {

    private final Map<String, Client> clients = new ConcurrentHashMap<>();

    /** The client with that id, or null. */
    public Client getClient(String clientId) {
        return clientId == null ? null : clients.get(clientId);
    }

    public void addClient(Client client) {
        clients.put(client.getClientId(), client);
    }

    public void deleteClient(String clientId) {
        clients.remove(clientId);
    }

    /** A failure of the client store. */
    public static class ClientManagementException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public ClientManagementException(String message) {
            super(message);
        }
    }
}
