// Stand-in for the federation server's private_key_jwt client authentication; not the real SDK.
package org.sourceid.oauth20.validate;

import org.sourceid.oauth20.domain.Client;

public class ClientPrivateKeyJwtValidator extends ClientJwtValidator {

    @Override
    protected boolean accepts(Client client) {
        return "PRIVATE_KEY_JWT".equalsIgnoreCase(client.getClientAuthenticationType());
    }
}
