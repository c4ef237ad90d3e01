package com.teltatec.ps.connectid.pds.utilities;

/**
 * Thrown by KeyStoreHelper when a keystore PIN file cannot be used.
 */
public class KeyStoreHelperException extends Exception {

    private static final long serialVersionUID = 1L;

    public KeyStoreHelperException(final String message) {
        super(message);
    }

    public KeyStoreHelperException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
