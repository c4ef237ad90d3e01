// Stand-in for the federation server SDK's common authentication API errors; not the real SDK.
package com.teltatec.sdk.api.authn.common;

import com.teltatec.sdk.api.authn.model.AuthnError;

public enum CommonErrorSpec {
    VALIDATION_ERROR("VALIDATION_ERROR", "One or more validation errors occurred.");

    private final String code;
    private final String message;

    CommonErrorSpec(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() { return code; }

    public AuthnError makeInstance() { return new AuthnError(code, message); }
}
