/*
 * Runs an ordered list of modules over a transport package for one action. The configuring
 * constructor reads the mandatory Action attribute and builds one module per Module child through
 * ModuleFactory, passing itself as owner. The String constructor sets only the action, leaving
 * modules to be added with addModule. process hands the same package to each module in list order,
 * refreshing the thread heartbeat before each, and stops at the first module that throws.
 */
package com.telmerex.deployer;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.monitor.heartbeat.generator.HeartbeatGenerator;
import com.telmerex.transport.transportpackage.TransportPackage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Processor {
    private static Logger log = LoggerFactory.getLogger(Processor.class);
    protected String action = null;
    private static final String CONFIG_ACTION = "Action";
    private static final String CONFIG_MODULE = "Module";
    protected List<Module> modules = new ArrayList<Module>();

    public Processor(Configuration configuration) throws ConfigurationException {
        configure(configuration);
    }

    public Processor(String action) {
        this.action = action;
    }

    public void configure(Configuration configuration) throws ConfigurationException {
        // Mandatory Action attribute.
        action = configuration.getAttribute(CONFIG_ACTION);
        // Optional Module
        List<Configuration> moduleConfigs = configuration.getChildrenByName(CONFIG_MODULE);
        for (Configuration moduleConfig : moduleConfigs) {
            // Modules are kept in configuration order, which is the order process runs them.
            modules.add(ModuleFactory.getInstance().createModule(moduleConfig, this));
        }
    }

    public void addModule(Module module) {
        modules.add(module);
    }

    public String getAction() {
        return action;
    }

    /*
    * Process the package.
    * The package is passed down to all configured Modules.
    */
    public void process(TransportPackage data) throws ProcessingException {

        log.info("Modules will now process package " + data);
        // With no modules the loop is skipped and only the two log lines are written.
        for (int i = 0; i < modules.size(); i++) {
            HeartbeatGenerator.registerThreadHeartbeat(900);
            Module module = modules.get(i);
            module.process(data);
        }
        log.info("All modules successfully processed package " + data);
    }

    /**
     * @return an iterator that is able to iterate over an ordered list of all Module instances.
     */
    public Iterator<Module> getModules() {
        return modules.iterator();
    }
}
