/*
 * Deploys the pages in a transport package's Pages section. setup loads the Pages metadata file
 * and creates a schema helper for the current package. processItem handles each PageKey: it looks
 * up the Page metadata, attaches schema information, and calls processPage. processPage optionally
 * transforms the page file, collects the binary and component references, and deploys the page
 * with them.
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
import com.telmerex.transport.transportpackage.ComponentPresentationKey;
import com.telmerex.transport.transportpackage.MetaData;
import com.telmerex.transport.transportpackage.MetaDataFile;
import com.telmerex.transport.transportpackage.Page;
import com.telmerex.transport.transportpackage.PageKey;
import com.telmerex.transport.transportpackage.ProcessorInstructions;
import com.telmerex.transport.transportpackage.Section;
import com.telmerex.util.TCDURI;
import com.telmerex.util.TCMURI;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This module is responsible for processing and deploying pages coming from
 * Telmerex.
 */
public class PageDeploy extends SectionVisitor {
	private static Logger log = LoggerFactory.getLogger(PageDeploy.class);

	/**
	 * Both fields are set in setup and used by processItem, so setup must run for the current
	 * package before its items are processed.
	 */
	MetaDataFile pageMeta = null;
	ItemDeploySchemaManager schemaHelper = null;

	public PageDeploy(Configuration config, Processor proc)
			throws ConfigurationException {
		super(config, proc);
	}

	protected boolean setup() {
		ProcessorInstructions pi = currentPackage.getProcessorInstructions();
		MetaData pageMetaInfo = pi.getMetaData("Pages");
		schemaHelper = new ItemDeploySchemaManager(currentPackage);
		// Looks up the metadata file named by the Pages metadata entry; a null result makes setup
		// return false.
		pageMeta = currentPackage.getMetaData("Pages", pageMetaInfo.getName());

		if (pageMeta == null) {
			return false;
		} else {
			return true;
		}
	}

	protected String getRootSectionName() {
		return "Pages";
	}

	protected void processItem(Object item, Section currentSection)
			throws ProcessingException {
		if (item instanceof PageKey) {
			PageKey pageKey = (PageKey) item;
			// The page file sits at location path, then section relative path, then key name, with
			// no separator added.
			Page page = (Page) pageMeta.getMetaData(pageKey);
			File pageFile = new File(currentPackage.getLocationPath()
					+ currentSection.getRelativePath() + pageKey.getName());

			// Schema data is attached before processPage, so the deployed Page carries schema,
			// type map and namespace whenever it has a schema id.
			schemaHelper.setSchemaInformationOnItem(page, page.getSchemaId());

			processPage(page, pageFile);
		}
	}

	protected void processPage(Page page, File pageFile)
			throws ProcessingException {
		try {
			// When a transform processor is present, the file it returns replaces the original as
			// the deployed file, and the target language comes from the processor instructions.
			if (transformProcessor != null) {
				log.debug("processing page {} with transformer", page);
				transformProcessor.setTargetLanguage(currentPackage
						.getProcessorInstructions().getTargetType());
				pageFile = transformProcessor.transformItem(page.getId()
						.toString(), pageFile, page.getCharsetName());
			} else {
				log.debug("processing page {}", page);
			}
			// The same fixed type value is used in PageUndeploy, so both modules address a page by
			// the same URI parts.
			TCDURI pageURI = new TCDURI(page.getId().getPublicationId(),
					1168231104576L, page.getId().getItemId());

			// Binary and component references are collected into this one set and passed along
			// with the page.
			HashSet references = new HashSet();
			fillBinaryReferences(page, references);
			fillComponentReferences(page, references);

			DeploymentHandler.deploy(pageURI, page, pageFile, references);
		} catch (StorageException e) {
			throw new ProcessingException("Could not deploy page " + page, e);
		}
	}

	private void fillBinaryReferences(Page page, HashSet references) {

		Iterator<BinaryKey> binaryKeys = page.getBinaryKeys();
		while (binaryKeys.hasNext()) {
			BinaryKey key = binaryKeys.next();
			TCMURI binID = key.getId();
			// Keys whose id equals TCMURI.NULL_URI are skipped. The variant id becomes a fourth
			// URI part, so two variants of one binary give URIs with different parts.
			if (!TCMURI.NULL_URI.equals(binID)) {
				TCDURI binaryURI = new TCDURI(binID.getPublicationId(),
						481036337168L, binID.getItemId(),
						key.getVariantId());
				references.add(binaryURI);
			}
		}
	}

	private void fillComponentReferences(Page page, HashSet references) {

		Iterator componentKeys = page.getComponentPresentationKeys();
		while (componentKeys.hasNext()) {
			ComponentPresentationKey key = (ComponentPresentationKey) componentKeys
					.next();
			// Only the component id is used, so presentations of one component under different
			// templates give URIs with the same parts.
			TCDURI componentURI = new TCDURI(key.getComponentId()
					.getPublicationId(), 206158430224L, key
					.getComponentId().getItemId());
			references.add(componentURI);
		}
	}
}
