/*
 * Keeps JWT claims in an HTTP cookie for one request and response pair. Reading scans the
 * request's cookies for the configured name and passes a non-blank value to the fingerprint token
 * for consumption. Writing has the token build a JWT, sign it and encrypt it, then sets the
 * encrypted result as a Secure, HttpOnly cookie. Deleting sends an empty cookie with zero max age.
 * The cookie name, path and age fixed at construction select and shape every cookie.
 */
package com.teltatec.ps.pf.adapter.idp.datastore;

import com.teltatec.ps.pf.adapter.idp.FingerprintToken;

import java.time.Duration;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.lang.JoseException;

/** Encode a JWT into a Cookie. */
public class JwtClaimsCookieStore implements JwtClaimsStore {
    private static final Log LOGGER = LogFactory.getLog(JwtClaimsCookieStore.class);

    // IN
    private final FingerprintToken fingerprintToken;
    private final String cookieName;
    private final String cookiePath;
    private final Duration cookieMaxAge;
    /**
     * Request and response are bound at construction, so an instance only reads from and writes to
     * that one exchange.
     */
    private final HttpServletRequest request;
    private final HttpServletResponse response;


    /** Configure the Cookie Store */
    public JwtClaimsCookieStore(
            HttpServletRequest request,
            HttpServletResponse response,
            FingerprintToken fingerprintToken,
            String cookieName,
            String cookiePath,
            Duration cookieMaxAge) {
        this.request = request;
        this.response = response;
        this.fingerprintToken = fingerprintToken;
        this.cookieName = cookieName;
        this.cookiePath = cookiePath;
        this.cookieMaxAge = cookieMaxAge;
    }

    @Override
    public JwtClaims getJwtClaims(String id) throws InvalidJwtException {

        LOGGER.debug("JwtClaimsCookieStore::getJwtClaims getting cookieName = " + this.cookieName);

        Cookie cookie = null;
        if (request.getCookies() != null) {
            for (Cookie c : request.getCookies()) {
                // Name matching ignores case and the first match wins; e.g. a configured "sid"
                // also matches a cookie named "SID".
                if (c.getName().equalsIgnoreCase(cookieName)) {
                    LOGGER.debug("JwtClaimsCookieStore::getJwtClaims FOUND session cookie '" + c.getName() + "'");
                    cookie = c;
                    break;
                }
                LOGGER.debug("JwtClaimsCookieStore::getJwtClaims session cookie '" + c.getName() + "' does not match configured cookieName = " + this.cookieName);
            }
        } else {
            LOGGER.debug("JwtClaimsCookieStore::getJwtClaims there are no cookies in session");
        }


        JwtClaims jwtClaims = null;
        if (cookie != null ) {
            // Empty or whitespace-only values trim to null and count as no JWT, so they are never
            // parsed.
            String jwt = StringUtils.trimToNull(cookie.getValue());
            if (jwt == null) {
                LOGGER.debug("JwtClaimsCookieStore::getJwtClaims :: JWT not found in cookie");
            } else {
                LOGGER.debug("JwtClaimsCookieStore::getJwtClaims :: Found JWT in cookie");
                // Decoding and validation are left to consumeJwt; an InvalidJwtException from it
                // passes straight to the caller.
                jwtClaims = fingerprintToken.consumeJwt(jwt);
            }
        } else {
            LOGGER.debug("JwtClaimsCookieStore::getJwtClaims :: Cookie '" + cookieName + "' not found!");
        }
        // Null means the cookie was missing or held no value.
        return jwtClaims;
    }

    @Override
    public void putJwtClaims(String subject, String fingerprint, JwtClaim... additionalJwtClaims) throws JoseException {

        // The token is built in stages, each wrapping the previous one: plain JWT, then signed
        // JWS, then encrypted JWE; only the JWE goes into the cookie.
        String jwt = fingerprintToken.produceJwt(subject, fingerprint, additionalJwtClaims);
        String jws = fingerprintToken.produceJws(jwt);
        String jwe = fingerprintToken.produceJwe(jws);

        // When no JWT is produced, no cookie is set and the response is left unchanged.
        if (jwt == null) {
            return;
        }

        LOGGER.debug("JWT produced");

        // BUILD COOKIE
        Cookie cookie = new Cookie(cookieName, jwe);
        cookie.setPath(cookiePath);
        // Math.toIntExact throws ArithmeticException if the duration exceeds Integer.MAX_VALUE
        // seconds; e.g. 30 minutes gives 1800.
        cookie.setMaxAge(Math.toIntExact(this.cookieMaxAge.getSeconds()));  // conversion
        // Secure limits the cookie to HTTPS, and HttpOnly hides it from page scripts.
        cookie.setSecure(true);
        cookie.setHttpOnly(true);
        response.addCookie(cookie);

    }

    @Override
    public void deleteJwtClaims(String id) {

        LOGGER.debug("Deleting cookie");

        // A browser only replaces a cookie with the same name and path, so these must match
        // putJwtClaims; max age 0 then makes it drop the cookie at once.
        Cookie cookie = new Cookie(cookieName, "");
        cookie.setPath(cookiePath);
        cookie.setMaxAge(0);
        cookie.setSecure(true);
        cookie.setHttpOnly(true);
        response.addCookie(cookie);
    }

}
