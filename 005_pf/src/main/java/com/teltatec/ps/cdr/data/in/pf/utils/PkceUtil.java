/*
 * The caller keeps the verifier from generateCodeVerifier and sends generateCodeChallange of it;
 * the challenge depends only on the verifier, so a verifier always gives the same challenge.
 */
package com.teltatec.ps.cdr.data.in.pf.utils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * PKCE (RFC 7636) with the S256 method: a random code verifier and its challenge, both base64url without padding.
 */
public final class PkceUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    private PkceUtil() {
    }

    public static String generateCodeVerifier() {
        // 32 random bytes encode to 43 characters (32 × 4 / 3, rounded up) once padding is
        // dropped.
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public static String generateCodeChallange(String codeVerifier)
            throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // The 32-byte digest likewise gives a 43-character challenge; US_ASCII fits the verifier's
        // base64url alphabet.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }
}
