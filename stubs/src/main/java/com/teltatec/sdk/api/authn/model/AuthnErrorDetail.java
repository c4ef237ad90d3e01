// Stand-in for the federation server SDK's authentication API error detail; not the real SDK.
package com.teltatec.sdk.api.authn.model;

public class AuthnErrorDetail {

    private final String code;
    private final String message;
    private final String target;

    public AuthnErrorDetail(String code, String message, String target) {
        this.code = code;
        this.message = message;
        this.target = target;
    }

    public String getCode() { return code; }

    public String getMessage() { return message; }

    public String getTarget() { return target; }
}
