// Stand-in for the federation server's directory information; not the real product. The data and config
// directories come from the host's config ("dataDirectory", "configDirectory").
package com.teltatec.configservice.impl;

import standin.pf.HostSettings;

public class JbossSysDirInfo {

    public String getDataDirectory() { return HostSettings.dataDirectory(); }

    public String getConfigDirectory() { return HostSettings.configDirectory(); }
}
