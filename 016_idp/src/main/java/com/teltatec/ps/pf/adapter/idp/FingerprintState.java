/*
 * Mutable result of getFingerprintState: the source of the fingerprint (form, session or none) and
 * the value itself. The base adapter creates it as NOT_FOUND holding the form value and updates
 * both fields in place. The post adapter then switches on the state.
 */
package com.teltatec.ps.pf.adapter.idp;

public class FingerprintState {

    public enum STATE {
        NOT_FOUND,
        FROM_FORM,
        FROM_SESSION
    }

    private STATE state;
    private String fingerprint;

    public FingerprintState(STATE state, String fingerprint) {
        this.state = state;
        this.fingerprint = fingerprint;
    }

    public STATE getState() {
        return state;
    }

    public void setState(STATE state) {
        this.state = state;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    @Override
    public String toString() {
        return "FingerprintState{" +
                "state=" + state +
                ", fingerprint='" + fingerprint + '\'' +
                '}';
    }
}
