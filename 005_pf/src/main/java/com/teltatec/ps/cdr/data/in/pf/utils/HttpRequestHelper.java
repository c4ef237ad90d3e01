package com.teltatec.ps.cdr.data.in.pf.utils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * Common helper methods for handling HTTP request.
 */
public final class HttpRequestHelper {
  private static final String DEFAULT_HOST_HEADER = "X-Forwarded-Host";

  private HttpRequestHelper() {
  }

  /**
   * Extract the original host header from HTTP request
   *
   * @param request        Original HTTP Request
   * @param hostHeaderConf Name of the host headers
   * @return host header value
   */
  public static String getOriginalHostHeader(final HttpServletRequest request,
      final String hostHeaderConf) {
    String hostHeaderName  = hostHeaderConf;
    if (hostHeaderName == null) {
      hostHeaderName = DEFAULT_HOST_HEADER;
    }
    if(StringUtils.isEmpty(request.getHeader(hostHeaderName))) {
      return request.getHeader("Host");
    }
    return request.getHeader(hostHeaderName);
  }
}
