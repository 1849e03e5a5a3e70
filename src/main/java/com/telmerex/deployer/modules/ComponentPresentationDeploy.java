/*
 * Deploys the component presentations under a package's "ComponentPresentations" section, walking
 * it as a SectionVisitor. setup loads the presentations metadata file and reports false when the
 * package has none. Each ComponentPresentationKey item is matched to its metadata and file, and
 * the file may first pass through transformProcessor. It is then deployed with references to its
 * component, its binaries, an XML-type template and, for unrendered presentations, the component's
 * schema.
 */
package com.telmerex.deployer.modules;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.deployer.DeploymentHandler;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.Processor;
import com.telmerex.deployer.SectionVisitor;
import com.telmerex.transport.transportpackage.BinaryKey;
import com.telmerex.transport.transportpackage.Component;
import com.telmerex.transport.transportpackage.ComponentPresentation;
import com.telmerex.transport.transportpackage.ComponentPresentationKey;
import com.telmerex.transport.transportpackage.MetaData;
import com.telmerex.transport.transportpackage.MetaDataFile;
import com.telmerex.transport.transportpackage.ProcessorInstructions;
import com.telmerex.transport.transportpackage.Section;
import com.telmerex.transport.transportpackage.Template;
import com.telmerex.transport.transportpackage.TemplateKey;
import com.telmerex.util.TCDURI;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deploys the component presentations to the storage.
 *
 */
public class ComponentPresentationDeploy extends SectionVisitor {

    private static Logger log = LoggerFactory.getLogger(ComponentPresentationDeploy.class);

    /**
     * Set in setup for the current package and read by processItem to resolve each key to its
     * metadata.
     */
    MetaDataFile componentPresentationMeta = null;

    public ComponentPresentationDeploy(Configuration config, Processor processor) throws ConfigurationException {

        super(config, processor);
    }

    @Override
    protected boolean setup() {
        ProcessorInstructions pi = currentPackage.getProcessorInstructions();
        MetaData componentPresentationMetaInfo = pi.getMetaData("ComponentPresentations");
        componentPresentationMeta = currentPackage.getMetaData("ComponentPresentations", componentPresentationMetaInfo.getName());
        if (componentPresentationMeta == null) {
            // this is a transport package without componentPresentations ...
            return false;
        }
        return true;
    }

    @Override
    protected String getRootSectionName() {

        return "ComponentPresentations";
    }

    @Override
    protected void processItem(Object item, Section currentSection) throws ProcessingException {
        log.debug("ComponentPresentationDeploy.processItem called");
        // Items of any other type are ignored after the debug line.
        if (item instanceof ComponentPresentationKey) {
            ComponentPresentationKey cpKey = (ComponentPresentationKey) item;
            ComponentPresentation componentPresentation = (ComponentPresentation) componentPresentationMeta.getMetaData(cpKey);
            // Joined by plain string concatenation, with no separator added between the parts.
            File cpFile = new File(currentPackage.getLocationPath() + currentSection.getRelativePath() + cpKey.getName());
            processComponentPresentation(componentPresentation, cpFile);
        }
    }

    protected void processComponentPresentation(ComponentPresentation componentPresentation, File compPresFile) throws ProcessingException {
        try {
            // When a transform processor is present, the file is replaced by the transformed
            // result. The presentation's content type is used as the dynamic language, and the
            // component id and charset name are passed along.
            if (transformProcessor != null) {
                ComponentPresentation.ComponentPresentationMetaFacade cpm = componentPresentation.getComponentPresentationMetaFacade();
                transformProcessor.setDynamicComponentLanguage(cpm.getContentType());
                compPresFile = transformProcessor.transformItem(
                        componentPresentation.getComponentKey().getId().toString(),
                        compPresFile, cpm.getCharsetName()
                );
            }

            // The URI is keyed by two item ids, component first and template second. So one
            // component under two templates gives two distinct URIs, for example ids {42, 7} and
            // {42, 9}.
            long[] ids = new long[2];
            ids[0] = componentPresentation.getComponentKey().getId().getItemId();
            ids[1] = componentPresentation.getTemplateKey().getId().getItemId();
            final TCDURI cpURI = new TCDURI(componentPresentation.getComponentKey().getId().getPublicationId(), 73014444080L, ids);
            HashSet<TCDURI> references = new HashSet<TCDURI>();
            final TCDURI componentMeta = new TCDURI(componentPresentation.getComponentKey().getId().getPublicationId(), 206158430224L, componentPresentation.getComponentKey().getId().getItemId());
            references.add(componentMeta);

            fillBinaryReferences(componentPresentation, references);
            fillTemplateReferences(componentPresentation, references);
            fillSchemaReferences(componentPresentation, references);


            // If the Templates metadata has an entry for this template key, the key is rebuilt
            // from the full Template, keeping its name and dynamic flag. This happens after the
            // template reference was computed, so that reference used the original key.
            MetaData templateMetaData = currentPackage.getProcessorInstructions().getMetaData("Templates");
            MetaDataFile templateMetaFile = currentPackage.getMetaData("Templates", templateMetaData.getName());
            if (templateMetaFile != null) {
                Template realTemplate = (Template) templateMetaFile.getMetaData(componentPresentation.getTemplateKey());
                if (realTemplate != null) {
                    componentPresentation.setTemplateKey(new TemplateKey(realTemplate, componentPresentation.getTemplateKey().getName(), componentPresentation.getTemplateKey().isDynamic()));
                }
            }
            DeploymentHandler.deploy(cpURI, componentPresentation, compPresFile, references);
        }
        catch (StorageException se) {
            throw new ProcessingException("Could not deploy component presentation " + componentPresentation, se);
        }
    }

    /**
     * Adds a reference only when the template type starts with "xml" in any letter case, for
     * example "XmlDocument". The URI pairs the component's publication id with the template's item
     * id.
     */
    private void fillTemplateReferences(ComponentPresentation cp, HashSet references) {

        if (cp != null && cp.getTemplateKey().getType().toLowerCase().startsWith("xml")) {
            TCDURI templateURI = new TCDURI(cp.getComponentKey().getId().getPublicationId(), 160L, cp.getTemplateKey().getId().getItemId());
            references.add(templateURI);
        }
    }

    private void fillSchemaReferences(ComponentPresentation cp, HashSet references) {

        // isRendered returns a Boolean: only an explicit false adds a schema reference, while null
        // or true skip it.
        if (cp.isRendered() != null && !cp.isRendered()) {
            MetaData componentMetaInfo = currentPackage.getProcessorInstructions().getMetaData("Components");
            MetaDataFile componentMeta = currentPackage.getMetaData("Components", componentMetaInfo.getName());
            Component component = (Component) componentMeta.getMetaData(cp.getComponentKey());
            log.debug("Filling in schema references {} {}", component, cp.getComponentKey());

            // This iteration only feeds debug output and does not affect the references.
            Iterator it = componentMeta.iterator();
            if (log.isDebugEnabled()) {
                while (it.hasNext()) {
                    log.debug("Component:" + it.next());

                }
            }

            // A component missing from the Components metadata file names no schema.
            if (component == null) {
                return;
            }
            // Built from the schema's own publication and item id with a fixed type constant.
            TCDURI schemaURI = new TCDURI(component.getSchemaId().getPublicationId(), 8L, component.getSchemaId().getItemId());
            references.add(schemaURI);
        }
    }

    /**
     * Adds one reference per binary key, each carrying that key's variant id, so two variants of
     * one binary are referenced separately.
     */
    private void fillBinaryReferences(ComponentPresentation cp, HashSet references) {

        Iterator<BinaryKey> iterator = cp.getBinaryKeys();
        while (iterator.hasNext()) {
            BinaryKey key = iterator.next();
            TCDURI uri = new TCDURI(key.getId().getPublicationId(), 481036337168L, key.getId().getItemId(), key.getVariantId());
            references.add(uri);
        }
    }
}
