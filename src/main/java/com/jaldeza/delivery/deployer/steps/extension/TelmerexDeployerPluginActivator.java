/*
 * Loads a plugin's legacy XML pipeline configuration and registers each pipeline element it finds
 * with the executable step factory. loadFromConfigurationSource first runs the base loading, then
 * reads the file named by the "xmlFileName" property. A missing name gives a false result, while a
 * read failure becomes a PluginException. The root element decides what is registered: "Pipelines"
 * registers each child, "Pipeline" registers itself, and any other root is only logged.
 */
package com.jaldeza.delivery.deployer.steps.extension;

import com.jaldeza.delivery.deployer.configuration.BaseDeployerPluginActivator;
import com.jaldeza.delivery.deployer.steps.TelmerexExecutableStepFactory;
import com.jaldeza.delivery.service.plugin.PluginException;
import com.jaldeza.delivery.service.plugin.model.ConfigurationSource;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.XMLConfigurationReader;
import com.telmerex.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup of this bean its own instance.
 */
@Component
@Scope("prototype")
public class TelmerexDeployerPluginActivator extends BaseDeployerPluginActivator
{
    private static final Logger LOG = LoggerFactory.getLogger(TelmerexDeployerPluginActivator.class);

    @Autowired
    private TelmerexExecutableStepFactory telmerexExecutableStepFactory;

    @Override
    protected boolean loadFromConfigurationSource(final ConfigurationSource configurationSource)
    {
        // The base class result is discarded, so the return value reflects only whether a legacy
        // configuration was read.
        super.loadFromConfigurationSource(configurationSource);

        final Configuration legacyConfig = loadLegacyConfig(configurationSource);

        if (legacyConfig != null)
        {
            loadLegacyConfiguration(legacyConfig);
            return true;
        }
        else
        {
            LOG.warn("Could not find plugin legacy configuration");
            return false;
        }
    }

    private void loadLegacyConfiguration(final Configuration legacyConfiguration)
    {
        LOG.info("Registering legacy configuration");

        // "Pipelines" is matched case-sensitively but "Pipeline" ignores case, so a root named
        // "pipelines" falls through to the warning branch.
        if (legacyConfiguration.getName().equals("Pipelines"))
        {
            legacyConfiguration.getChildren().forEach(c -> telmerexExecutableStepFactory.registerLegacyPipelineConfiguration(c));
        }
        else if (legacyConfiguration.getName().equalsIgnoreCase("Pipeline"))
        {
            telmerexExecutableStepFactory.registerLegacyPipelineConfiguration(legacyConfiguration);
        }
        else
        {
            LOG.warn("Plugin legacy configuration has an unexpected root element: {}", legacyConfiguration.getName());
        }
    }

    private Configuration loadLegacyConfig(final ConfigurationSource configurationSource)
    {
        final String xmlFileName = configurationSource.getProperty("xmlFileName");

        // A null or empty property skips reading entirely and returns null, which the caller
        // reports as false.
        if (StringUtils.isNotEmpty(xmlFileName))
        {
            try
            {
                return new XMLConfigurationReader().readConfiguration(xmlFileName);
            }
            catch (ConfigurationException e)
            {
                throw new PluginException("Could not load legacy configuration: " + configurationSource, e);
            }
        }

        LOG.warn("Could not load legacy configuration for source: {}", configurationSource);
        return null;
    }
}
