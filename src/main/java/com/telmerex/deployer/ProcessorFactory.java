package com.telmerex.deployer;

import com.telmerex.configuration.Configurable;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.util.ReflectionUtil;
import com.telmerex.util.TelmerexReflectionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Get the {@link Processor} instance that corresponds with a specified Action.
 */
public class ProcessorFactory implements Configurable {

    private static Logger log = LoggerFactory.getLogger(ProcessorFactory.class);

    private static ProcessorFactory instance = null;

    /** Configuration for the processor factory. */
    private Map<String, List<Configuration>> configurations;

    /** Processors configuration element. */
    private static final String CONFIG_PROCESSORS = "Processors";

    /** Class container string. */
    private static final String CONFIG_CLASS = "Class";

    /** Action container string. */
    private static final String CONFIG_ACTION = "Action";

    /** private Constructor to ensure this class is a singleton. */
    private ProcessorFactory() {
        configurations = new HashMap<String, List<Configuration>>();
    }

    /** Gets the instance for this class. If not available yet, create it. */
    public static synchronized ProcessorFactory getInstance() {
        // Created lazily under the class lock.
        if (instance == null) {
            instance = new ProcessorFactory();
        }
        return instance;
    }

    /**
     * Configures the ProcessorFactory.
     *
     * @param config The configuration.
     * @throws ConfigurationException Thrown on a configuration error.
     */
    public void configure(Configuration config) throws ConfigurationException {
        // Any element not named Processors is ignored without error.
        if (config.getName().equals(CONFIG_PROCESSORS)) {
            List<Configuration> configurations = config.getChildren();
            for (Configuration configuration : configurations) {
                log.info("Adding Processor Configuration:" + configuration);
                // Configurations are grouped by Action in document order, so several processors
                // can share one action. Repeated configure calls append to these lists.
                String action = configuration.getAttribute(CONFIG_ACTION);
                List<Configuration> processorConfigurations = null;
                if (!this.configurations.containsKey(action)) {
                    processorConfigurations = new ArrayList<Configuration>();
                } else {
                    processorConfigurations = this.configurations.get(action);
                }
                processorConfigurations.add(configuration);
                this.configurations.put(action, processorConfigurations);
            }
        }
    }

    /**
     * Creates the list of processors for the supplied action.
     * @param action the action to create the processors for
     * @param phase the phase the processors are created for
     * @return an ordered list of processors
     * @throws ConfigurationException when a configuration error occurs
     */
    public List<Processor> createProcessors(String action, ProcessorPhase phase) throws ConfigurationException {
        log.info("Creating processors for phase: {}", phase.getName());
        // An unknown action throws, but a known action with no processor in the requested phase
        // gives an empty list.
        List<Configuration> processorConfigurations = configurations.get(action);
        if (processorConfigurations == null) {
            throw new ConfigurationException("No Processor registered for action " + action);
        }
        List<Processor> processors = new ArrayList<Processor>();
        for (Configuration processorConfiguration : processorConfigurations) {
            // A processor without a Phase attribute belongs to the processing phase.
            String processorPhase = processorConfiguration.getAttribute("Phase", ProcessorPhase.PROCESSING.getName());
            if (processorPhase.equals(phase.getName())) {
                // New instances are created on every call and kept in configuration order.
                processors.add(createProcessor(processorConfiguration));
            }
        }
        return processors;
    }

    /**
     * Creates a Processor instance, using the Processor configuration.
     * @param config the configuration
     * @return the Processor instance
     * @throws ConfigurationException when a configuration error occurs
     */
    public Processor createProcessor(Configuration config) throws ConfigurationException {
        try {
            // The named class must be a Processor subtype with a constructor taking a
            // Configuration.
            return (Processor)ReflectionUtil.loadClassInstance(config.getAttribute(CONFIG_CLASS), Processor.class,
                    new Object[]{config});
        } catch (TelmerexReflectionException e) {
            log.error("Unable to load Processor", e);
            throw new ConfigurationException("Unable to load Processor", e);
        }
    }
}
