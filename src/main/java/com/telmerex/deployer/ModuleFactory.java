package com.telmerex.deployer;

import com.telmerex.configuration.Configurable;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.util.ReflectionUtil;
import com.telmerex.util.TelmerexReflectionException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates module instances for a configuration.
 */
public class ModuleFactory implements Configurable {

    private static Logger log = LoggerFactory.getLogger(ModuleFactory.class);

    /** ModuleFactory singleton instance. */
    private static ModuleFactory instance = new ModuleFactory();

    /** Blueprints to use to create modules. */
    private Map<String, Configuration> blueprints;

    /** Type configuration attribute. */
    private static final String TYPE_CONFIG = "Type";

    /** Class configuration attribute. */
    private static final String CLASS_CONFIG = "Class";

    /** Module configuration element. */
    private static final String MODULE_CONFIG = "Module";

    /** Constructs a ModuleFactory and creates the configuration blueprints list. */
    private ModuleFactory() {
        blueprints = new HashMap<String, Configuration>();
    }

    /**
     * Returns the ModuleFactory singleton instance.
     * @return the singleton instance
     */
    public static ModuleFactory getInstance() {
        return instance;
    }

    /**
     * Configures the ModuleFactory with a configuration not specific to a module instance.
     * @param config the configuration
     * @throws com.telmerex.configuration.ConfigurationException when a configuration error occurs
     */
    public void configure(Configuration config) throws ConfigurationException {
        // First register all Class attributes with their respective type for later blueprint use
        List<Configuration> moduleConfigs = config.getChildrenByName(MODULE_CONFIG);
        for (Configuration moduleConfig : moduleConfigs) {
            // Blueprints are keyed by Type. A later Module with the same Type replaces the earlier
            // one, and entries from earlier configure calls are kept.
            blueprints.put(moduleConfig.getAttribute(TYPE_CONFIG), moduleConfig);
        }
    }

    /**
     * Creates a module instance with the specified configuration that specifies the module class name.
     * The processor instance is passed to the module's constructor. This is a reference to the Processor using it.
     * @param config The module configuration
     * @param processor The processor passed to the module's constructor
     * @return The module
     * @throws ConfigurationException When a configuration error occurs
     */
    public Module createModule(Configuration config, Processor processor) throws ConfigurationException {
        // Resolution order: an explicit Class attribute wins. Otherwise Type is looked up among
        // the blueprints, and with neither attribute construction fails.
        if (!config.hasAttribute(CLASS_CONFIG)) {
            if (!config.hasAttribute(TYPE_CONFIG)) {
                throw new ConfigurationException("Module Configuration " + config + " has no class binding");
            }
            // Lookup class name using blueprints
            log.debug("Trying to create module " + config + " " + blueprints);
            String type = config.getAttribute(TYPE_CONFIG);
            Configuration blueprint = blueprints.get(type);
            // A missing blueprint and a blueprint without Class both give null and lead to the
            // same error.
            String className = blueprint != null ? blueprint.getAttribute(CLASS_CONFIG, null) : null;
            if (className == null) {
                throw new ConfigurationException("Module Configuration " + config + " has no class binding");
            }
            // The resolved class is written back into the caller's configuration, so a later
            // createModule with the same config takes the Class path directly.
            config.setAttribute(CLASS_CONFIG, className);
        }
        try {
            // The named class must be a Module subtype with a constructor taking (Configuration,
            // Processor).
            return (Module)ReflectionUtil.loadClassInstanceWithTypes(config.getAttribute(CLASS_CONFIG),
                    Module.class, new Class[]{Configuration.class, Processor.class}, new Object[]{config, processor});
        } catch (TelmerexReflectionException e) {
            log.error("Unable to create module", e);
            throw new ConfigurationException("Unable to load Module", e);
        }
    }
}
