// Stand-in for the federation server SDK's settings by service class; the host fills it from its config; not the real SDK.
package org.sourceid.config;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ConfigStoreFarm {

    private static final Map<String, Map<String, String>> SETTINGS = new ConcurrentHashMap<>();

    private ConfigStoreFarm() { }

    /** The settings for that class (none when the config names none). */
    public static ConfigStore getConfig(Class<?> type) {
        return new ConfigStore(SETTINGS.getOrDefault(type.getName(), new HashMap<>()));
    }

    /** Set by the host from its config. */
    public static void setSettings(String className, Map<String, String> settings) {
        SETTINGS.put(className, settings);
    }
}
