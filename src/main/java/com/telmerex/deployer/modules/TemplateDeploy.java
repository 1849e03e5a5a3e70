/*
 * Deploys template files from the "Templates" section of a transport package, as a SectionVisitor
 * that supplies the root section name, a setup hook and a per-item handler. For each TemplateKey,
 * the file path is built from the package location, the section's relative path and the template
 * name. If the package's template metadata file holds a Template for that key, a new key is built
 * from it that keeps the original name and dynamic flag; otherwise the original key is used.
 * processTemplate then deploys the file under a TCD URI with item type 160.
 */
package com.telmerex.deployer.modules;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.deployer.DeploymentHandler;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.Processor;
import com.telmerex.deployer.SectionVisitor;
import com.telmerex.transport.transportpackage.MetaData;
import com.telmerex.transport.transportpackage.MetaDataFile;
import com.telmerex.transport.transportpackage.Section;
import com.telmerex.transport.transportpackage.Template;
import com.telmerex.transport.transportpackage.TemplateKey;
import com.telmerex.util.TCDURI;

import java.io.File;

public class TemplateDeploy extends SectionVisitor {

    public TemplateDeploy(Configuration moduleConfig, Processor processor) throws ConfigurationException {
        super(moduleConfig, processor);
    }

    @Override
    protected String getRootSectionName() {
        return "Templates";
    }

    @Override
    protected boolean setup() {
        return true;
    }

    @Override
    protected void processItem(Object item, Section currentSection) throws ProcessingException {
        if (item instanceof TemplateKey) {
            TemplateKey currentTemplateKey = (TemplateKey) item;
            File file = new File(currentPackage.getLocationPath() + currentSection.getRelativePath() + currentTemplateKey.getName());
            // The instructions must declare Templates metadata, because its name is read without a
            // check; only the metadata file lookup below may return null.
            MetaData templateMetaData = currentPackage.getProcessorInstructions().getMetaData("Templates");
            MetaDataFile templateMetaFile = currentPackage.getMetaData("Templates", templateMetaData.getName());
            TemplateKey newTemplateKey;
            if (templateMetaFile != null) {
                Template template = (Template) templateMetaFile.getMetaData(currentTemplateKey);
                if (template != null) {
                    newTemplateKey = new TemplateKey(template, currentTemplateKey.getName(), currentTemplateKey.isDynamic());
                } else {
                    newTemplateKey = currentTemplateKey;
                }
            } else {
                newTemplateKey = currentTemplateKey;
            }
            processTemplate(newTemplateKey, file);
        }
    }

    /**
     * Overridable by subclasses. The URI keeps the publication and item IDs from the key's own ID
     * and always uses item type 160, whether or not the key was rebuilt from metadata.
     */
    protected void processTemplate(TemplateKey templateKey, File templateFile) throws ProcessingException {
        try {
            // template item type
            TCDURI tdUri = new TCDURI(templateKey.getId().getPublicationId(), 160L, templateKey.getId().getItemId());
            DeploymentHandler.deploy(tdUri, templateKey, templateFile);
        } catch (StorageException e) {
            throw new ProcessingException("Could not deploy template " + templateKey, e);
        }
    }
}
