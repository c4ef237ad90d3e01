// Stand-in for the federation server SDK's authentication policy; not the real SDK.
package org.sourceid.saml20.adapter.idp.authn;

public class AuthnPolicy {
}
