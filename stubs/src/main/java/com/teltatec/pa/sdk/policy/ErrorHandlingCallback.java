/* Stand-in for the access gateway SDK; not the real SDK: written from what the rules call. */
package com.teltatec.pa.sdk.policy;

import com.teltatec.pa.sdk.http.Exchange;

/** Writes the answer of a rule that returned without a response of its own. */
public interface ErrorHandlingCallback {
    void writeErrorResponse(Exchange exchange) throws Exception;
}
