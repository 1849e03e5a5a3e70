package com.telmerex.deployer;

import com.telmerex.configuration.Configurable;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.transport.transportpackage.TransportPackage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Module that acts on the specified  transport package.
 */
public abstract class Module implements Configurable {

    private static Logger log = LoggerFactory.getLogger(Module.class);

    /** The module's configuration. */
    protected Configuration config = null;

    /** The transformerclass key value in the configuration. */
    protected static final String CONFIG_TRANSFORMER = "Transformer";

    /** The TransformProcessor to execute on process. */
    protected TransformProcessor transformProcessor = null;

    /**
     * Constructor.
     * @param config The Module config
     * @param processor Not used
     * @throws ConfigurationException when a configuration error occurs
     */
    public Module(Configuration config, Processor processor) throws ConfigurationException {
        // Assigned before configure() so that overriding configure methods can already read the
        // field.
        this.config = config;
        // configure() is overridable and runs from the constructor, so a subclass override runs
        // before the subclass's own field initializers.
        configure(config);
    }

    /**
     * Configures the Module.
     * @param configuration the module configuration
     * @throws com.telmerex.configuration.ConfigurationException when a configuration error occurs
     */
    public void configure(Configuration configuration) throws ConfigurationException {
        // Look for configuration
        Configuration transformConfig = configuration.getChild(CONFIG_TRANSFORMER);
        // Without a Class attribute transformProcessor stays null, and subclasses must allow for
        // that.
        if (transformConfig.hasAttribute("Class")) {
            String transformerName = transformConfig.getAttribute("Class");
            try {
                transformProcessor = new TransformProcessor(transformerName);
                transformProcessor.configure(transformConfig);
            } catch (ProcessingException e) {
                // Creation errors are rethrown as ConfigurationException, so a bad transformer
                // class makes module construction fail.
                throw new ConfigurationException("Unable to create Transformer " + transformerName, e);
            }
        } else {
            log.info("No TransformProcessor configured, will not transform files before deployment for module " + getClass().getName());
        }
    }

    /**
     * Return the Configuration elements that was used to configure this module.
     * @return the configuration
     */
    public Configuration getConfiguration() {
        return config;
    }

    /**
     * Process the specified transport package.
     * @param data The package to process.
     * @exception ProcessingException Thrown when an unhandled problem occurs.
     */
    public abstract void process(TransportPackage data) throws ProcessingException;
}
