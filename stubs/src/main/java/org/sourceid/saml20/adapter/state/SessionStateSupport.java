// Stand-in for the federation server SDK's session state; not the real SDK. State is kept per browser session (the servlet session).
package org.sourceid.saml20.adapter.state;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SessionStateSupport {

    public Object getAttribute(String name, HttpServletRequest req, HttpServletResponse resp) {
        var session = req.getSession(false);
        return session == null ? null : session.getAttribute(name);
    }

    public void setAttribute(String name, Object value, HttpServletRequest req, HttpServletResponse resp,
            boolean usePersistentCookie) {
        req.getSession(true).setAttribute(name, value);
    }

    public Object removeAttribute(String name, HttpServletRequest req, HttpServletResponse resp) {
        Object value = getAttribute(name, req, resp);
        if (value != null) {
            req.getSession().removeAttribute(name);
        }
        return value;
    }
}
