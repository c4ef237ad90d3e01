/*
 * Package-visible defaults for the three endpoint paths, plus the part count expected when
 * splitting a form pair.
 */
package com.teltatec.ps.cdr.pa;

public class Constants {

	protected static final int TWO = 2;
	protected static final String DEFAULT_INTROSPECT_ENDPOINT = "/as/introspect.oauth2";
	protected static final String DEFAULT_REVOCATION_ENDPOINT = "/as/revoke_token.oauth2";
	protected static final String DEFAULT_TOKEN_ENDPOINT = "/as/token.oauth2";

}
