/* Stand-in for the host deployer service's simple implementation: gives the legacy pipelines XML file. */
package com.jaldeza.delivery.deployer.configuration;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.XMLConfigurationReader;

public class DeployerConfigurationLoader {

    private final String xmlFileName;

    /** A file path, or else a classpath resource name. */
    public DeployerConfigurationLoader(String xmlFileName) {
        this.xmlFileName = xmlFileName;
    }

    /** The host's legacy configuration: a {@code Deployer} element holding the file's {@code Pipelines} root. */
    public Configuration getLegacyConfiguration() {
        try {
            Configuration root = new Configuration("Deployer");
            root.addChild(new XMLConfigurationReader().readConfiguration(xmlFileName));
            return root;
        } catch (ConfigurationException e) {
            throw new IllegalStateException("Cannot read the pipelines configuration " + xmlFileName, e);
        }
    }
}
