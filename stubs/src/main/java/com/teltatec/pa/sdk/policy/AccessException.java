/* Stand-in for the access gateway SDK; not the real SDK: written from what the rules call. */
package com.teltatec.pa.sdk.policy;

/** Thrown when a message body can no longer be read. */
public class AccessException extends Exception {
    public AccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
