// Stand-in for the federation server SDK's OAuth client; not the real SDK.
package org.sourceid.oauth20.domain;

public class Client {

    private String name;
    private String description;
    private String logoUrl;

    public String getName() { return name; }

    public String getDescription() { return description; }

    public String getLogoUrl() { return logoUrl; }
}
