/* Stand-in for the maker's service base class: loads the service configuration, configures the service, stops it on JVM exit. */
package com.telmerex.services;

import com.telmerex.configuration.Configurable;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Licence tracking belongs to the maker's licensing service, which is not rebuilt: the trackers stay null.
 */
public abstract class BaseService implements Configurable {

    /** The loaded root configuration. */
    protected Configuration configuration;

    protected Tracker licenseFileTracker;
    protected Tracker licenseTimeTracker;

    /** What a tracker offers to the service. */
    protected interface Tracker {
        void stop();
    }

    /**
     * Loads the configuration, configures the service with it and, when asked, makes JVM shutdown stop the
     * service.
     */
    protected BaseService(boolean stopOnShutdown) throws ConfigurationException {
        configuration = loadConfiguration();
        configure(configuration);
        if (stopOnShutdown) {
            Runtime.getRuntime().addShutdownHook(new Thread(this::stop, getClass().getSimpleName() + " shutdown"));
        }
    }

    public Configuration getServiceConfiguration() {
        return configuration;
    }

    /**
     * Applies the XSLT classpath resource to the configuration file {@link #getConfigFileName()} read from the
     * classpath.
     * @return the transformed configuration text
     */
    protected String transformConfiguration(String xsltResource) throws ConfigurationException {
        ClassLoader loader = getClass().getClassLoader();
        URL config = loader.getResource(getConfigFileName());
        URL xslt = loader.getResource(xsltResource);
        if (config == null || xslt == null) {
            throw new ConfigurationException("Not found on the classpath: " + (config == null ? getConfigFileName() : xsltResource));
        }
        try (InputStream configStream = config.openStream(); InputStream xsltStream = xslt.openStream()) {
            StringWriter result = new StringWriter();
            TransformerFactory.newInstance().newTransformer(new StreamSource(xsltStream, xslt.toString()))
                    .transform(new StreamSource(configStream, config.toString()), new StreamResult(result));
            return result.toString();
        } catch (IOException | TransformerException e) {
            throw new ConfigurationException("Unable to transform " + config + " with " + xsltResource + ": " + e.getMessage(), e);
        }
    }

    protected abstract Configuration loadConfiguration() throws ConfigurationException;

    protected abstract String getConfigFileName();

    public abstract void stop();
}
