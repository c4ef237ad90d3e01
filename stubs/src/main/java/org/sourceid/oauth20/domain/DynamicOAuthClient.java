// Stand-in for the federation server's dynamically registered client (a JavaBean); the client metadata values
// are its extended parameters; not the real SDK.
package org.sourceid.oauth20.domain;

import com.teltatec.sdk.oauth20.registration.DynamicClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.springframework.beans.BeanUtils;

public class DynamicOAuthClient extends Client implements DynamicClient {

    private String softwareStatement;
    private boolean enabled;
    private boolean bypassApprovalPage;
    private boolean pairwiseUserType;
    private boolean validateUsingAllEligibleAtms;
    private boolean restrictToDefaultAccessTokenManager;
    private boolean requirePushedAuthorizationRequests;
    private boolean requireJwtSecuredAuthorizationResponseMode;

    /** A copy whose collections can change without changing this one. */
    public DynamicOAuthClient copy() {
        DynamicOAuthClient copy = new DynamicOAuthClient();
        BeanUtils.copyProperties(this, copy);
        copy.setRedirectUris(new ArrayList<>(getRedirectUris()));
        copy.setScopes(new ArrayList<>(getScopes()));
        copy.setRestrictedResponseTypes(new ArrayList<>(getRestrictedResponseTypes()));
        copy.setGrantTypes(new HashSet<>(getGrantTypes()));
        copy.setExtendedParams(new HashMap<>(getExtendedParams()));
        return copy;
    }

    @Override
    public void addClientMetadataValues(String name, List<String> values) {
        getExtendedParams().put(name, new ParamValues(values));
    }

    @Override
    public List<String> getClientMetadataValues(String name) {
        ParamValues values = getExtendedParams().get(name);
        return values == null ? null : values.getElements();
    }

    @Override
    public String getSoftwareStatement() { return softwareStatement; }
    public void setSoftwareStatement(String softwareStatement) { this.softwareStatement = softwareStatement; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isBypassApprovalPage() { return bypassApprovalPage; }
    public void setBypassApprovalPage(boolean bypass) { this.bypassApprovalPage = bypass; }
    public boolean isPairwiseUserType() { return pairwiseUserType; }
    @Override
    public void setPairwiseUserType(boolean pairwise) { this.pairwiseUserType = pairwise; }
    public boolean isValidateUsingAllEligibleAtms() { return validateUsingAllEligibleAtms; }
    public void setValidateUsingAllEligibleAtms(boolean all) { this.validateUsingAllEligibleAtms = all; }
    public boolean isRestrictToDefaultAccessTokenManager() { return restrictToDefaultAccessTokenManager; }
    public void setRestrictToDefaultAccessTokenManager(boolean restrict) { this.restrictToDefaultAccessTokenManager = restrict; }
    public boolean isRequirePushedAuthorizationRequests() { return requirePushedAuthorizationRequests; }
    public void setRequirePushedAuthorizationRequests(boolean require) { this.requirePushedAuthorizationRequests = require; }
    public boolean isRequireJwtSecuredAuthorizationResponseMode() { return requireJwtSecuredAuthorizationResponseMode; }
    public void setRequireJwtSecuredAuthorizationResponseMode(boolean require) { this.requireJwtSecuredAuthorizationResponseMode = require; }
}
