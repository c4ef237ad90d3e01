// Stand-in for the federation server SDK's newly issued access token; not the real SDK.
package com.teltatec.sdk.oauth20;

public class IssuedAccessToken {

    private final String tokenValue;
    private final String tokenType;
    private final long expiresAt;

    public IssuedAccessToken(String tokenValue, String tokenType, long expiresAt) {
        this.tokenValue = tokenValue;
        this.tokenType = tokenType;
        this.expiresAt = expiresAt;
    }

    public String getTokenValue() { return tokenValue; }

    public String getTokenType() { return tokenType; }

    /** Milliseconds since the epoch. */
    public long getExpiresAt() { return expiresAt; }
}
