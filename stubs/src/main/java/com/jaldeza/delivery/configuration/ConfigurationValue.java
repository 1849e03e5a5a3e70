/* Stand-in for the host deployer service's API: a configuration value. */
package com.jaldeza.delivery.configuration;

public class ConfigurationValue {

    private final String value;

    public ConfigurationValue(String value) {
        this.value = value;
    }

    public String asString() {
        return value;
    }
}
