package com.telmerex.deployer;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.monitor.heartbeat.generator.HeartbeatGenerator;
import com.telmerex.transport.transportpackage.MetaKey;
import com.telmerex.transport.transportpackage.Section;
import com.telmerex.transport.transportpackage.TransportPackage;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class that can be used to implement a Module that visits all Items in the Package recursively, starting at the SectionVisitor root section.
 */
public abstract class SectionVisitor extends Module {

    private static Logger log = LoggerFactory.getLogger(SectionVisitor.class);

    /** The last received package. */
    protected TransportPackage currentPackage = null;

    /**
     * Constructor.
     * @param config The module config.
     * @param processor Not used
     * @throws com.telmerex.configuration.ConfigurationException Thrown on a configuration error
     */
    public SectionVisitor(Configuration config, Processor processor) throws ConfigurationException {
        super(config, processor);
    }

    /** {@inheritDoc} */
    public void process(TransportPackage data) throws ProcessingException {
        // Stored before setup() so implementations can read the package there.
        currentPackage = data;

        Section rootSection = data.getProcessorInstructions().getSection(getRootSectionName());
        // setup() is evaluated first, so it runs for every package, even one without the root
        // section. A missing root section skips processing without error.
        if (setup() && rootSection != null) {
            processSection(rootSection);
        }
    }

    /**
     * @return The name of the root section to start processing at.
     */
    protected abstract String getRootSectionName();

    /**
     * Gives the implementation a chance to prepare itself for processing the Package.
     * If this method returns false, processing the package does not take place.
     * @return True if module can process, False if it cannot process.
     */
    protected abstract boolean setup();

    /**
     * Depth first: all file items of a section are handled before any of its sub-sections, which
     * are visited in listed order.
     */
    protected void processSection(Section section) throws ProcessingException {
        Iterator<MetaKey> iterator = section.getFileItems();
        log.debug("Processing section {}", section.getName());
        // Process all fileitems in the section
        while (iterator.hasNext()) {
            // A heartbeat is registered per item, so large sections keep registering while they
            // run.
            HeartbeatGenerator.registerThreadHeartbeat(900);
            // Items are handed on as Object, and implementations cast them to the type they
            // expect.
            Object item = iterator.next();

            processItem(item, section);
        }
        // Track down to the next level
        for (Section subSection : section.getSubSections()) {
            processSection(subSection);
        }
    }

    /**
     * Performs the module logic on the item.
     * @param item The item
     * @param section   The section the Item resides in
     * @throws com.telmerex.deployer.ProcessingException Thrown on error processing item.
     */
    protected abstract void processItem(Object item, Section section) throws ProcessingException;
}
