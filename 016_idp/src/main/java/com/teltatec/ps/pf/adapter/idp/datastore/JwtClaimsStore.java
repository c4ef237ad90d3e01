package com.teltatec.ps.pf.adapter.idp.datastore;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.lang.JoseException;

/**
 * Store for saving and retrieving JWT claims.
 */
public interface JwtClaimsStore {

    /**
     * Return the stored claims, if any.
     * @param id Identifier of the stored claims
     * @return The claims, or null if none are found
     */
    JwtClaims getJwtClaims(String id) throws InvalidJwtException;


    /**
     * Stores claims built from the subject, the fingerprint and any extra claims. Throws
     * JoseException if they cannot be produced.
     */
    void putJwtClaims(String subject, String fingerprint, JwtClaim... additionalJwtClaims) throws JoseException;

    /**
     * Delete the stored claims
     * @param id Identifier of the stored claims
     */
    void deleteJwtClaims(String id);
}
