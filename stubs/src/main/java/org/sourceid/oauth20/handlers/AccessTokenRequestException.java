// Stand-in for the federation server SDK's token-request failure (an OAuth error code and description); not the real SDK.
package org.sourceid.oauth20.handlers;

public class AccessTokenRequestException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String errorCode;

    public AccessTokenRequestException(String errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    public String getErrorCode() { return errorCode; }
}
