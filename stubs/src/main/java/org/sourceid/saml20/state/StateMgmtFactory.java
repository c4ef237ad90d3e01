// Stand-in for the federation server SDK's state services; not the real SDK.
package org.sourceid.saml20.state;

import org.sourceid.saml20.service.SessionRevocationService;

public final class StateMgmtFactory {

    private static final SessionRevocationService REVOCATIONS = new SessionRevocationService();

    private StateMgmtFactory() { }

    public static SessionRevocationService getSessionRevocationService() { return REVOCATIONS; }
}
