// Stand-in for the federation server SDK's settings of one service: names and text values; not the real SDK.
package org.sourceid.config;

import java.util.Map;
import java.util.Set;

public class ConfigStore {

    private final Map<String, String> values;

    public ConfigStore(Map<String, String> values) {
        this.values = values;
    }

    public Set<String> getKeys() { return values.keySet(); }

    public String getStringValue(String name) throws NoSuchValueException {
        if (!values.containsKey(name)) {
            throw new NoSuchValueException(name);
        }
        return values.get(name);
    }

    public String getStringValue(String name, String defaultValue) { return values.getOrDefault(name, defaultValue); }

    public boolean getBooleanValue(String name) throws NoSuchValueException { return Boolean.parseBoolean(getStringValue(name)); }
}
