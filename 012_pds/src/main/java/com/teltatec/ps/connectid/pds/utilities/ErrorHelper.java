/*
 * Logs an error message with the shared prefix at the caller's severity and returns an
 * EndpointException that carries the given step result. It does not throw, so callers write "throw
 * getError(...)". The three-argument form passes a null cause, which produces an exception with no
 * cause attached.
 */
package com.teltatec.ps.connectid.pds.utilities;

import com.teltatec.ps.connectid.pds.Constants;
import com.unboundid.directory.sdk.common.types.LogSeverity;
import com.unboundid.directory.sdk.sync.types.EndpointException;
import com.unboundid.directory.sdk.sync.types.PostStepResult;
import com.unboundid.directory.sdk.sync.types.SyncServerContext;

public class ErrorHelper {

  private final SyncServerContext serverContext;

  public ErrorHelper(SyncServerContext serverContext) {
    this.serverContext = serverContext;
  }

  ///
  /// Builds the exception that is returned to the server during an error.
  /// This also handles the logging
  ///
  public EndpointException getError(final PostStepResult result, final LogSeverity severity, final String message) {
    return getError(result, severity, message, null);
  }

  public EndpointException getError(final PostStepResult result, final LogSeverity severity, final String message,
                                    final Throwable throwable) {
    // Only the log line gets the prefix; the exception message stays as given.
    serverContext.logMessage(severity, Constants.LOG_PREFIX + message);
    if (throwable == null) {
      return new EndpointException(result, message);
    } else {
      return new EndpointException(result, message, throwable);
    }
  }
}
