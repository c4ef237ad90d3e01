// Stand-in for the federation server SDK's revocable access-token manager; not the real SDK.
package com.teltatec.sdk.oauth20;

public interface AccessTokenRevocable {

    boolean revokeAccessToken(String rawAccessToken);

    void revokeAllAccessTokens(String accessGrantGuid);

    void revokeAllAccessTokensByClient(String clientId);
}
