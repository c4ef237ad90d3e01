// Stand-in for the federation server SDK's extended client parameter values; not the real SDK.
package org.sourceid.oauth20.domain;

import java.util.ArrayList;
import java.util.List;

public class ParamValues {

    private final List<String> elements;

    public ParamValues(List<String> elements) {
        this.elements = new ArrayList<>(elements);
    }

    public List<String> getElements() { return elements; }
}
