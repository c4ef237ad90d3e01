// Stand-in for the federation server SDK's OAuth scope set; not the real SDK.
package com.teltatec.sdk.oauth20;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class Scope {

    private final Set<String> scopes = new LinkedHashSet<>();

    public Scope(String[] scopes) {
        Arrays.stream(scopes).filter(s -> !s.isEmpty()).forEach(this.scopes::add);
    }

    public boolean hasAllScopes(Scope other) { return scopes.containsAll(other.scopes); }

    /** The scopes, space-separated. */
    public String getScopeStr() { return String.join(" ", scopes); }
}
