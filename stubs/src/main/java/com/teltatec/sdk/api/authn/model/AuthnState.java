// Stand-in for the federation server SDK's authentication API state; not the real SDK.
package com.teltatec.sdk.api.authn.model;

import com.teltatec.sdk.api.authn.spec.AuthnActionSpec;

import java.util.List;

public class AuthnState<M> {

    private final String status;
    private final M model;
    private final List<AuthnActionSpec<?>> actions;
    private final String resumePath;

    public AuthnState(String status, M model, List<AuthnActionSpec<?>> actions, String resumePath) {
        this.status = status;
        this.model = model;
        this.actions = actions;
        this.resumePath = resumePath;
    }

    public String getStatus() { return status; }

    public M getModel() { return model; }

    /** The actions the client may submit next. */
    public List<AuthnActionSpec<?>> getActions() { return actions; }

    /** Where the client submits them. */
    public String getResumePath() { return resumePath; }
}
