// Stand-in for the federation server SDK's authentication API error detail description; not the real SDK.
package com.teltatec.sdk.api.authn.spec;

import com.teltatec.sdk.api.authn.model.AuthnErrorDetail;

public class AuthnErrorDetailSpec {

    private final String code;
    private final String message;

    AuthnErrorDetailSpec(Builder builder) {
        this.code = builder.code;
        this.message = builder.message;
    }

    public String getCode() { return code; }

    public AuthnErrorDetail makeInstance() { return new AuthnErrorDetail(code, message, null); }

    /** An instance naming the attribute or value it is about. */
    public AuthnErrorDetail makeInstance(String target) { return new AuthnErrorDetail(code, message, target); }

    public static class Builder {
        private String code;
        private String message;

        public Builder code(String code) { this.code = code; return this; }

        public Builder message(String message) { this.message = message; return this; }

        public Builder parentCode(String parentCode) { return this; }

        public AuthnErrorDetailSpec build() { return new AuthnErrorDetailSpec(this); }
    }
}
