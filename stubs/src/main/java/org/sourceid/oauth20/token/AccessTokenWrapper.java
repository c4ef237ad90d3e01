// Stand-in for the federation server SDK's validation result of an access token; not the real SDK.
package org.sourceid.oauth20.token;

import com.teltatec.sdk.oauth20.AccessToken;

public class AccessTokenWrapper {

    private final AccessToken accessToken;

    public AccessTokenWrapper(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() { return accessToken; }
}
