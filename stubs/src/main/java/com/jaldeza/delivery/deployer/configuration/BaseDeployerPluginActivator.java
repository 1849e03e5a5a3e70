/* Stand-in for the host deployer service's API: the base of a plug-in's activator, called once per configuration source. */
package com.jaldeza.delivery.deployer.configuration;

import com.jaldeza.delivery.service.plugin.model.ConfigurationSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseDeployerPluginActivator {
    private static final Logger LOG = LoggerFactory.getLogger(BaseDeployerPluginActivator.class);

    /** Loads the plug-in's configuration from the source; true when something was loaded. */
    public boolean activate(ConfigurationSource configurationSource) {
        return loadFromConfigurationSource(configurationSource);
    }

    /** The host stand-in keeps no pipeline configuration of its own, so there is nothing to load here. */
    protected boolean loadFromConfigurationSource(ConfigurationSource configurationSource) {
        LOG.debug("No host pipeline configuration in source {}", configurationSource);
        return false;
    }
}
