/*
 * Maps each software field constant to the snake_case key string it stands for, which callers read
 * back through getName.
 */
package com.teltatec.ps.cdr.pf.clientregistration.constants;

public enum DynamicClientSoftwareFields {
    SOFTWARE_CLIENT_NAME("client_name"),
    SOFTWARE_JWKS_ENDPOINT("jwks_uri"),
    SOFTWARE_JWKS_REVOKED_ENDPOINT("revocation_uri"),
    SOFTWARE_REDIRECT_URIS("redirect_uris");

    private String name;

    DynamicClientSoftwareFields(String softwareFieldName) {
        this.name = softwareFieldName;
    }

    /**
     * Returns the string given at construction, e.g. "jwks_uri" for SOFTWARE_JWKS_ENDPOINT.
     */
    public String getName() {
        return name;
    }
}
