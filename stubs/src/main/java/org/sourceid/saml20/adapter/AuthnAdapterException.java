// Stand-in for the federation server SDK's adapter error; not the real SDK.
package org.sourceid.saml20.adapter;

public class AuthnAdapterException extends Exception {

    public AuthnAdapterException(Throwable cause) {
        super(cause);
    }

    public AuthnAdapterException(String message) {
        super(message);
    }

    public AuthnAdapterException(String message, Throwable cause) {
        super(message, cause);
    }
}
