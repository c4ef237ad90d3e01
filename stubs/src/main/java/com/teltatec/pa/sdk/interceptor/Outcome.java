/* Stand-in for the access gateway SDK; not the real SDK: written from what the rules call. */
package com.teltatec.pa.sdk.interceptor;

/** What a rule tells the gateway: go on to the back end, or answer now. */
public enum Outcome {
    CONTINUE,
    RETURN
}
