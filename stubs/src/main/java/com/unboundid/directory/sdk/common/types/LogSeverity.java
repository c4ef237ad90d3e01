/*
 * Stand-in for the sync server SDK's log severity; not the real SDK. Written from what the plug-ins call.
 */
package com.unboundid.directory.sdk.common.types;

/** How serious a message given to the server's log is. */
public enum LogSeverity {
    DEBUG, INFO, MILD_WARNING, SEVERE_WARNING, MILD_ERROR, SEVERE_ERROR, FATAL_ERROR
}
