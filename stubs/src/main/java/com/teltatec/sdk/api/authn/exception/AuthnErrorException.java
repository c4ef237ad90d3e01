// Stand-in for the federation server SDK's authentication API error; not the real SDK.
package com.teltatec.sdk.api.authn.exception;

import com.teltatec.sdk.api.authn.model.AuthnError;

public class AuthnErrorException extends Exception {

    private final AuthnError error;

    public AuthnErrorException(AuthnError error) {
        super(error.getMessage());
        this.error = error;
    }
}
