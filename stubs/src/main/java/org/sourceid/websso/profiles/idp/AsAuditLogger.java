// Stand-in for the federation server's OAuth audit log: one line per logged event on standard output; not the real SDK.
package org.sourceid.websso.profiles.idp;

import javax.servlet.http.HttpServletRequest;

import org.sourceid.oauth20.domain.Client;

public final class AsAuditLogger {

    private static final ThreadLocal<String[]> CONTEXT = ThreadLocal.withInitial(() -> new String[6]);

    private AsAuditLogger() { }

    public static void setInMsgCtx(HttpServletRequest request, Client client) {
        CONTEXT.get()[0] = request.getRemoteAddr();
        CONTEXT.get()[1] = client == null ? null : client.getClientId();
    }

    public static void setAppUrl(String appUrl) { CONTEXT.get()[2] = appUrl; }

    public static void setUserName(String userName) { CONTEXT.get()[3] = userName; }

    public static void setProtocol(String protocol) { CONTEXT.get()[4] = protocol; }

    public static void setConnectionId(String connectionId) { CONTEXT.get()[5] = connectionId; }

    public static void log(String message) {
        String[] c = CONTEXT.get();
        System.out.println("AUDIT | " + c[5] + " | " + c[4] + " | " + c[2] + " | " + c[3] + " | " + c[1] + " | " + c[0]
                + " | " + message);
    }
}
