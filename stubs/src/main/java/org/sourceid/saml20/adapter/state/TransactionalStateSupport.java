// Stand-in for the federation server SDK's transaction state; not the real SDK. State is kept per browser session
// (the servlet session) and per transaction (the resume path).
package org.sourceid.saml20.adapter.state;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TransactionalStateSupport {

    private final String prefix;

    public TransactionalStateSupport(String resumePath) {
        this.prefix = resumePath + "|";
    }

    public Object getAttribute(String name, HttpServletRequest req, HttpServletResponse resp) {
        var session = req.getSession(false);
        return session == null ? null : session.getAttribute(prefix + name);
    }

    public void setAttribute(String name, Object value, HttpServletRequest req, HttpServletResponse resp) {
        req.getSession(true).setAttribute(prefix + name, value);
    }

    public Object removeAttribute(String name, HttpServletRequest req, HttpServletResponse resp) {
        Object value = getAttribute(name, req, resp);
        if (value != null) {
            req.getSession().removeAttribute(prefix + name);
        }
        return value;
    }
}
