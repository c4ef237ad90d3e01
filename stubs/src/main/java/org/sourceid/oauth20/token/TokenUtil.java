// Stand-in for the federation server SDK's token helper; not the real SDK.
package org.sourceid.oauth20.token;

import org.apache.commons.codec.digest.DigestUtils;

public final class TokenUtil {

    private TokenUtil() { }

    /** The token's SHA-256 digest, base64url without padding, as grants store refresh tokens. */
    public static String digestToken(String token) {
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(DigestUtils.sha256(token));
    }
}
