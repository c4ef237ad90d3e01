/*
 * Shared constants: default relative paths for the token, introspection and revocation endpoints,
 * used as configuration defaults and as the fixed token path of the arrangement rule, plus
 * claim-name strings.
 */
package com.teltatec.ps.cdr.pa;

public class Constants {

    protected static final int TWO = 2;

    protected static final String DEFAULT_INTROSPECT_ENDPOINT = "/as/introspect.oauth2";
    protected static final String DEFAULT_REVOCATION_ENDPOINT = "/as/revoke_token.oauth2";
    protected static final String DEFAULT_TOKEN_ENDPOINT = "/as/token.oauth2";


    public static final class CLAIMS {
        public static final String REFRESH_TOKEN = "refresh_token";
        public static final String TOKEN = "token";
        public static final String SUBJECT = "subject";
        public static final String SCOPE = "scope";
        public static final String CDR_ARRANGEMENT_ID = "cdr_arrangement_id";
    }

}
