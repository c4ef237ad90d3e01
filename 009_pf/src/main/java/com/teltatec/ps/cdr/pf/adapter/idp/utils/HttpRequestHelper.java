/*
 * Finds the host a client originally asked for by reading a forwarding header, X-Forwarded-Host
 * unless another name is given, and falls back to the standard Host header when that header is
 * absent or empty.
 */
package com.teltatec.ps.cdr.pf.adapter.idp.utils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class HttpRequestHelper
{
    private static final Log LOGGER = LogFactory.getLog(HttpRequestHelper.class);

    private HttpRequestHelper()
    {

    }
    private static final String DEFAULT_HOST_HEADER = "X-Forwarded-Host";
    public static String getOriginalHostHeader(HttpServletRequest req, String hostHeader) {
        String host = hostHeader;
        if (host == null)
            host = DEFAULT_HOST_HEADER;

        LOGGER.debug("Looking for header named: " + host);

        // An empty value counts as missing, so a blank forwarded header still yields the Host
        // header.
        if (StringUtils.isEmpty(req.getHeader(host)))
            return req.getHeader("Host");
        else
            return req.getHeader(host);
    }
}
