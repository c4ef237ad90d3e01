// Stand-in for the federation server SDK's missing-setting error; not the real SDK.
package org.sourceid.config;

public class NoSuchValueException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoSuchValueException(String name) {
        super("No value for " + name);
    }
}
