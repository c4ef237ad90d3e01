/*
 * Retrieves metadata text from a register URL over HTTPS using a client keystore, and returns it
 * as a string or null. The single static method hands the GET to MASSLClientUtils with the
 * caller's shared connection pool. It returns the body only when the status is 200 and a body is
 * present. Each outcome, success or failure, is logged through the sync server context.
 */
package com.teltatec.ps.cdr.pds.utils;

import com.teltatec.ps.connectid.pds.utilities.HttpResponseObj;
import com.teltatec.ps.connectid.pds.utilities.MASSLClientUtils;
import com.unboundid.directory.sdk.common.types.LogSeverity;
import com.unboundid.directory.sdk.sync.types.SyncServerContext;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpStatus;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * This class is to retrieve the metadata cache data from the CDR register
 */
public final class CDRMetaDataCacheUtils {

    /**
     * Utility class, not instantiable
     */
    private CDRMetaDataCacheUtils() {

    }

    /**
     * Connects to the CDR register and retrieves its value, or null on failure
     * 
     * @param poolingConnManager
     * @param serverContext
     */
    public static String fetchFromCDRRegister(PoolingHttpClientConnectionManager poolingConnManager,
            SyncServerContext serverContext, String registerURL, String keystoreFileLocation,
            String keystoreRootCAFileLocation, String keystorePassword, boolean ignoreSSLErrors,
            int connectionTimeout) {

        serverContext.logMessage(LogSeverity.INFO,
                String.format("METADATACACHE fetchFromCDRRegister(): Updating %s", registerURL));

        HttpResponseObj response;
        // Only a JSON Content-Type header is sent, and the map is built fresh on each call, so no
        // header state is shared between callers.
        Map<String, String> headers = new ConcurrentHashMap<>();
        headers.put("Content-Type", "application/json");
        try {
            // The keystore type is fixed to JKS here, so the keystore files passed in are read as
            // JKS; the SSL-error flag and timeout pass through unchanged.
            response = MASSLClientUtils.executeGETHTTP(poolingConnManager, registerURL, headers, null,
                    keystoreFileLocation, keystoreRootCAFileLocation, keystorePassword, "JKS", ignoreSSLErrors,
                    connectionTimeout);
            int responseCode = response.getStatusCode();
            String responseText = response.getResponseBody();
            // Any status other than 200, including other 2xx codes such as 204, counts as failure
            // and yields null even when a body was received.
            if (responseCode != HttpStatus.SC_OK) {
                serverContext.logMessage(LogSeverity.FATAL_ERROR, String.format(
                        "METADATACACHE fetchFromCDRRegister(): %s returned status code: %d", registerURL, responseCode));
                return null;
            }
            serverContext.logMessage(LogSeverity.INFO, String.format(
                    "METADATACACHE fetchFromCDRRegister(): %s returned status code: %d", registerURL, responseCode));
            // A 200 with no body also yields null, so callers cannot tell it apart from an error.
            if (responseText == null) {
                serverContext.logMessage(LogSeverity.FATAL_ERROR,
                        String.format("METADATACACHE fetchFromCDRRegister(): %s returned no response body", registerURL));
                return null;
            }
            // The whole body is logged, but only at DEBUG severity.
            serverContext.logMessage(LogSeverity.DEBUG, String.format(
                    "METADATACACHE fetchFromCDRRegister(): %s returned value: %s", registerURL, responseText));
            return responseText;

        } catch (IOException | CertificateException | NoSuchAlgorithmException | UnrecoverableKeyException
                | KeyStoreException | KeyManagementException e) {
            // Only these checked exceptions are caught; each is logged with its message and
            // control falls through to the null return, while runtime exceptions propagate to the
            // caller.
            serverContext.logMessage(LogSeverity.FATAL_ERROR, String.format(
                    "METADATACACHE fetchFromCDRRegister(): Could not retrieve data from %s: %s", registerURL, e.getMessage()));
        }
        return null;
		
    }

}
