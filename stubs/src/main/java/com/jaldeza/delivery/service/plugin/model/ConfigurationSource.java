/* Stand-in for the host deployer service's API: the named properties a plug-in is activated with. */
package com.jaldeza.delivery.service.plugin.model;

import java.util.Map;

public class ConfigurationSource {

    private final Map<String, String> properties;

    public ConfigurationSource(Map<String, String> properties) {
        this.properties = properties;
    }

    /** The property, or null when unset. */
    public String getProperty(String name) {
        return properties.get(name);
    }

    @Override
    public String toString() {
        return "ConfigurationSource" + properties;
    }
}
