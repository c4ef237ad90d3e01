// Stand-in for the federation server SDK's adapter answer; not the real SDK.
package com.teltatec.sdk;

import java.util.Map;

public class AuthnAdapterResponse {

    public enum AUTHN_STATUS { SUCCESS, IN_PROGRESS, FAILURE }

    private AUTHN_STATUS authnStatus;
    private Map<String, Object> attributeMap;
    private String errorMessage;
    private String username;

    public AUTHN_STATUS getAuthnStatus() { return authnStatus; }

    public void setAuthnStatus(AUTHN_STATUS authnStatus) { this.authnStatus = authnStatus; }

    public Map<String, Object> getAttributeMap() { return attributeMap; }

    public void setAttributeMap(Map<String, Object> attributeMap) { this.attributeMap = attributeMap; }

    public void setUsername(String username) { this.username = username; }

    public String getErrorMessage() { return errorMessage; }

    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
}
