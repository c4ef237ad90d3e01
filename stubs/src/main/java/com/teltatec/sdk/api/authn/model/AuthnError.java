// Stand-in for the federation server SDK's authentication API error answer; not the real SDK.
package com.teltatec.sdk.api.authn.model;

import java.util.ArrayList;
import java.util.List;

public class AuthnError {

    private final String code;
    private final String message;
    private List<AuthnErrorDetail> details = new ArrayList<>();

    public AuthnError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() { return code; }

    public String getMessage() { return message; }

    public List<AuthnErrorDetail> getDetails() { return details; }

    public void setDetails(List<AuthnErrorDetail> details) { this.details = details; }
}
