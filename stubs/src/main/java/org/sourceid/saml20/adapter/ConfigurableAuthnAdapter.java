// Stand-in for the federation server SDK's configurable adapter; not the real SDK.
package org.sourceid.saml20.adapter;

import org.sourceid.saml20.adapter.conf.Configuration;

public interface ConfigurableAuthnAdapter {

    void configure(Configuration configuration);
}
