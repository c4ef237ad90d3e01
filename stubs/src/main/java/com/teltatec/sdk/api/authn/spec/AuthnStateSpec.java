// Stand-in for the federation server SDK's authentication API state description; not the real SDK.
package com.teltatec.sdk.api.authn.spec;

import java.util.ArrayList;
import java.util.List;

public class AuthnStateSpec<M> {

    private final String status;
    private final List<AuthnActionSpec<?>> actions;

    AuthnStateSpec(Builder builder) {
        this.status = builder.status;
        this.actions = builder.actions;
    }

    public String getStatus() { return status; }

    public List<AuthnActionSpec<?>> getActions() { return actions; }

    @SuppressWarnings("rawtypes")
    public static class Builder {
        private String status;
        private final List<AuthnActionSpec<?>> actions = new ArrayList<>();

        public Builder status(String status) { this.status = status; return this; }

        /**
         * This stub ignores both this description and the model class below, whereas the SDK's
         * state spec keeps them.
         */
        public Builder description(String description) { return this; }

        public Builder modelClass(Class modelClass) { return this; }

        public Builder action(AuthnActionSpec<?> action) { actions.add(action); return this; }

        public AuthnStateSpec build() { return new AuthnStateSpec(this); }
    }
}
