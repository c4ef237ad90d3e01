// Stand-in for the federation server SDK's authentication API action description; not the real SDK.
package com.teltatec.sdk.api.authn.spec;

import com.teltatec.sdk.api.authn.common.CommonErrorSpec;

public class AuthnActionSpec<M> {

    private final String id;
    private final Class<M> modelClass;
    private final CommonErrorSpec error;
    private final AuthnErrorDetailSpec errorDetail;

    AuthnActionSpec(Builder builder) {
        this.id = builder.id;
        this.modelClass = builder.modelClass;
        this.error = builder.error;
        this.errorDetail = builder.errorDetail;
    }

    public String getId() { return id; }

    public Class<M> getModelClass() { return modelClass; }

    public CommonErrorSpec getError() { return error; }

    public AuthnErrorDetailSpec getErrorDetail() { return errorDetail; }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static class Builder {
        private String id;
        private Class modelClass;
        private CommonErrorSpec error;
        private AuthnErrorDetailSpec errorDetail;

        public Builder id(String id) { this.id = id; return this; }

        // This stub drops the description, unlike the SDK's builder, whose built action spec keeps
        // it.
        public Builder description(String description) { return this; }

        public Builder modelClass(Class modelClass) { this.modelClass = modelClass; return this; }

        public Builder error(CommonErrorSpec error) { this.error = error; return this; }

        public Builder errorDetail(AuthnErrorDetailSpec errorDetail) { this.errorDetail = errorDetail; return this; }

        public AuthnActionSpec build() { return new AuthnActionSpec(this); }
    }
}
