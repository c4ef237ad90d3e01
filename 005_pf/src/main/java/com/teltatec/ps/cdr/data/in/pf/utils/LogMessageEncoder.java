package com.teltatec.ps.cdr.data.in.pf.utils;

/**
 * Replaces line breaks in log messages so they cannot forge log entries.
 */
public final class LogMessageEncoder {
    private LogMessageEncoder() {
    }

    public static String encode(final String message) {
        return message.replace('\n', '_').replace('\r', '_');
    }
}
