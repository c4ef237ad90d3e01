package com.teltatec.ps.pge.impersonation;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * This class provides a centralized location for other classes to retrieve audit, or logging, entry values.
 */
public class AuditHelper {
  public static final String X_FORWARDED_FOR = "X-Forwarded-For";

  /**
   * This method retrieves the remote ip address of the user. 
   * 
   * @param request			The servlet request.
   * @return				The first X-Forwarded-For address if the header holds one, otherwise the request's remote address.	
   */
  public static String getRemoteIpAddress(HttpServletRequest request) {
    String remoteAddress = "UNKNOWN";
    
    String xForwardedForHeader = request.getHeader(X_FORWARDED_FOR);
    if (xForwardedForHeader == null || !new StringTokenizer(xForwardedForHeader, ",").hasMoreTokens()) {
      remoteAddress = request.getRemoteAddr();
    }
    else {
      remoteAddress = new StringTokenizer(xForwardedForHeader, ",").nextToken().trim();
    }
    return remoteAddress;
  }

  public static String getHostname() {
    // Stays UNKNOWN when the local host name cannot be resolved, so audit entries are still
    // written.
    String hostname = "UNKNOWN";
    try {
      hostname = InetAddress.getLocalHost().getHostName();
    }
    catch(UnknownHostException ex) {
    }
    return hostname;
  }
}
