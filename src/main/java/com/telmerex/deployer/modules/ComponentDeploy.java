/*
 * Deploys every component in a package's "Components" metadata file, doing nothing when the
 * package has none. For each component it attaches schema information through an
 * ItemDeploySchemaManager. It marks the component as multimedia when a BinaryKey with the same id
 * appears anywhere in the "Binaries" section tree, logs its custom metadata at debug level, and
 * deploys it with a reference to its schema. It iterates the metadata file directly rather than
 * visiting section items.
 */
package com.telmerex.deployer.modules;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.deployer.DeploymentHandler;
import com.telmerex.deployer.Module;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.Processor;
import com.telmerex.transport.transportpackage.BinaryKey;
import com.telmerex.transport.transportpackage.Component;
import com.telmerex.transport.transportpackage.MetaData;
import com.telmerex.transport.transportpackage.MetaDataFile;
import com.telmerex.transport.transportpackage.MetaKey;
import com.telmerex.transport.transportpackage.ProcessorInstructions;
import com.telmerex.transport.transportpackage.Section;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.util.TCDURI;

import java.io.StringWriter;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Deploys components to the storage.
 */
public class ComponentDeploy extends Module {
    private static Logger log = LoggerFactory.getLogger(ComponentDeploy.class);

    /**
     * Reassigned on every process call; it holds null after a package without Components metadata.
     */
    MetaDataFile componentMeta = null;

    public ComponentDeploy(Configuration config, Processor processor) throws ConfigurationException {

        super(config, processor);
    }

    @Override
    public void process(TransportPackage pkg) throws ProcessingException {

        ProcessorInstructions pi = pkg.getProcessorInstructions();
        MetaData componentMetaInfo = pi.getMetaData("Components");
        componentMeta = pkg.getMetaData("Components", componentMetaInfo.getName());
        if (componentMeta == null) {
            // this is a transport package without components ...
            return;
        }

        ItemDeploySchemaManager schemaHelper = new ItemDeploySchemaManager(pkg);
        // The manager is given this deployer before any component is handled.
        schemaHelper.setComponentDeployer(this);
        Iterator it = componentMeta.iterator();
        while (it.hasNext()) {
            Component component = (Component) it.next();
            // Each component triggers a full walk of the Binaries section tree, so the work grows
            // with the number of components times the number of binary keys. Both branches set
            // schema information the same way; only a binary match adds the multimedia flag.
            if (!componentIsBinary(component, pkg.getProcessorInstructions().getSection("Binaries"))) {
                schemaHelper.setSchemaInformationOnItem(component, component.getSchemaId());
                logDocument("Component metadoc: ", component.getCustomMeta());
            } else {
                log.debug("Component metadata was found for binary item, will be handled here");
                schemaHelper.setSchemaInformationOnItem(component, component.getSchemaId());
                component.setMultimedia(true);
                logDocument("Component metadoc: ", component.getCustomMeta());
            }
            processComponent(component);
        }
    }

    /**
     * Depth-first search: it checks the keys in this section first, then each sub-section in turn,
     * stopping at the first BinaryKey whose id equals the component's id. A null section gives
     * false.
     */
    private boolean componentIsBinary(Component component, Section binarySection) {
        if (binarySection != null) {
            Iterator<MetaKey> fileItems = binarySection.getFileItems();
            while (fileItems.hasNext()) {
                MetaKey fileItem = fileItems.next();
                if (fileItem instanceof BinaryKey) {
                    BinaryKey binaryItem = ((BinaryKey) fileItem);
                    if (binaryItem.getId().equals(component.getId())) {
                        return true;
                    }
                }
            }

            for (Section currentSection : binarySection.getSubSections()) {
                boolean isBinary = componentIsBinary(component, currentSection);
                if (isBinary) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Serializes the node into a string with a default Transformer. The transform runs even when
     * debug logging is off. Transformer errors are caught here, so a failed log never stops
     * deployment.
     */
    private void logDocument(String devMessage, Node doc) {
        try {
            Source src = new DOMSource(doc);
            StringWriter sw = new StringWriter();
            Result rawResult = new StreamResult(sw);

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(src, rawResult);

            log.debug(devMessage + "\n" + sw.getBuffer().toString());
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
    }


    /**
     * Deploys under a URI built from the component's publication id, a fixed type constant and its
     * item id, with the schema URI as its only reference. A StorageException is rethrown as a
     * ProcessingException naming the component.
     */
    protected void processComponent(Component component) throws ProcessingException {

        try {
            final TCDURI target = new TCDURI(component.getSchemaId());
            HashSet<TCDURI> references = new HashSet<TCDURI>();
            references.add(target);
            DeploymentHandler.deploy(new TCDURI(component.getId().getPublicationId(), 206158430224L, component.getId().getItemId()), component, references);
        } catch (StorageException se) {
            throw new ProcessingException("Could not deploy component  " + component, se);
        }
    }

    protected Document enhanceSchema(Document doc) throws ProcessingException {
        return doc;
    }
}
