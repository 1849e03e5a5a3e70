/*
 * Deploys schema files from the Schemas section, but only for schemas of components that appear in
 * the ComponentPresentations section. processSection first calls loadSchemaList. That method looks
 * up each presentation's component in the Components metadata file and records its schema id.
 * processSection then walks the section's SchemaKeys and deploys those whose id was recorded. When
 * the Schemas metadata file has an entry for a key, that entry is deployed in place of the section
 * key.
 */
package com.telmerex.deployer.modules;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.deployer.DeploymentHandler;
import com.telmerex.deployer.Module;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.Processor;
import com.telmerex.transport.transportpackage.Component;
import com.telmerex.transport.transportpackage.ComponentKey;
import com.telmerex.transport.transportpackage.ComponentPresentationKey;
import com.telmerex.transport.transportpackage.MetaData;
import com.telmerex.transport.transportpackage.MetaDataFile;
import com.telmerex.transport.transportpackage.SchemaKey;
import com.telmerex.transport.transportpackage.Section;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.util.TCDURI;
import com.telmerex.util.TCMURI;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Module responsible to deploy the schemas.
 * We will only deploy the schemas for the components which are used as component presentations.
 */
public class SchemaDeploy extends Module {

    private static Logger log = LoggerFactory.getLogger(SchemaDeploy.class);
    /**
     * Set at the start of each process call; loadSchemaList and processItem read it.
     */
    private TransportPackage currentPackage = null;
    /**
     * Filled by loadSchemaList and only ever added to; processItem deploys a schema only when its
     * id is in here.
     */
    private Set componentPresentationSchemas = new HashSet();

    public SchemaDeploy(Configuration config, Processor proc) throws ConfigurationException {
        super(config, proc);
    }

    public void process(TransportPackage data) throws ProcessingException {

        currentPackage = data;

        Section rootSection = data.getProcessorInstructions().getSection(getRootSectionName());

        // setup always returns true here, so a package without a Schemas section deploys nothing.
        if (setup() && rootSection != null) {
            processSection(rootSection);
        }
    }

    protected void processSection(Section section) throws ProcessingException {
        Iterator iterator = section.getFileItems();
        log.debug("Processing section {}", section.getName());

        // Loaded before the loop so every membership check sees all presentation schemas of the
        // package.
        loadSchemaList();

        while (iterator.hasNext()) {
            Object item = iterator.next();
            processItem(item, section);
        }

    }

    private void loadSchemaList() {
        Section componentPresentationSection = currentPackage.getProcessorInstructions().getSection("ComponentPresentations");
        if (componentPresentationSection != null) {
            // get the 'Components' metadata information from the transport package
            MetaData componentMetaData = currentPackage.getProcessorInstructions().getMetaData("Components");
            MetaDataFile componentMetaFile = currentPackage.getMetaData("Components", componentMetaData.getName());
            // Without a Components metadata file, no schema ids are added for this package.
            if (componentMetaFile == null) {
                return;
            }
            Iterator sectionIterator = componentPresentationSection.getFileItems();
            while (sectionIterator.hasNext()) {
                Object currentItem = sectionIterator.next();
                if (currentItem instanceof ComponentPresentationKey) {
                    ComponentPresentationKey componentPresentationKey = (ComponentPresentationKey)currentItem;
                    ComponentKey componentKey = componentPresentationKey.getComponentKey();
                    Component component = (Component)componentMetaFile.getMetaData(componentKey);
                    // A component missing from the Components metadata file names no schema.
                    if (component == null) {
                        continue;
                    }
                    TCMURI componentSchemaURI = component.getSchemaId();
                    // processItem matches these ids against SchemaKey ids with contains.
                    componentPresentationSchemas.add(componentSchemaURI);
                }
            }
        }
    }

    protected boolean setup() {
        return true;
    }
    
    protected String getRootSectionName() {
        return "Schemas";
    }

    private void processItem(Object item, Section currentSection) throws ProcessingException {
        if (item instanceof SchemaKey) {
            SchemaKey schemaKey = (SchemaKey) item;
            TCMURI schemaURI = schemaKey.getId();
            if (componentPresentationSchemas.contains(schemaURI)) {
                // get the 'Schemas' metadata information from the transport package
                MetaData schemaMetaData = currentPackage.getProcessorInstructions().getMetaData("Schemas");
                MetaDataFile schemaMetaFile = currentPackage.getMetaData("Schemas", schemaMetaData.getName());
                // The section's key is kept as the fallback when there is no metadata file or it
                // has no entry for this key.
                SchemaKey realSchemaKey = schemaKey;
                if (schemaMetaFile != null) {
                    realSchemaKey = (SchemaKey) schemaMetaFile.getMetaData(schemaKey);
                    if (realSchemaKey == null) {
                        realSchemaKey = schemaKey;
                    }
                }

                // The file name comes from the section key, not from the metadata key.
                File schemaFile = new File(currentPackage.getLocationPath() + currentSection.getRelativePath() + schemaKey.getName());
                processSchema(realSchemaKey, schemaFile);
            }
        } else {
            // A non-SchemaKey item is logged and skipped, and the loop goes on with the next item.
            log.error("Expected a SchemaKey object to process but received {}", item.getClass().getName());
        }
    }

    protected void processSchema(SchemaKey schema, File schemaFile) throws ProcessingException {
        try {
            TCDURI schemaURI = new TCDURI(schema.getId().getPublicationId(), 8L, schema.getId().getItemId());
            DeploymentHandler.deploy(schemaURI, schema, schemaFile);
        } catch (StorageException e) {
            throw new ProcessingException("Could not deploy schema " + schema, e);
        }
    }
}
