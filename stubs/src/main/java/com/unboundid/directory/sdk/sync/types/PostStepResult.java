/*
 * Stand-in for the sync server SDK's post-step result; not the real SDK. Written from what the plug-ins call.
 */
package com.unboundid.directory.sdk.sync.types;

/** What the server does with an operation that a plug-in failed: give it up, or try it again a few times. */
public enum PostStepResult {
    ABORT_OPERATION, RETRY_OPERATION_LIMITED
}
