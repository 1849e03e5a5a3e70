/* Stand-in for the host deployer service's API: a step's configuration section (names to text values or sub-sections). */
package com.jaldeza.delivery.configuration;

import java.util.Map;

public class Configuration {

    private final Map<String, ?> values;

    /** Each value is a String, or a Map for a sub-section. */
    public Configuration(Map<String, ?> values) {
        this.values = values;
    }

    /** The sub-section, or null when there is none. */
    public Configuration getConfiguration(String name) {
        Object value = values.get(name);
        return value instanceof Map ? new Configuration((Map<String, ?>) value) : null;
    }

    public ConfigurationValue getValue(String name) throws ConfigurationException {
        Object value = values.get(name);
        if (value == null || value instanceof Map) {
            throw new ConfigurationException("No value " + name + " in " + values);
        }
        return new ConfigurationValue(value.toString());
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
