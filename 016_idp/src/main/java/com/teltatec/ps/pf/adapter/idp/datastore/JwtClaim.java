/*
 * Mutable pair of a claim name and an untyped value, handed to the JWT store as extra claims that
 * are passed on when a token is produced.
 */
package com.teltatec.ps.pf.adapter.idp.datastore;

public class JwtClaim {
    private String claimName;
    private Object value;

    public JwtClaim(String claimName, Object value) {
        this.claimName = claimName;
        this.value = value;
    }

    public String getClaimName() {
        return claimName;
    }

    public void setClaimName(String claimName) {
        this.claimName = claimName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

}
