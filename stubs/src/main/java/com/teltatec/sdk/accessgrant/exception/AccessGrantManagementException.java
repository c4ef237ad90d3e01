// Stand-in for the federation server SDK's access-grant storage failure; not the real SDK.
package com.teltatec.sdk.accessgrant.exception;

public class AccessGrantManagementException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AccessGrantManagementException(String message) {
        super(message);
    }

    public AccessGrantManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
