/*
 * Replaces each LF and CR with an underscore, keeping a message on one log line.
 */
package com.teltatec.ps.connectid.rp.pf.utils;

public final class LogMessageEncoder {

    private LogMessageEncoder() { }

    public static String encode(final String message) {
        return message.replace('\n', '_').replace('\r', '_');
    }
}
