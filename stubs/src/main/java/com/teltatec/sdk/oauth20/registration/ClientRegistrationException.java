// Stand-in for the federation server SDK's registration error: the HTTP status and OAuth error the host answers; not the real SDK.
package com.teltatec.sdk.oauth20.registration;

import javax.ws.rs.core.Response;

public class ClientRegistrationException extends Exception {

    private static final long serialVersionUID = 1L;

    public enum ErrorCode {
        invalid_client_metadata, invalid_payload, invalid_software_statement, invalid_redirect_uri, unauthorized,
        internal_error, invalid_access_token, resource_not_found
    }

    private final Response.Status status;
    private final ErrorCode errorCode;

    public ClientRegistrationException(Response.Status status, ErrorCode errorCode, String description) {
        super(description);
        this.status = status;
        this.errorCode = errorCode;
    }

    public Response.Status getStatus() { return status; }

    public ErrorCode getErrorCode() { return errorCode; }
}
