/*
 * Stand-in for the sync server SDK's endpoint exception; not the real SDK. Written from what the plug-ins call.
 */
package com.unboundid.directory.sdk.sync.types;

/** Thrown by a sync source or destination; its result tells the server whether to retry the operation. */
public class EndpointException extends Exception {
    private static final long serialVersionUID = 1L;

    private final PostStepResult postStepResult;

    public EndpointException(final PostStepResult result) {
        this(result, null, null);
    }

    public EndpointException(final PostStepResult result, final String message) {
        this(result, message, null);
    }

    public EndpointException(final PostStepResult result, final String message, final Throwable cause) {
        super(message, cause);
        this.postStepResult = result;
    }

    public PostStepResult getPostStepResult() {
        return postStepResult;
    }
}
